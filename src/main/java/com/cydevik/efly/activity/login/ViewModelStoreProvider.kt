/*
 * Exposes an activity's ViewModelStore as a property, for use as a ViewModelLazy store supplier.
 */
package com.cydevik.efly.activity.login

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

internal class ViewModelStoreProvider(private val activity: ComponentActivity) {
    val viewModelStore: ViewModelStore
        get() = activity.viewModelStore
}
