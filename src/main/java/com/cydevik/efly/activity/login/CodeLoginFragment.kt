package com.cydevik.efly.activity.login

import androidx.fragment.app.Fragment

// SKELETON (issue 5 replaces it)
class CodeLoginFragment : Fragment() {
    companion object {
        @JvmStatic
        fun create() = CodeLoginFragment()

        @JvmStatic
        fun setLoginInProgress(inProgress: Boolean) {}
    }
}
