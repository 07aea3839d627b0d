package com.cydevik.efly.activity.login

import androidx.fragment.app.Fragment

// SKELETON (issue 5 replaces it)
class PasswordLoginFragment : Fragment() {
    fun resetInput() {}

    companion object {
        @JvmStatic
        fun create() = PasswordLoginFragment()
    }
}
