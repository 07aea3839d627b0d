/*
 * Acts as the start screen: it prepares the bundled HTML resources, then routes the user on once
 * those resources can be used. checkHtmlResource starts an unzip through AssetHelper with a weakly
 * held UnzipCallback. Results come back both through that callback, posted to the UI thread, and
 * through AssetHelper's resourceLiveData observed here; either success records htmlCanUse in the
 * resource preferences and calls checkPrivacyAgreeState. That method shows a PrivacyDialog until
 * the user agrees, after which gotoMain opens MainActivity when a stored uid exists and
 * LoginMainAct otherwise.
 */
package com.cydevik.efly.activity

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.cydevik.efly.BaseActivity
import com.cydevik.efly.ImageLoader
import com.cydevik.efly.MainActivity
import com.cydevik.efly.MyApp
import com.cydevik.efly.R
import com.cydevik.efly.session.AssetHelper
import com.cydevik.efly.utils.CBreathAnimationUtils
import com.cydevik.efly.utils.SpUtils
import com.cydevik.efly.utils.ZipUtils
import com.cydevik.efly.widget.PrivacyDialog
import java.lang.ref.WeakReference

class FlushActivity : BaseActivity() {

    /**
     * Read once in onCreate from the user preferences; a null or empty value sends gotoMain to the
     * login screen.
     */
    private var userUid : String? = ""
    private lateinit var privacyDialog: PrivacyDialog
    /**
     * True from checkHtmlResource until a result arrives. The retry click checks it so that a
     * second unzip is not started while one is under way.
     */
    private var isRunning = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_flush)
        userUid = SpUtils.getUserInfoSp(this).getString("uid", "")
        initView()
        initObserve()
        // The observer is registered before the unzip starts, so it is already in place when a
        // result is posted.
        checkHtmlResource()
    }

    override fun initImmersionBar(){
        super.initImmersionBar()
        mImmersionBar.statusBarView(R.id.top_bar)
            .statusBarDarkFont(true,0.5f)
            .init()
    }

    private fun initObserve(){
        // With this activity as the lifecycle owner, results are delivered only while the screen
        // is active, and delivery stops once it is destroyed.
        AssetHelper.getInstance().resourceLiveData.observe(this){
            if (it) {
                SpUtils.getResourceSp(applicationContext)
                    .edit().putBoolean("htmlCanUse",true).apply()
                isRunning = false
                checkPrivacyAgreeState()
            } else {
                isRunning = false
                // A failure shows the error text and the retry button; this branch leaves
                // htmlCanUse unchanged.
                runError("资源校验出错 \n 点击重新加载")
            }
        }
    }

    private fun initView(){
        findViewById<TextView>(R.id.try_again)
            .setOnClickListener {
                // The loading state is shown on every tap, even when a check is already running
                // and no new one starts.
                runLoading()
                if (!isRunning) checkHtmlResource()
            }
        CBreathAnimationUtils.clickScaleAnim(findViewById<TextView>(R.id.try_again))
        runLoading()
    }

    private fun checkHtmlResource(){
        isRunning = true
        findViewById<TextView>(R.id.splash_try_tv).visibility = View.INVISIBLE
        findViewById<TextView>(R.id.try_again).visibility = View.INVISIBLE
        AssetHelper.getInstance().startUnzip(UnzipCallback(this))
    }

    fun checkPrivacyAgreeState(){
        if (!SpUtils.getPrivacyStatus(this)) {
            // Replaces the loading animation with a plain shape while the dialog waits for the
            // user.
            ImageLoader.with(this)
                .load(R.drawable.round_white6_shape)
                .into(findViewById<ImageView>(R.id.loading_iv))
            privacyDialog = PrivacyDialog(this).also {
                it.setOnAgreeListener {
                    MyApp.privacyStatusLiveData.value = true
                    gotoMain()
                }
                it.show()
            }
        } else {
            MyApp.privacyStatusLiveData.value = true
            gotoMain()
        }
    }

    private fun gotoMain(){
        // A uid of "" or a missing uid goes to LoginMainAct; any other stored value opens
        // MainActivity.
        if (!userUid.isNullOrEmpty()) startActivity(Intent(this, MainActivity::class.java))
        else startActivity(Intent(this, LoginMainAct::class.java))
        // Finishing removes the splash from the back stack, so pressing back on the next screen
        // does not return here.
        finish()
    }

    private fun runLoading(){
        findViewById<TextView>(R.id.splash_try_tv).visibility = View.INVISIBLE
        findViewById<TextView>(R.id.try_again).visibility = View.INVISIBLE
        ImageLoader.with(this)
            .load(R.mipmap.common_loading)
            .into(findViewById<ImageView>(R.id.loading_iv))
    }

    /**
     * Public so that ShowUnzipErrorTask can call it. It shows the message, the retry button and
     * the failure image.
     */
    fun runError(msg: String) {
        findViewById<TextView>(R.id.splash_try_tv).apply {
            visibility = View.VISIBLE
            text = msg
        }
        findViewById<TextView>(R.id.try_again).visibility = View.VISIBLE
        ImageLoader.with(this)
            .load(R.mipmap.failed_loading)
            .into(findViewById<ImageView>(R.id.loading_iv))
    }

    // The back key is swallowed on this screen
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Listener handed to AssetHelper. The activity is held weakly, so a late result for a
     * destroyed screen is dropped. Both result methods post their work with runOnUiThread because
     * that work touches the activity's views.
     */
    class UnzipCallback(activity: FlushActivity) : ZipUtils.UnzipListener {

        private val activityRef = WeakReference(activity)

        override fun unzipError(msg: String){
            activityRef.get()?.also { it.runOnUiThread(ShowUnzipErrorTask(it, msg)) }
        }
        override fun unzipFinish(){
            activityRef.get()?.also { it.runOnUiThread(ShowUnzipFinishTask(it)) }
        }
        /**
         * Progress and start events are ignored, since runLoading already shows the loading image.
         */
        override fun unzipPing() {}
        override fun unzipStart() {}

        private class ShowUnzipErrorTask(private val activity: FlushActivity,val msg: String) : Runnable {
            override fun run(){
                SpUtils.getResourceSp(activity.applicationContext).edit().putBoolean("htmlCanUse", false).apply()
                // The check is over, so the retry button may start another one.
                activity.isRunning = false
                activity.runError(msg)
            }
        }

        private class ShowUnzipFinishTask(private val activity: FlushActivity) : Runnable {
            override fun run(){
                // Success writes htmlCanUse as true and moves on to the privacy check, the same as
                // the success branch of the LiveData observer.
                SpUtils.getResourceSp(activity.applicationContext).edit().putBoolean("htmlCanUse", true).apply()
                activity.checkPrivacyAgreeState()
            }
        }

    }
}
