/*
 * The consent text is built once in init. Each of the three link labels, read from string
 * resources, is found inside privacy_dialog_content and turned into a ClickableSpan that opens its
 * bundled page through LocalPages. Only the two buttons close the dialog. Agree writes the privacy
 * status through SpUtils before it dismisses and invokes onAgree, so the consent is stored even
 * when no listener was set.
 */
package com.cydevik.efly.widget

import android.app.Activity
import android.app.Dialog
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.cydevik.efly.BaseAndroidWebViewAct
import com.cydevik.efly.R
import com.cydevik.efly.activity.LocalPages
import com.cydevik.efly.utils.SpUtils

/**
 * First-run consent to the privacy policy. Its text links to the clause, privacy and children
 * pages; agree stores the consent and runs the agree listener, disagree only closes it.
 */
class PrivacyDialog(private val activity: Activity) : Dialog(activity, R.style.NetworkDialog) {

    /**
     * This stays null until setOnAgreeListener is called, and then agree only stores and closes.
     */
    private var onAgree: (() -> Unit)? = null

    init {
        setContentView(R.layout.dialog_privacy)
        // Neither the back key nor a tap outside can close it, so the user must pick one of the
        // two buttons.
        setCancelable(false)
        setCanceledOnTouchOutside(false)
        // getText keeps any styling of the resource, and the builder lets spans be added onto it.
        val text = SpannableStringBuilder(activity.getText(R.string.privacy_dialog_content))
        link(text, activity.getString(R.string.privacy_link_clause), "page/clause/", "clause.html", "易辅来使用条款")
        link(text, activity.getString(R.string.privacy_link_privacy), "page/privacy/", "privacy.html", "易辅来隐私政策")
        link(text, activity.getString(R.string.privacy_link_children), "page/child/", "child.html", "儿童隐私政策")
        findViewById<TextView>(R.id.tv_privacy_content).apply {
            // Without LinkMovementMethod the ClickableSpans would be coloured but would not react
            // to taps.
            movementMethod = LinkMovementMethod.getInstance()
            setText(text)
        }
        findViewById<TextView>(R.id.tv_agree).setOnClickListener {
            // The application context is used for the write so it does not depend on this screen
            // living on.
            SpUtils.setPrivacyStatus(activity.applicationContext, true)
            dismiss()
            onAgree?.invoke()
        }
        findViewById<TextView>(R.id.tv_disagree).setOnClickListener { dismiss() }
    }

    fun setOnAgreeListener(listener: () -> Unit) {
        onAgree = listener
    }

    /** Makes the first label in text open the local page dir/file in BaseAndroidWebViewAct. */
    private fun link(text: SpannableStringBuilder, label: String, dir: String, file: String, title: String) {
        // The label must occur in the text, since the span range is taken from this index and its
        // length.
        val start = text.indexOf(label)
        text.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) =
                LocalPages.openLocalPage(activity, BaseAndroidWebViewAct::class.java, dir, file, title)

            override fun updateDrawState(ds: TextPaint) {
                // This gives color_3168F1 with no underline in place of the default link style.
                ds.color = ContextCompat.getColor(activity, R.color.color_3168F1)
                ds.isUnderlineText = false
            }
        }, start, start + label.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
}
