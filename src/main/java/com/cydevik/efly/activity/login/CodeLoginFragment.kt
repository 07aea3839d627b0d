package com.cydevik.efly.activity.login

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import com.cydevik.efly.R
import com.cydevik.efly.activity.LoginViewModel
import com.cydevik.efly.utils.CToastUtils
import com.cydevik.efly.widget.ComposeEditTextView

/**
 * Phone login: the phone number, a code the server texts to it (the button counts down once it is
 * sent), then login with the code.
 */
class CodeLoginFragment : Fragment() {
    private val mViewModel: LoginViewModel by activityViewModels()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_code_login, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val phone = view.findViewById<ComposeEditTextView>(R.id.ctv_phone)
        val code = view.findViewById<ComposeEditTextView>(R.id.ctv_code)
        code.setCodeListener(object : ComposeEditTextView.CodeListener {
            override fun sendCode(): Boolean = mViewModel.requestVerifyCode(phone.textNoSpace, "login", requireActivity())
        })
        mViewModel.getCodeSent().observe(viewLifecycleOwner) { sent ->
            if (sent) code.startCountDown() else code.stopCountDown()
        }
        view.findViewById<Button>(R.id.btn_code_login).setOnClickListener {
            if (loginInProgress) {
                CToastUtils.showCustomerToast("正在一键登录，请稍候")
            } else {
                mViewModel.login(phone.textNoSpace, code.textNoSpace, 3, requireActivity(), null)
            }
        }
    }

    /** The one-click page is an activity over this screen: once this resumes, that page is gone. */
    override fun onResume() {
        super.onResume()
        loginInProgress = false
    }

    override fun onDestroyView() {
        view?.findViewById<ComposeEditTextView>(R.id.ctv_code)?.stopCountDown()
        super.onDestroyView()
    }

    companion object {
        /** A one-click login is under way (its page is up): the code login waits. */
        private var loginInProgress = false

        @JvmStatic
        fun create() = CodeLoginFragment()

        @JvmStatic
        fun setLoginInProgress(inProgress: Boolean) {
            loginInProgress = inProgress
        }
    }
}
