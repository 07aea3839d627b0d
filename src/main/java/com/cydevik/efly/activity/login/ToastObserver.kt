package com.cydevik.efly.activity.login

import androidx.lifecycle.Observer
import com.cydevik.efly.utils.CToastUtils

/**
 * Holds no state, so one shared instance can observe any number of sources.
 */
internal class ToastObserver private constructor() : Observer<String> {
    override fun onChanged(s: String) {
        CToastUtils.showCustomerToast(s)
    }

    companion object {
        val sharedInstance = ToastObserver()
    }
}
