/*
 * Shows the forgotten-password screen, whose two text buttons open the account-lookup and
 * password-reset screens and whose back arrow closes it.
 */
package com.cydevik.efly.activity.login

import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView

import com.cydevik.efly.BaseActivity
import com.cydevik.efly.R

class ForgetPwdAct : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forget_pwd)
        // Must follow setContentView, because the lookups in initEvents need the inflated layout.
        initEvents()
    }

    override fun initImmersionBar() {
        super.initImmersionBar()
        // reset() clears earlier bar settings so only the white, dark-icon status bar applies
        // here.
        mImmersionBar.reset().statusBarView(R.id.top_bar).fitsSystemWindows(true).statusBarColor(R.color.white)
            .statusBarDarkFont(true, 0.2f).init()
    }

    private fun initEvents() {
        findViewById<TextView>(R.id.tvQueryAccount).setOnClickListener {
            // This screen stays on the stack beneath it.
            startActivity(Intent(this, QueryAccountAct::class.java))
        }
        findViewById<TextView>(R.id.tvResetPwd).setOnClickListener {
            startActivity(Intent(this, ResetPwdAct::class.java))
        }
        findViewById<ImageView>(R.id.ivBack).setOnClickListener { finish() }
    }
}
