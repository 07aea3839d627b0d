/*
 * Observer that shows each received string as a custom toast, through one shared instance.
 */
package com.cydevik.efly.activity.login

import androidx.lifecycle.Observer
import com.cydevik.efly.utils.CToastUtils

internal class ToastObserver private constructor() : Observer<String> {
    override fun onChanged(value: String) {
        CToastUtils.showCustomerToast(value)
    }

    companion object {
        val sharedInstance = ToastObserver()
    }
}
