/*
 * Password-reset screen that collects an account, a verification code and a new password, and
 * sends code and reset requests through a LoginViewModel. onCreate must set the layout before
 * initEvents and initObserve, because both look up views by id. initObserve then watches the
 * ViewModel's LiveData: the code-sent flag starts or stops the code field's countdown, messages go
 * to a shared toast observer, and a successful reset opens a dialog that can start the login
 * screen.
 */
package com.cydevik.efly.activity.login

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelLazy
import androidx.lifecycle.ViewModelProvider
import com.cydevik.efly.BaseActivity
import com.cydevik.efly.R
import com.cydevik.efly.activity.LoginMainAct
import com.cydevik.efly.activity.LoginViewModel
import com.cydevik.efly.widget.ComposeEditTextView
import com.cydevik.efly.widget.PermissionDialog

/**
 * 忘记密码
 */
class ResetPwdAct : BaseActivity() {

    private inner class ViewModelFactoryProvider {
        /**
         * Hands the activity's default ViewModel factory to ViewModelLazy.
         */
        fun provideFactory(): ViewModelProvider.Factory {
            return defaultViewModelProviderFactory
        }

    }

    /**
     * Resolved lazily on first access, which happens in initObserve during onCreate, and scoped to
     * this activity's ViewModelStore.
     */
    private val mViewModel by ViewModelLazy(LoginViewModel::class, { ViewModelStoreProvider(this).viewModelStore }, { ViewModelFactoryProvider().provideFactory() })

    private fun initEvents() {
        findViewById<ImageView>(R.id.back_wrap).setOnClickListener { finish() }
        val codeInput = findViewById<ComposeEditTextView>(R.id.ctv_reset_code)
        codeInput.setCodeListener(object : ComposeEditTextView.CodeListener {
            // Reads the account field without spaces and returns the ViewModel's result as this
            // callback's result, passing the fixed purpose string "forgetpwd".
            override fun sendCode(): Boolean {
                findViewById<ComposeEditTextView>(R.id.ctv_reset_account).apply {
                    val phone = textNoSpace
                    return mViewModel.requestVerifyCode(phone, "forgetpwd", this@ResetPwdAct)
                }
            }
        })
        // All three fields are read, space-stripped, at click time and passed straight to
        // resetPassword with no local checks.
        findViewById<Button>(R.id.reset_btn).setOnClickListener {
            this@ResetPwdAct.findViewById<ComposeEditTextView>(R.id.ctv_reset_account).apply {
                val phone = textNoSpace
                this@ResetPwdAct.findViewById<ComposeEditTextView>(R.id.ctv_reset_code).apply {
                    val code = textNoSpace
                    this@ResetPwdAct.findViewById<ComposeEditTextView>(R.id.ctv_reset_pwd).apply {
                        val pwd = textNoSpace
                        mViewModel.resetPassword(phone, code, pwd, this@ResetPwdAct)

                    }
                }
            }
        }
    }

    private fun initObserve() {
        // Starts or stops the verification code countdown
        mViewModel.getCodeSent().observe(this, object : Observer<Boolean> {
            override fun onChanged(sent: Boolean) {

                if (sent) {
                    findViewById<ComposeEditTextView>(R.id.ctv_reset_code).startCountDown()
                } else {
                    findViewById<ComposeEditTextView>(R.id.ctv_reset_code).stopCountDown()
                }

            }
        })
        // One stateless instance is shared, so it can observe several sources without per-screen
        // state.
        mViewModel.getToastMsg().observe(this, ToastObserver.sharedInstance)
        mViewModel.getResetSuccess().observe(this,object :Observer<Boolean>{
            override fun onChanged(success: Boolean) {
                // A false value is ignored, so the dialog only appears on success.
                if (success){
                    PermissionDialog(this@ResetPwdAct).apply {
                        setContent(getString(R.string.reset_pwd),"取消","去登录")
                        setCallback(object :PermissionDialog.PermissionDialogCallback{
                            override fun onConfirm() {

                                // finish() is not called, so this screen stays under the login
                                // screen on the back stack.
                                startActivity(Intent(this@ResetPwdAct,LoginMainAct::class.java))
                            }

                            override fun onCancel() {

                            }
                        })
                        show()
                    }
                }
            }
        })

    }

    override fun initImmersionBar() {
        super.initImmersionBar()
        // reset() clears earlier bar settings before the status bar is bound to top_bar with dark
        // icons.
        mImmersionBar.reset().statusBarView(R.id.top_bar).fitsSystemWindows(true).statusBarDarkFont(true, 0.2f).init()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reset_pwd)
        initEvents()
        initObserve()
    }

    override fun onDestroy() {
        // Stops the code field's countdown before the activity is torn down.
        findViewById<ComposeEditTextView>(R.id.ctv_reset_code).stopCountDown()
        super.onDestroy()
    }
}
