package com.cydevik.efly.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout

// SKELETON (issue 5 replaces it)
class ComposeEditTextView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    interface CodeListener {
        fun sendCode(): Boolean
    }

    val text: CharSequence get() = ""
    val textNoSpace: String get() = ""
    fun setCodeListener(listener: CodeListener) {}
    fun startCountDown() {}
    fun stopCountDown() {}
}
