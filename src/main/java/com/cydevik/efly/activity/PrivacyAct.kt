/*
 * Gates entry behind a privacy consent screen. The checkbox drives a flag, and the agree button
 * acts only when it is set: it reports the grant to MobSDK, saves the privacy status, opens
 * FlushActivity and finishes. Otherwise it shows a centered toast. onCreate sets the layout before
 * initView and initEvent look up views.
 */
package com.cydevik.efly.activity

import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import com.mob.MobSDK
import com.tencent.smtt.sdk.QbSdk
import com.cydevik.efly.BaseActivity
import com.cydevik.efly.R
import com.cydevik.efly.utils.CBreathAnimationUtils
import com.cydevik.efly.utils.CToastUtils
import com.cydevik.efly.utils.SpUtils

class PrivacyAct : BaseActivity() {

    /**
     * Mirrors the checkbox and starts false, so the button refuses until the box is ticked.
     */
    private var mAgree = false

    private fun initEvent() {
        findViewById<TextView>(R.id.tv_privacy_policy).apply {
            isClickable = true
            isFocusable = true
        }
        findViewById<CheckBox>(R.id.cb_agree).setOnCheckedChangeListener { _, isChecked -> mAgree = isChecked }
        findViewById<TextView>(R.id.tv_privacy_policy).setOnClickListener {
            LocalPages.openPrivacyPolicy(this@PrivacyAct)
        }
        findViewById<Button>(R.id.btn_agree).setOnClickListener {
            if (mAgree) {
                MobSDK.submitPolicyGrantResult(true, null)
                SpUtils.setPrivacyStatus(applicationContext, true)
                startActivity(Intent(this@PrivacyAct, FlushActivity::class.java))
                // Finishing drops this screen from the back stack, so Back from FlushActivity does
                // not return here.
                finish()
            } else {
                CToastUtils.showCustomerToast("请在阅读并同意隐私政策后使用", Gravity.CENTER, R.color.color_e8eeff)
            }
        }
    }

    private fun initView() {
        CBreathAnimationUtils.clickScaleAnim(findViewById<Button>(R.id.btn_agree))
        mImmersionBar.statusBarView(R.id.top_bar)
            .statusBarDarkFont(true, 0.5f)
            .init()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_privacy)
        initView()
        initEvent()
    }

    override fun onDestroy() {
        // Closes the QbSdk file reader for this activity before the base teardown runs.
        QbSdk.closeFileReader(this)
        super.onDestroy()
    }
}
