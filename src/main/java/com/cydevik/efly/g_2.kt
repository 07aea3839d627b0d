package com.cydevik.efly

/** View ids under the name the privacy screen uses. */
typealias g_2 = R.id
