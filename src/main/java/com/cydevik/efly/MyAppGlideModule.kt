/*
 * Lets Glide's annotation processor generate an app API class named ImageLoader.
 */
package com.cydevik.efly

import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.module.AppGlideModule

@GlideModule(glideName = "ImageLoader")
class MyAppGlideModule : AppGlideModule() {
}
