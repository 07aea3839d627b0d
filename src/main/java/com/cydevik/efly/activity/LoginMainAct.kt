/*
 * Drives the login screen: it swaps between two login fragments in one container, builds the
 * tappable privacy-terms line, and runs a LinkAccount one-tap login. The one-tap flow is a chain
 * of callbacks: onCreate installs TokenCallback as the token listener and calls preLogin. A code-0
 * success then triggers startOneLogin and getLoginToken, and a code-1 success passes the token to
 * LoginViewModel.login. The view model's loginResult then either opens MainActivity or shows a
 * contact dialog. Push clicks are registered under this class's simple name and unregistered under
 * the same key in onDestroy.
 */
package com.cydevik.efly.activity

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView
import androidx.activity.viewModels
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.Observer
import cc.lkme.linkaccount.AuthUIConfig
import cc.lkme.linkaccount.LinkAccount
import cc.lkme.linkaccount.callback.TokenResult
import cc.lkme.linkaccount.callback.TokenResultListener
import com.syvinix.dataparser.json.CommonJsonBuilder
import com.syvinix.webplugins.data.EkwH5OpenViewData
import com.tencent.smtt.sdk.QbSdk
import com.cydevik.efly.BaseActivity
import com.cydevik.efly.BaseAndroidWebViewAct
import com.cydevik.efly.MainActivity
import com.cydevik.efly.R
import com.cydevik.efly.activity.login.CodeLoginFragment
import com.cydevik.efly.activity.login.PasswordLoginFragment
import com.cydevik.efly.metadata.MetaDataUtils
import com.cydevik.efly.push.PushRegistry
import com.cydevik.efly.session.AssetHelper
import com.cydevik.efly.utils.CLogger
import com.cydevik.efly.utils.CToastUtils
import com.cydevik.efly.utils.GlobalPath
import com.cydevik.efly.utils.SpUtils
import com.cydevik.efly.widget.AuthUiConfigFactory
import com.cydevik.efly.widget.PermissionDialog
import java.lang.ref.WeakReference
import org.json.JSONObject

/**
 * Also serves as a View.OnClickListener, and onCreate passes it as both arguments to
 * AuthUiConfigFactory.create, so the one-tap auth UI can route clicks on login_with_phone or
 * login_with_studentID back to onClick.
 */
class LoginMainAct : BaseActivity(), View.OnClickListener {
    private var mFragmentManager: FragmentManager? = null
    /**
     * Starts as a bare Fragment that is never added, so the first showFragment call still has a
     * non-null fragment to hide.
     */
    private var mCurrentFragment: Fragment = Fragment()
    private var mAuthUIConfig: AuthUIConfig? = null
    /**
     * Both fragments are built once per activity and only hidden or shown afterwards, so each
     * keeps its own state across switches.
     */
    private val pwdFragment: PasswordLoginFragment = PasswordLoginFragment.create()
    private val codeFragment: CodeLoginFragment = CodeLoginFragment.create()
    private val mViewModel: LoginViewModel by viewModels()

    /**
     * Public and empty by default; in the shown code these five fields are set only in
     * onNewIntent, from intent extras.
     */
    var mRegion = ""
    var mSchool = ""
    var mSchoolId = ""
    var mAccount = ""
    var mCountyId = ""

    /**
     * The order matters: initView shows the password fragment and builds the privacy text, and
     * initObserver installs the token listener before preLogin starts the request that reports to
     * it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mFragmentManager = supportFragmentManager
        setContentView(R.layout.act_login_main)
        initView()
        initEvents()
        initObserver()
        preLogin()
        PushRegistry.register(
            LoginMainAct::class.java.simpleName, object : PushRegistry.PushListener {
                override fun onPushReceived(message: String) {
                }

                // Stores the push message and relaunches this activity with a plain intent,
                // hopping to the UI thread first because startActivity is called from the
                // listener.
                override fun onPushClicked(message: String) {
                    this@LoginMainAct.runOnUiThread(object : Runnable {
                        override fun run() {
                            SpUtils.savePushDataMsg(message)
                            startActivity(
                                Intent(
                                    this@LoginMainAct,
                                    LoginMainAct::class.java
                                )
                            )
                        }
                    })
                }
            })
    }

    override fun initImmersionBar() {
        super.initImmersionBar()
        mImmersionBar.reset().statusBarView(R.id.top_bar).fitsSystemWindows(true)
            .statusBarDarkFont(true, 0.2f).init()
    }

    /**
     * The label always names the mode you are not in. From the password fragment it reads 学号登录 and
     * switches to the code fragment; from any other fragment it reads 手机号登录 and switches back.
     */
    private fun initEvents() {
        findViewById<TextView>(R.id.tv_login_student).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                if (mCurrentFragment == pwdFragment) {
                    val label: TextView = findViewById(R.id.tv_login_student)
                    label.text = "学号登录"
                    showFragment(codeFragment)
                } else {
                    val label: TextView = findViewById(R.id.tv_login_student)
                    label.text = "手机号登录"
                    showFragment(pwdFragment)
                }
            }
        })
    }

    /**
     * Both observers are bound to this activity's lifecycle, so they stop receiving values once it
     * is destroyed.
     */
    private fun initObserver() {
        mViewModel.toastMessage().observe(this, ToastObserver)
        mViewModel.loginResult().observe(this, object : Observer<Boolean?> {
            override fun onChanged(isSuccess: Boolean?) {
                // dismiss is called on every result, success or not, before the branch runs.
                dismiss()
                if (isSuccess == true) {
                    // 需要跳转到主页
                    startActivity(Intent(this@LoginMainAct, MainActivity::class.java))
                    // finish removes the login screen so that going back from MainActivity does
                    // not return here.
                    finish()
                } else {
                    // 拨打客服
                    val dialog = PermissionDialog(this@LoginMainAct)
                    dialog.setTitleText(getString(R.string.title_contact_login))
                    dialog.setContent(
                        getString(R.string.contact_login),
                        "取消", "联系注册"
                    )
                    dialog.setCanceledOnTouchOutside(true)
                    dialog.setCancelable(true)
                    dialog.setCallback(object : PermissionDialog.PermissionDialogCallback {
                        override fun onConfirm() {
                            try {
                                // The dialer is only prefilled; ACTION_DIAL waits for the user to
                                // place the call. Any exception from startActivity is printed and
                                // swallowed.
                                val intent: Intent = Intent(
                                    Intent.ACTION_DIAL,
                                    Uri.parse("tel:" + "4000000000")
                                )
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                startActivity(intent)
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }

                        override fun onCancel() {}
                    })
                    dialog.show()
                }
            }
        })
        // mOneLoginCb is a property initializer, so it already exists at construction time, before
        // onCreate reaches this line.
        LinkAccount.getInstance().setTokenResultListener(mOneLoginCb)
    }

    /**
     * Shows the password fragment first, then makes three ranges of the R.string.login_privacy
     * text clickable.
     */
    private fun initView() {
        showFragment(pwdFragment)
        val builder: SpannableStringBuilder = SpannableStringBuilder()
        builder.append(resources.getText(R.string.login_privacy))
        // All three spans follow the same recipe: resolve an HTML page under GlobalPath's html
        // path through AssetHelper, then open BaseAndroidWebViewAct. The URL goes both as the url
        // extra and inside the openViewJson payload, with fullScreen off and the local title bar
        // on. Only the folder, file and title differ between them.
        val clauseClickable: ClickableSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                val assetHelper = AssetHelper.getInstance()
                val globalPath: String = GlobalPath.getInstance().getHtmlPath()
                val path: String? = assetHelper.getAssetPath(
                    globalPath + "page/clause/",
                    "clause.html"
                )
                val webViewIntent: Intent =
                    Intent(this@LoginMainAct, BaseAndroidWebViewAct::class.java)
                webViewIntent.putExtra("url", path)
                webViewIntent.putExtra("newJsType", false)
                val data: EkwH5OpenViewData = EkwH5OpenViewData()
                data.fullScreen = false
                data.title = "易辅来使用条款"
                data.localTitleBar = true
                data.url = path
                webViewIntent.putExtra(
                    "openViewJson",
                    CommonJsonBuilder.toJson(data)
                )
                startActivity(webViewIntent)
            }

            // Colours the link text with R.color.color_3168F1 and removes the default underline.
            override fun updateDrawState(ds: TextPaint) {
                ds.setColor(
                    ResourcesCompat.getColor(
                        resources, R.color.color_3168F1, null
                    )
                )
                ds.setUnderlineText(false)
            }
        }

        // 隐私政策
        val policyClickable: ClickableSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                val assetHelper = AssetHelper.getInstance()
                val globalPath: String = GlobalPath.getInstance().getHtmlPath()
                val path: String? = assetHelper.getAssetPath(
                    globalPath + "page/privacy/",
                    "privacy.html"
                )
                val webViewIntent: Intent =
                    Intent(this@LoginMainAct, BaseAndroidWebViewAct::class.java)
                webViewIntent.putExtra("url", path)
                webViewIntent.putExtra("newJsType", false)
                val data: EkwH5OpenViewData = EkwH5OpenViewData()
                data.fullScreen = false
                data.title = "易辅来隐私政策"
                data.localTitleBar = true
                data.url = path
                webViewIntent.putExtra(
                    "openViewJson",
                    CommonJsonBuilder.toJson(data)
                )
                startActivity(webViewIntent)
            }

            override fun updateDrawState(ds: TextPaint) {
                ds.setColor(
                    ResourcesCompat.getColor(
                        resources, R.color.color_3168F1, null
                    )
                )
                ds.setUnderlineText(false)
            }
        }

        // 儿童隐私政策
        val childrenClickable: ClickableSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                val assetHelper = AssetHelper.getInstance()
                val globalPath: String = GlobalPath.getInstance().getHtmlPath()
                val path: String? = assetHelper.getAssetPath(
                    globalPath + "page/child/",
                    "child.html"
                )
                val webViewIntent: Intent =
                    Intent(this@LoginMainAct, BaseAndroidWebViewAct::class.java)
                webViewIntent.putExtra("url", path)
                webViewIntent.putExtra("newJsType", false)
                val data: EkwH5OpenViewData = EkwH5OpenViewData()
                data.fullScreen = false
                data.title = "儿童隐私政策"
                data.localTitleBar = true
                data.url = path
                webViewIntent.putExtra(
                    "openViewJson",
                    CommonJsonBuilder.toJson(data)
                )
                startActivity(webViewIntent)
            }

            override fun updateDrawState(ds: TextPaint) {
                ds.setColor(
                    ResourcesCompat.getColor(
                        resources, R.color.color_3168F1, null
                    )
                )
                ds.setUnderlineText(false)
            }
        }
        // The offsets are character positions in the string resource: 7–15, 16–24 and 25–33, each
        // end exclusive. If the text is shorter than 33 characters, setSpan throws; if it is
        // reworded, the clickable ranges shift.
        builder.setSpan(
            clauseClickable, 7,
            15, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        builder.setSpan(
            policyClickable, 16,
            24, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        builder.setSpan(
            childrenClickable, 25,
            33, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        val privacyText: TextView = findViewById(R.id.tv_privacy)
        // Without LinkMovementMethod, taps on a ClickableSpan are not delivered to the span's
        // onClick.
        privacyText.movementMethod = LinkMovementMethod.getInstance()
        privacyText.text = builder
    }

    /**
     * Hides the current fragment and either adds fg (first time, tagged with its class name) or
     * shows it (already added).
     */
    private fun showFragment(fg: Fragment) {
        val transaction: FragmentTransaction = mFragmentManager!!.beginTransaction()
        if (!fg.isAdded()) {
            // 首次添加
            transaction.hide(mCurrentFragment)
            transaction.add(R.id.fragment_container, fg, fg.javaClass.name)
        } else {
            transaction.hide(mCurrentFragment)
            transaction.show(fg)
        }
        // The current fragment is recorded even when the activity is finishing and the transaction
        // is never committed.
        mCurrentFragment = fg
        if (!isFinishing()) {
            transaction.commitAllowingStateLoss()
            // Running the pending transaction now makes isAdded true straight away, so a quick
            // second call takes the show branch instead of adding the same fragment again.
            supportFragmentManager.executePendingTransactions()
        }
    }

    /**
     *  start OneLogin
     */
    private fun startOneLogin() {
        // The config is kept in a field so onDestroy can clear its custom views and privacy
        // clickers.
        mAuthUIConfig = AuthUiConfigFactory.create(this@LoginMainAct, this@LoginMainAct)
        LinkAccount.getInstance().setAuthUIConfig(mAuthUIConfig)
        LinkAccount.getInstance().useDefaultAuthActivity(true)
        // The result comes back through mOneLoginCb: onSuccess with code 1, or onFailed.
        LinkAccount.getInstance().getLoginToken(3000)
    }

    /**
     * Closes the one-tap auth page before switching fragments; the label is set the same way as in
     * initEvents, naming the other mode.
     */
    override fun onClick(v: View?) {
        when (v?.getId()) {
            R.id.login_with_phone -> {
                LinkAccount.getInstance().quitAuthActivity()
                val view: TextView = findViewById(R.id.tv_login_student)
                view.setText("学号登录")
                showFragment(codeFragment)
            }

            R.id.login_with_studentID -> {
                LinkAccount.getInstance().quitAuthActivity()
                val view: TextView = findViewById(R.id.tv_login_student)
                view.setText("手机号登录")
                showFragment(pwdFragment)
            }

            else -> {
            }
        }
    }

    /**
     * Releases the one-tap UI config's lists and drops the field before calling super.
     */
    override fun onDestroy() {
        QbSdk.closeFileReader(this)
        PushRegistry.unregister(LoginMainAct::class.java.simpleName)
        if (mAuthUIConfig != null) {
            if (mAuthUIConfig!!.customViewList != null) {
                mAuthUIConfig!!.customViewList.clear()
            }
        }
        if (mAuthUIConfig != null) {
            mAuthUIConfig!!.appPrivacyClickerList = null
        }
        mAuthUIConfig = null
        super.onDestroy()
    }

    /**
     * Each extra missing from the intent, or a null intent, leaves an empty string in its field.
     * needRefresh is null when the intent is null, so the == true check treats it as false.
     */
    protected override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        setIntent(intent)

        val needRefresh = intent?.getBooleanExtra("needRefresh", false)
        mRegion = intent?.getStringExtra("region") ?: ""
        mSchool = intent?.getStringExtra("school") ?: ""
        mSchoolId = intent?.getStringExtra("schoolId") ?: ""
        mAccount = intent?.getStringExtra("account") ?: ""
        mCountyId = intent?.getStringExtra("countyId") ?: ""
        if (needRefresh == true) {
            pwdFragment.resetInput()
        }
    }

    /**
     * Declared as an object, so every activity instance shares one stateless observer that
     * forwards each toast message to CToastUtils.
     */
    object ToastObserver : Observer<String?> {
        override fun onChanged(value: String?) {
            CToastUtils.showCustomerToast(value)
        }
    }

    // get the Token
    private val mOneLoginCb =
        TokenCallback(this)

    /**
     * Holds the activity only through a WeakReference; if the activity has been collected, get
     * returns null and the safe call skips the whole UI-thread block.
     */
    class TokenCallback(loginAct: LoginMainAct) : TokenResultListener {
        private val activityRef: WeakReference<LoginMainAct> = WeakReference(loginAct)

        /**
         * 将运营商类型转换成渠道码
         *
         * @return 渠道码
         */
        private fun operatorToChannel(op: String): String {
            // Maps an operator code to a channel string: "CT" gives "1", "CU" gives "2", and
            // anything else, including an empty string, gives "0".
            return when (op) {
                "CT" -> "1"
                "CU" -> "2"
                else -> "0"
            }
        }

        // Parses result as JSON, plus a second JSON layer inside its originMsg field, and branches
        // on code. Codes 0 and 3 only clear the in-progress flag. Code 1 inspects resultCode. Any
        // other code clears the flag and closes the auth page.
        override fun onFailed(code: Int, result: String) {
            val loginAct: LoginMainAct? = activityRef.get()
            loginAct?.runOnUiThread(object : Runnable {
                override fun run() {
                    try {
                        // A plain-text result or origin message reads as one with no result code.
                        val json: JSONObject = runCatching { JSONObject(result) }.getOrDefault(JSONObject())
                        // optString returns an empty string when a key is missing, so a result
                        // like "timeout" gives resultCode "" and, with code 1, falls through to
                        // the final else branch.
                        val resultCode: String = json.optString("resultCode")
                        val originMsg: String = json.optString("originMsg")
                        var originResultCode: String = ""
                        if (originMsg.isNotEmpty()) {
                            originResultCode = runCatching { JSONObject(originMsg).optString("resultCode") }.getOrDefault("")
                        }
                        CLogger.e(
                            this@TokenCallback.javaClass.simpleName,
                            "一键登录请求失败,code ====> " + code + " , result===> " + result
                        )
                        if (code == 0 || code == 3) {
                            // 手机预取号失败
                            CodeLoginFragment.setLoginInProgress(false)
                        } else if (code == 1) {
                            // Hides the loading view first on every code-1 failure, whichever
                            // resultCode branch follows.
                            LinkAccount.getInstance().closeLoadingView()
                            // 获取token失败
                            if ("10006" == resultCode && "10004" == originResultCode) {
                                // 流量没打开
                                CToastUtils.showCustomerToast("请开启数据流量后再登录~")
                            } else if ("10010" == resultCode || "10012" == resultCode) {
                                // 这两种结果码不做处理
                            } else {
                                // This is the fallback for any code-1 result code not matched
                                // above: clear the flag, suggest SMS-code login, and close the
                                // auth page.
                                CodeLoginFragment.setLoginInProgress(false)
                                CToastUtils.showCustomerToast("登录失败,尝试使用手机验证码登录~")
                                LinkAccount.getInstance().quitAuthActivity()
                            }
                        } else {
                            // 其它
                            CodeLoginFragment.setLoginInProgress(false)
                            LinkAccount.getInstance().quitAuthActivity()
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            })
        }

        // Code 0 means preLogin succeeded and moves on to startOneLogin. Code 1 carries the token
        // for the view model. Any other code does nothing.
        override fun onSuccess(code: Int, token: TokenResult, originResult: String) {
            val loginAct: LoginMainAct? = activityRef.get()
            loginAct?.runOnUiThread(object : Runnable {
                override fun run() {
                    if (code == 0) {
                        // 手机预取号成功
                        CLogger.e(
                            this@TokenCallback.javaClass.simpleName,
                            "手机预取号成功,code ====> " + code + "  , result===> " + originResult
                        )
                        // The reference is read again here, inside the UI-thread runnable, rather
                        // than reusing loginAct.
                        val act = activityRef.get()
                        if (act != null) {
                            act.startOneLogin()
                            CodeLoginFragment.setLoginInProgress(true)
                        }
                    } else if (code == 1) {
                        // 获取 token 成功
                        LinkAccount.getInstance().quitAuthActivity()
                        // The auth page is already closed at this point, before the token is sent
                        // to the view model.
                        val accessToken = token.accessToken
                        // A blank gwAuth, such as " ", is replaced with an empty string.
                        val finalAuthCode =
                            if (token.gwAuth.isNotBlank()) token.gwAuth else ""
                        // For example, operatorType "CU" becomes channel "2".
                        val channel = operatorToChannel(token.operatorType)
                        val act = activityRef.get()
                        if (act != null) {
                            // 给 token 添加 channel 信息
                            val appId = MetaDataUtils.readMetaData(act, "OneLoginAppId") as String? ?: ""
                            // auth_code and channel go to LoginViewModel.login as extra
                            // parameters, along with the OneLoginAppId metadata value (or "" if it
                            // is absent), the access token and type 2.
                            val extra = HashMap<String?, String?>()
                            extra.put("auth_code", finalAuthCode)
                            extra.put("channel", channel)
                            act.mViewModel.login(appId, accessToken, 2, act, extra)
                        }
                        CLogger.e(
                            this@TokenCallback.javaClass.simpleName,
                            "登录结果,code ====> $code  , result===> $originResult"
                        )
                    }
                }
            })
        }
    }

    /**
     * Public, with a 3000 timeout; its result arrives asynchronously at mOneLoginCb, with code 0
     * on success.
     */
    fun preLogin() {
        LinkAccount.getInstance().preLogin(3000)
    }
}
