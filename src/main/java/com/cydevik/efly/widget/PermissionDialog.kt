package com.cydevik.efly.widget

import android.app.Dialog
import android.content.Context
import android.view.View
import android.widget.TextView
import com.cydevik.efly.R

/**
 * A question with a title, a text and two buttons (cancel, confirm): asks before a permission and
 * offers the dialer or the login. Either button closes it and tells the callback.
 */
class PermissionDialog(context: Context) : Dialog(context, R.style.NetworkDialog) {

    interface PermissionDialogCallback {
        fun onConfirm()
        fun onCancel()
    }

    private var callback: PermissionDialogCallback? = null

    init {
        setContentView(R.layout.dialog_permission)
        findViewById<TextView>(R.id.tv_cancel).setOnClickListener {
            dismiss()
            callback?.onCancel()
        }
        findViewById<TextView>(R.id.tv_confirm).setOnClickListener {
            dismiss()
            callback?.onConfirm()
        }
    }

    fun setContent(content: String, cancel: String, confirm: String) {
        findViewById<TextView>(R.id.tv_content).text = content
        findViewById<TextView>(R.id.tv_cancel).text = cancel
        findViewById<TextView>(R.id.tv_confirm).text = confirm
    }

    /** The title above the text; without one the title row stays hidden. */
    fun setTitleText(title: String) {
        findViewById<TextView>(R.id.tv_title).apply {
            text = title
            visibility = View.VISIBLE
        }
    }

    fun setCallback(callback: PermissionDialogCallback?) {
        this.callback = callback
    }
}
