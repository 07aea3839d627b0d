/*
 * Once its layout is set, this activity opens CommonWebViewAct on the bundled index.html and
 * finishes itself, so it leaves the back stack. It adds a status bar placeholder and dark status
 * bar text.
 */
package com.cydevik.efly

import android.content.Intent
import android.os.Bundle
import com.cydevik.efly.session.AssetHelper
import com.cydevik.efly.utils.CLogger
import com.cydevik.efly.utils.GlobalPath

class MainActivity : BaseActivity() {

    private fun gotoWebViewMain() {
        var intent = Intent(this, CommonWebViewAct::class.java)
        var url = AssetHelper.getInstance().getAssetPath(GlobalPath.getInstance().getHtmlPath(), "index.html")
        intent.putExtra("url", url)
        CLogger.e("MainActivity", url)
        startActivity(intent)
        finish()
    }

    override fun initImmersionBar() {
        super.initImmersionBar()
        // This chains onto the instance created by super, so super.initImmersionBar has to run
        // first.
        mImmersionBar.statusBarView(R.id.top_bar).statusBarDarkFont(true, 0.5f).init()
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        gotoWebViewMain()
    }

}
