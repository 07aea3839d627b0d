/*
 * A base activity that, in onCreate, drops the window title, styles the status bar through
 * ImmersionBar and builds one shared progress dialog wrapped in a DialogHelper. Implementing
 * DialogListener lets callers show, dismiss or fetch that dialog. Touch dispatch, pause and resume
 * are also forwarded to Bugtags. The lateinit fields are only assigned in onCreate, so the dialog
 * methods work only after it has run.
 */
package com.cydevik.efly

import android.os.Bundle
import android.view.MotionEvent
import android.view.Window
import androidx.appcompat.app.AppCompatActivity
import com.bugtags.library.Bugtags
import com.gyf.immersionbar.ImmersionBar
import com.cydevik.efly.dialog.DialogHelper
import com.cydevik.efly.dialog.listener.DialogListener
import com.cydevik.efly.widget.ProgressDialog

open class BaseActivity : AppCompatActivity(), DialogListener<ProgressDialog> {
    protected lateinit var mProgressDialog: ProgressDialog
    protected lateinit var mDialogHelper: DialogHelper<ProgressDialog>
    protected lateinit var mImmersionBar: ImmersionBar

    private fun initDialog() {
        try {
            mProgressDialog = ProgressDialog(this)
            mProgressDialog.setMessage("载入中...")
            // The anonymous helper returns the same mProgressDialog instance, so the show
            // overloads change the message on the dialog the helper then displays.
            mDialogHelper = object : DialogHelper<ProgressDialog>() {
                override fun provideDialog(): ProgressDialog = mProgressDialog
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun dismiss() {
        mDialogHelper.dismissDialog()
    }

    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        Bugtags.onDispatchTouchEvent(this, ev)
        return super.dispatchTouchEvent(ev)
    }

    protected open fun initImmersionBar() {
        try {
            mImmersionBar = ImmersionBar.with(this)
            // Navigation bar handling is turned off here. Subclasses that override this call super
            // first and then chain more settings on mImmersionBar.
            mImmersionBar.navigationBarEnable(false).init()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // This must come before super.onCreate, because window features have to be requested
        // before any content is installed.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        initImmersionBar()
        // Until this runs, mProgressDialog and mDialogHelper are uninitialized.
        initDialog()
    }

    override fun onPause() {
        super.onPause()
        Bugtags.onPause(this)
    }

    override fun onResume() {
        super.onResume()
        Bugtags.onResume(this)
    }

    override fun getDialog(): ProgressDialog = mProgressDialog

    override fun show() {
        mDialogHelper.showDialog()
    }

    fun show(character: Char?) {
        show(character!!)
    }

    fun show(character: Char) {
        mProgressDialog.setMessage(character.toString())
        mDialogHelper.showDialog()
    }

    fun show(resId: Int) {
        mProgressDialog.setMessage(resId)
        mDialogHelper.showDialog()
    }
}
