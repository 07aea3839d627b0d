/*
 * Shows a modal version-update prompt from a fixed layout: construction centers the window at full
 * width, blocks back-press and outside-touch cancellation, wires the caller's cancel and confirm
 * listeners and loads a header image with rounded top corners. Callers then fill the version
 * label, button texts and content rows through setters that look views up by id on each call. A
 * lifecycle-owning host context gets the dialog registered as an observer, so dismiss runs when
 * the host is destroyed.
 */
package com.cydevik.efly.widget

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.OnLifecycleEvent
import com.bumptech.glide.request.RequestOptions
import com.cydevik.efly.ImageLoader
import com.cydevik.efly.R
import com.cydevik.efly.utils.CBreathAnimationUtils

/**
 * 版本更新弹框
 *
 */
class UpdateVersionDialog(
    private val hostContext: Context,
    private val cancelListener: View.OnClickListener,
    private val confirmListener: View.OnClickListener
) : Dialog(hostContext, R.style.NetworkDialog), LifecycleObserver {

    init {
        setContentView(R.layout.update_version_dialog)
        window?.apply {
            attributes.gravity = Gravity.CENTER
            attributes.width = WindowManager.LayoutParams.MATCH_PARENT
            attributes.height = WindowManager.LayoutParams.WRAP_CONTENT
            // Passes the edited attributes to the dialog's change callback so the new gravity and
            // size take effect.
            onWindowAttributesChanged(attributes)
        }
        setCancelable(false)
        setCanceledOnTouchOutside(false)
        CBreathAnimationUtils.clickScaleAnim(findViewById<TextView>(R.id.tv_cancel))
        CBreathAnimationUtils.clickScaleAnim(findViewById<TextView>(R.id.tv_confirm))

        // Other contexts get no automatic dismissal and must dismiss the dialog themselves.
        if (hostContext is LifecycleOwner) {
            hostContext.lifecycle.addObserver(this)
        }

        bindClickListeners()

        ImageLoader.with(hostContext)
            .load(R.mipmap.update_bg_new_version)
            .apply(RequestOptions.bitmapTransform(
                CornerTransformation(10,10,0,0)))
            .into(findViewById<ImageView>(R.id.iv_update_bg))
    }

    /**
     * 追加提示内容
     */
    private fun appendContentItems(contentList: List<String>) {
        // Each string becomes one appended row; inflating with attachToRoot false uses the
        // container only for layout params, and repeated calls add rows after the existing ones
        // instead of replacing them.
        for (content in contentList) {
            val item = LayoutInflater.from(hostContext)
                .inflate(R.layout.update_dialog_content_item, findViewById<LinearLayout>(R.id.ll_update_content), false)
            item.findViewById<TextView>(R.id.update_content_tv).text = content
            findViewById<LinearLayout>(R.id.ll_update_content).addView(item)
        }
    }



    private fun bindClickListeners() {
        findViewById<TextView>(R.id.tv_cancel).setOnClickListener(cancelListener)
        findViewById<TextView>(R.id.tv_confirm).setOnClickListener(confirmListener)
    }
    /**
     * Called by the observer added in init when the host reaches ON_DESTROY.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    override fun dismiss() {
        super.dismiss()
    }

    fun setContent(content: String) {
        // Splitting "Fix bugs\nFaster load" gives two rows; an empty string still yields one empty
        // row.
        appendContentItems(content.split("\n"))
    }



    fun setCancelText(name: String) {
        findViewById<TextView>(R.id.tv_cancel).text = name
    }

    fun updateButtonVisibility(buttonCount: Int) {
        // Only exactly 1 hides cancel; nothing here makes it visible again.
        if (buttonCount == 1) {
            findViewById<TextView>(R.id.tv_cancel).visibility = View.GONE
        }
    }

    fun setConfirmText(name: String) {
        findViewById<TextView>(R.id.tv_confirm).text = name
    }

    fun setVersion(value: String) {
        // The value is prefixed as given, so "2.1.0" shows as "V2.1.0".
        findViewById<TextView>(R.id.tv_version).text = "V$value"
    }
}
