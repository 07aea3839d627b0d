package com.cydevik.efly.widget

import android.app.Dialog
import android.content.Context
import android.widget.ProgressBar
import android.widget.TextView
import com.cydevik.efly.R

/**
 * Shows how far a download (an exam package) has come, in percent.
 */
class DownloadDialog(context: Context) : Dialog(context, R.style.NetworkDialog) {

    init {
        setContentView(R.layout.dialog_download)
        setCanceledOnTouchOutside(false)
        setProgress(0)
    }

    fun setProgress(percent: Int) {
        findViewById<ProgressBar>(R.id.pb_download).progress = percent
        findViewById<TextView>(R.id.tv_download).text = context.getString(R.string.download_progress, percent)
    }

    /** Closes the dialog when its screen goes. */
    fun release() {
        if (isShowing) dismiss()
    }
}
