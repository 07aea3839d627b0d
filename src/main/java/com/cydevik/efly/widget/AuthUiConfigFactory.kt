package com.cydevik.efly.widget

import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import cc.lkme.linkaccount.AuthUIConfig
import com.cydevik.efly.R

/**
 * The one-click login page: besides the operator's own button it offers the two other ways in,
 * phone code (R.id.login_with_phone) and student number (R.id.login_with_studentID), whose taps go
 * to clickListener.
 */
object AuthUiConfigFactory {
    @JvmStatic
    fun create(context: Context, clickListener: View.OnClickListener): AuthUIConfig {
        val config = AuthUIConfig()
        config.customViewList.add(link(context, R.id.login_with_phone, "手机验证码登录", clickListener))
        config.customViewList.add(link(context, R.id.login_with_studentID, "学号登录", clickListener))
        return config
    }

    private fun link(context: Context, id: Int, label: String, clickListener: View.OnClickListener) =
        TextView(context).apply {
            this.id = id
            text = label
            setTextColor(ContextCompat.getColor(context, R.color.color_3168F1))
            setOnClickListener(clickListener)
        }
}
