package com.cydevik.efly.widget

import android.app.Dialog
import android.content.Context
import com.cydevik.efly.R

// SKELETON (issue 6 replaces it)
class DownloadDialog(context: Context) : Dialog(context, R.style.NetworkDialog) {
    fun release() {
        if (isShowing) dismiss()
    }
}
