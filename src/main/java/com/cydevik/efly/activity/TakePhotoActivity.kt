package com.cydevik.efly.activity

import com.cydevik.efly.BaseActivity

// SKELETON (issue 7 replaces it)
class TakePhotoActivity : BaseActivity()
