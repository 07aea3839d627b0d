/*
 * Shows a web page in an EkwOriginWebView, set up from intent extras: an optional JSON open-view
 * description, flags for layout, finishing and outside URLs, or a plain "url" extra. onCreate
 * reads the extras and applies full screen and the local title bar. loadContent then builds the
 * final URL, appending query parameters unless the URL ends in .html or is marked outside, and
 * loads it either as a URL or as data. The web view listener drives a loading view and a timeout
 * Runnable on a Handler. The timeout and load errors show a retry view, and mPageStatus carries
 * the error state from onReceivedError to onPageFinished.
 */
package com.cydevik.efly.activity

import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.gyf.immersionbar.ImmersionBar
import com.syvinix.dataparser.json.CommonJsonBuilder
import com.syvinix.webplugins.EkwWebBaseAct
import com.syvinix.webplugins.data.EkwH5OpenViewData
import com.syvinix.webplugins.jsbridge.EkwJsBridge
import com.syvinix.webplugins.jsbridge.EkwSimpleWebViewListener
import com.syvinix.webplugins.jsbridge.original.EkwOriginWebView
import com.syvinix.webplugins.utils.StatusBarUtil
import com.syvinix.webplugins.view.FocusedTextView
import com.cydevik.efly.R
import com.cydevik.efly.utils.CDisplayUtils

import java.io.UnsupportedEncodingException
import java.net.URLEncoder

class PrivacyShowAct : AppCompatActivity() {
    private var mJsCommonData: EkwJsBridge.CommonData? = null
    private var mInputData: EkwH5OpenViewData? = null

    /**
     * True when the page draws its own title bar, so the native bar is shown only while the main
     * URL starts loading. False makes initLocalTitleLayout move the web view below the native bar.
     */
    private var mAllH5Layout = true
    /**
     * Final URL or data string chosen by loadContent; onLoadStart compares against it ignoring
     * case.
     */
    private var mMainUrl: String? = null
    /**
     * Reset to true by onPageStarted and set to false by onReceivedError; onPageFinished hides the
     * retry view only while it is true.
     */
    private var mPageStatus = true
    private var isOutsideUrl = false
    private var mFinishSelf = false

    /**
     * With no arguments the Handler binds to the looper of the thread that creates the activity,
     * so the timeout runs on that thread.
     */
    private val mLoadingHandler = Handler()
    /**
     * Tracks whether mLoadingTimer is posted, so cancelLoadTimer removes it only when it is
     * pending.
     */
    private var mLoadingTimerStart = false
    /**
     * Fires when neither onPageFinished nor an error arrives within EkwWebBaseAct.LOADING_TIME_OUT
     * ms after a load starts. It stops the load, loads an empty URL, shows a toast and reveals the
     * retry view.
     */
    private val mLoadingTimer: Runnable = object : Runnable {
        override fun run() {
            findViewById<EkwOriginWebView>(R.id.commonWv).stopLoad()
            findViewById<EkwOriginWebView>(R.id.commonWv).loadURL("")
            mLoadingTimerStart = false
            Toast.makeText(applicationContext, "网络信号不好", Toast.LENGTH_SHORT)
                .show()
            findViewById<LinearLayout>(R.id.againLoadingView).visibility = View.VISIBLE
        }
    }

    /**
     * Measures with UNSPECIFIED specs, so the result is the content height the container asks for
     * before any layout pass. Any exception yields 0, which leaves no top margin.
     */
    private fun getTitleBarHeight(container: View): Int {
        var result = 0
        try {
            container.measure(
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            )
            result = container.measuredHeight
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return result
    }

    /**
     * First appends each data entry, URL-encoded, then uid (also sent as author_id), token and
     * httpParams from mJsCommonData, unencoded. A key is skipped when "key=" already appears
     * anywhere in the original url. Example: "a.com/p?x=1" with data {y: "b c"} becomes
     * "a.com/p?x=1&y=b+c" once the trailing '&' is dropped.
     */
    private fun generateUrlWithLocalData(
        url: String?,
        data: Map<String, String>?
    ): String? {
        if (url == null) {
            return null
        }
        val builder = StringBuilder(url)
        // Prepares the separator so each later pair can be written as key=value followed by '&'.
        if (url.contains("?")) {
            if (url[url.length - 1] != '&') {
                builder.append('&')
            }
        } else {
            builder.append('?')
        }
        if (data != null && data.size > 0) {
            for ((key, value) in data) {
                try {
                    val encodedValue = if (value != null) URLEncoder.encode(value, "UTF-8") else ""
                    if (key != null) {
                        if (!url.contains("$key=")) {
                            builder.append(String.format("%s=%s", key, encodedValue))
                            builder.append("&")
                        }
                    }
                } catch (e: UnsupportedEncodingException) {
                    e.printStackTrace()
                }
            }
        }
        if (mJsCommonData != null) {
            val commonData = mJsCommonData
            if (commonData!!.uid != null && commonData.uid!!.isNotEmpty()) {
                if (!url.contains("uid=")) {
                    builder.append("uid=").append(commonData.uid).append("&")
                }
                if (!url.contains("author_id=")) {
                    builder.append("author_id=").append(commonData.uid).append("&")
                }
            }
            if (!url.contains("token=") && commonData.token != null && commonData.token!!.isNotEmpty()) {
                builder.append("token=").append(commonData.token).append("&")
            }
            if (commonData.httpParams != null) {
                for ((key, value) in commonData.httpParams!!) {
                    if (!url.contains("$key=") && value != null && value.isNotEmpty()) {
                        builder.append("$key=").append(value).append("&")
                    }
                }
            }
        }
        var resultUrl = builder.toString()
        // Strips one trailing separator: the lone '?' when nothing was added, or the last '&'.
        if (resultUrl.isNotEmpty()) {
            val endWith = resultUrl[resultUrl.length - 1]
            if ('?' == endWith || '&' == endWith) {
                resultUrl = resultUrl.substring(0, resultUrl.length - 1)
            }
        }
        return resultUrl
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.privacy_webview)
        // read the open-view parameters from the intent extras
        intent.apply {
            extras?.let {
                val openViewJson = it.getString(OPEN_VIEW_JSON)
                // Defaults to true, so without the extra the page's own title bar layout is
                // assumed.
                mAllH5Layout = it.getBoolean(NEW_JS_TYPE, true)
                mFinishSelf = it.getBoolean(OPEN_VIEW_FINISH, false)
                mInputData =
                    CommonJsonBuilder.toObject<EkwH5OpenViewData>(
                        openViewJson,
                        EkwH5OpenViewData::class.java
                    )
                isOutsideUrl = it.getBoolean(OUTSIDE_URL, false)
            }
        }
        // check full screen
        if (mInputData != null) {
            if (mInputData!!.fullScreen) {
                window.setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN
                )
            }
        }
        // check local title bar to hide h5 title bar
        if (mInputData != null) {
            if (mInputData!!.localTitleBar) {
                mAllH5Layout = false
            }
        }
        // initLocalTitleLayout reads mAllH5Layout, which must already be final, including the
        // localTitleBar override above.
        startLoadAnim()            // show anim load
        initLocalTitleLayout()
        initEvents()                // event listener
        // Runs after initEvents so the listener is attached before the first load starts. The
        // listener shows the loading view and starts the timeout.
        loadContent()               // load url
        initImmersionBar()
    }

    override fun onDestroy() {
        // A pending timeout would otherwise fire on the closed screen.
        cancelLoadTimer()
        super.onDestroy()
    }

    /**
     * Called after setLocalTitle in onCreate, so these status bar settings are applied after the
     * StatusBarUtil calls made there.
     */
    private fun initImmersionBar() {
        ImmersionBar
            .with(this)
            .reset()//重置用户修改的状态栏属性
            .statusBarView(R.id.top_bar)
            .fitsSystemWindows(true)
            .statusBarDarkFont(true, 0.2f)
            .init() //必须调用方可应用以上所配置的参数
    }

    private fun initLocalTitleLayout() {
        // Only for the native title bar: the web view's top margin is set to the measured title
        // bar height, so the page starts below the bar.
        if (!mAllH5Layout) {
            val webViewParams = findViewById<EkwOriginWebView>(R.id.commonWv)
                .layoutParams as FrameLayout.LayoutParams
            webViewParams.setMargins(0, getTitleBarHeight(findViewById<RelativeLayout>(R.id.titleBg)), 0, 0)
            findViewById<EkwOriginWebView>(R.id.commonWv).layoutParams = webViewParams
            setLocalTitle()
        }
    }

    /**
     * The status bar color is set only on API 23 and above, while the title background always
     * takes the color, alpha included.
     */
    private fun setTitleBgColor(titleBgColor: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            StatusBarUtil.setStatusBarColorLightMode(this, titleBgColor)
        }
        findViewById<RelativeLayout>(R.id.titleBg).setBackgroundColor(titleBgColor)
    }

    private fun initEvents() {
        findViewById<ImageView>(R.id.titleIvLeft).setOnClickListener {
            finish()
        }
        findViewById<EkwOriginWebView>(R.id.commonWv)
            .setWebViewListener(object : EkwSimpleWebViewListener() {
                // Every load start shows the loading view and restarts the timeout. For the main
                // URL in the page-title layout, the native title bar is also shown until
                // onPageFinished hides it.
                override fun onLoadStart(webView: ViewGroup, url: String?) {
                    if (url != null && url.equals(mMainUrl, ignoreCase = true)
                        && mAllH5Layout
                    ) {
                        findViewById<RelativeLayout>(R.id.titleBg).visibility = View.VISIBLE
                    }
                    findViewById<LinearLayout>(R.id.loadingView).visibility = View.VISIBLE
                    startLoadTimer()
                }

                // On every finish the loading view is hidden and the timeout cancelled. The retry
                // view and native bar are hidden only if no error was reported since the last
                // onPageStarted.
                override fun onPageFinished(webView: ViewGroup, url: String) {
                    findViewById<LinearLayout>(R.id.loadingView).visibility = View.GONE
                    if (mPageStatus) {
                        findViewById<LinearLayout>(R.id.againLoadingView).visibility = View.GONE
                        if (mAllH5Layout) {
                            findViewById<RelativeLayout>(R.id.titleBg).visibility = View.GONE
                        }
                    }
                    cancelLoadTimer()
                }

                override fun onProgressChanged(webView: ViewGroup, newProgress: Int) {}
                override fun onPageStarted(webView: ViewGroup, url: String) {
                    // Clears the error flag for each new page, so a later successful load hides
                    // the retry view again.
                    mPageStatus = true
                }

                override fun onReceivedError(
                    webView: ViewGroup, errorCode: Int, description: String,
                    failingUrl: String
                ) {
                    // Cancels the timeout and shows the retry view now; mPageStatus false keeps it
                    // shown when the failed load finishes.
                    cancelLoadTimer()
                    mPageStatus = false
                    findViewById<LinearLayout>(R.id.againLoadingView).visibility = View.VISIBLE
                }

                override fun onReceiveTitle(webView: ViewGroup, title: String) {
                }
            })
    }

    /**
     * Takes the URL from the open-view data, or else from the plain "url" extra. Strings of 4
     * characters or fewer are ignored, leaving mMainUrl null and nothing loaded. Only the
     * open-view path passes extra data for the query.
     */
    private fun loadContent() {
        if (mJsCommonData != null) {
            findViewById<EkwOriginWebView>(R.id.commonWv).setLocalData(
                mJsCommonData!!.localDomain,
                mJsCommonData!!.localResourcePath
            )
        }
        if (mInputData == null) {
            val bundle = intent.extras
            if (bundle != null) {
                var url = bundle.getString("url")
                if (url != null && url.length > 4) {
                    if (!url.endsWith(".html") && !isOutsideUrl) {
                        url = generateUrlWithLocalData(url, null)
                    }
                    mMainUrl = url
                }
            }
        } else {
            var url = mInputData!!.url
            if (url != null && url.length > 4) {
                if (!url.endsWith(".html") && !isOutsideUrl) {
                    url = generateUrlWithLocalData(url, mInputData!!.data)
                }
                mMainUrl = url
            }
        }
        if (mMainUrl != null) {
            // Strings starting with "http" or ending in ".html" load as URLs; anything else goes
            // to loadData. Example: "<p>hi</p>" gets "?" appended, which is then stripped when
            // mJsCommonData is null, so it reaches loadData unchanged.
            if (mMainUrl!!.startsWith("http") || mMainUrl!!.endsWith(".html")) {
                findViewById<EkwOriginWebView>(R.id.commonWv).loadURL(mMainUrl)
            } else {
                findViewById<EkwOriginWebView>(R.id.commonWv).loadData(mMainUrl)
            }
        }
    }

    /**
     * When naviBarColor is present, the status bar takes the opaque RGB, a dark color switches the
     * status bar mode, and the title background takes the color with its alpha. The title text and
     * back icon are shown whether or not a color is given.
     */
    private fun setLocalTitle() {
        mInputData?.let {
            if (it.localTitleBar) {
                it.naviBarColor?.let {
                    val color = intArrayOf(it.red, it.green, it.blue)
                    StatusBarUtil.setStatusBarColorLightMode(
                        this,
                        Color.rgb(it.red, it.green, it.blue)
                    )
                    if (StatusBarUtil.isDarkColor(color)) {
                        StatusBarUtil.StatusBarDarkMode(this, StatusBarUtil.StatusBarLightMode(this))
                    }
                    setTitleBgColor(Color.argb(it.alpha, it.red, it.green, it.blue))
                }

                findViewById<FocusedTextView>(R.id.titleTvTitle).visibility = View.VISIBLE
                findViewById<FocusedTextView>(R.id.titleTvTitle).text = it.title
                findViewById<ImageView>(R.id.titleIvLeft).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.titleIvLeft)
                    .setImageResource(R.drawable.back_selector)
            }
        }
    }

    /**
     * Restarting cancels any pending timeout first, so only one is posted and the delay counts
     * from the latest load start.
     */
    fun startLoadTimer() {
        if (mLoadingTimerStart) {
            cancelLoadTimer()
        }
        mLoadingHandler.postDelayed(mLoadingTimer, EkwWebBaseAct.LOADING_TIME_OUT.toLong())
        mLoadingTimerStart = true
    }

    /**
     * Does nothing when no timeout is pending, so the finish, error and destroy paths can each
     * call it.
     */
    fun cancelLoadTimer() {
        if (mLoadingTimerStart) {
            mLoadingHandler.removeCallbacks(mLoadingTimer)
            mLoadingTimerStart = false
        }
    }


    /**
     * Sizes the loading image to an 88dp square and sets its background and its animation
     * drawable.
     */
    private fun startLoadAnim() {
        val loadingIvParams =
            findViewById<ImageView>(R.id.loadingIv).layoutParams as LinearLayout.LayoutParams
        loadingIvParams.width = CDisplayUtils.dp2px(88f)
        loadingIvParams.height = CDisplayUtils.dp2px(88f)
        findViewById<ImageView>(R.id.loadingIv).layoutParams = loadingIvParams
        findViewById<ImageView>(R.id.loadingIv).setBackgroundResource(R.drawable.loading_bg)
        findViewById<ImageView>(R.id.loadingIv).setImageResource(R.drawable.page_loading_anim)
    }

    companion object {
        /**
         * Public so callers can mark a URL to be loaded without appended parameters; the other
         * keys are private to this class.
         */
        const val OUTSIDE_URL = "outsideUrl"
        private const val OPEN_VIEW_JSON = "openViewJson"
        private const val NEW_JS_TYPE = "newJsType"
        private const val OPEN_VIEW_FINISH = "openViewFinish"
    }
}
