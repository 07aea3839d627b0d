package com.cydevik.efly.widget

import android.content.Context
import android.view.View
import cc.lkme.linkaccount.AuthUIConfig

// SKELETON (issue 5 replaces it)
object AuthUiConfigFactory {
    @JvmStatic
    fun create(context: Context, clickListener: View.OnClickListener): AuthUIConfig = AuthUIConfig()
}
