package com.cydevik.efly.update

import android.app.Activity

// SKELETON (issue 8 replaces it)
class AutoUpdater(private val activity: Activity)
