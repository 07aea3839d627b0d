package com.cydevik.efly.widget

import android.content.Context
import android.os.CountDownTimer
import android.text.InputType
import android.util.AttributeSet
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.cydevik.efly.R

/**
 * An input row: android:hint and android:inputType go to its field; with app:withCode="true" a
 * send-code button sits beside it, which asks the CodeListener and then counts down while the
 * code is on its way.
 */
class ComposeEditTextView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    interface CodeListener {
        /** Sends the code; false when no request went out, so the button stays as it is. */
        fun sendCode(): Boolean
    }

    private var codeListener: CodeListener? = null
    private var timer: CountDownTimer? = null

    init {
        View.inflate(context, R.layout.view_compose_edit_text, this)
        val a = context.obtainStyledAttributes(attrs, R.styleable.ComposeEditTextView)
        findViewById<EditText>(R.id.et_input).apply {
            hint = a.getString(R.styleable.ComposeEditTextView_android_hint)
            inputType = a.getInt(R.styleable.ComposeEditTextView_android_inputType, InputType.TYPE_CLASS_TEXT)
        }
        findViewById<TextView>(R.id.tv_send_code).apply {
            visibility = if (a.getBoolean(R.styleable.ComposeEditTextView_withCode, false)) View.VISIBLE else View.GONE
            setOnClickListener {
                if (codeListener?.sendCode() == true) {
                    isEnabled = false
                    text = "发送中..."
                }
            }
        }
        a.recycle()
    }

    var text: CharSequence
        get() = findViewById<EditText>(R.id.et_input).text
        set(value) = findViewById<EditText>(R.id.et_input).setText(value)

    /** The input without any spaces, e.g. a phone typed as "138 0000 0001". */
    val textNoSpace: String get() = text.toString().replace(" ", "")

    fun setCodeListener(listener: CodeListener) {
        codeListener = listener
    }

    /** The code was sent: the button waits 60 s before it can send again. */
    fun startCountDown() {
        timer?.cancel()
        val button = findViewById<TextView>(R.id.tv_send_code)
        button.isEnabled = false
        timer = object : CountDownTimer(60_000, 1_000) {
            override fun onTick(millisUntilFinished: Long) {
                button.text = "${(millisUntilFinished + 999) / 1000}s后重发"
            }

            override fun onFinish() = stopCountDown()
        }.start()
    }

    fun stopCountDown() {
        timer?.cancel()
        timer = null
        findViewById<TextView>(R.id.tv_send_code).apply {
            isEnabled = true
            text = "获取验证码"
        }
    }
}
