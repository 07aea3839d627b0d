/*
 * After creation only the message text changes, and setMessage(resId) resolves the string and
 * reuses setMessage(String). Outside taps are ignored, but setCancelable is left untouched, so
 * back still closes it.
 */
package com.cydevik.efly.widget

import android.app.Dialog
import android.content.Context
import android.widget.TextView
import com.cydevik.efly.R

/**
 * The screens' shared "loading" dialog: a spinner over a message.
 */
class ProgressDialog(context: Context) : Dialog(context, R.style.NetworkDialog) {

    init {
        setContentView(R.layout.dialog_progress)
        setCanceledOnTouchOutside(false)
    }

    fun setMessage(message: String) {
        findViewById<TextView>(R.id.tv_progress_message).text = message
    }

    fun setMessage(resId: Int) {
        setMessage(context.getString(resId))
    }
}
