package com.cydevik.efly.metadata

import android.content.Context
import android.content.pm.PackageManager

/**
 * Reads the application's <meta-data> from the manifest (the one-click login's app id, the
 * server's address).
 */
object MetaDataUtils {
    /** The value under key, or null when the manifest has none. */
    @JvmStatic
    fun readMetaData(context: Context, key: String): Any? {
        val info = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
        return info.metaData?.get(key)
    }
}
