/*
 * Robolectric tests drive the login screen as a user would and check where each path leads:
 * student-number and password, phone and texted code, the operator one-click callback, the policy
 * links, an expired session answered to a web screen, and tapped pushes. The top-level helpers
 * type into input rows, poll with TestSupport.waitUntil until the activity has started another
 * screen, and read the latest toast. Assertions check both the next screen and the stored user
 * state in UserInfoManager and SpUtils. Each read of Robolectric's nextStartedActivity removes
 * that intent from the shadow's queue, so every started screen can be taken only once.
 */
package com.cydevik.efly.login

import android.app.Activity
import android.content.Intent
import android.text.Spanned
import android.text.style.ClickableSpan
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import cc.lkme.linkaccount.LinkAccount
import cc.lkme.linkaccount.callback.TokenResult
import com.syvinix.webplugins.jsbridge.EkwJsBridge
import com.cydevik.efly.BaseAndroidWebViewAct
import com.cydevik.efly.CommonWebViewAct
import com.cydevik.efly.MainActivity
import com.cydevik.efly.R
import com.cydevik.efly.TestSupport
import com.cydevik.efly.activity.LoginMainAct
import com.cydevik.efly.entity.UserBean
import com.cydevik.efly.push.PushRegistry
import com.cydevik.efly.session.UserInfoManager
import com.cydevik.efly.utils.SpUtils
import com.cydevik.efly.widget.ComposeEditTextView
import com.cydevik.efly.widget.PermissionDialog
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/** Typing into an input row, as the user does. */
fun ComposeEditTextView.type(s: String) = findViewById<EditText>(R.id.et_input).setText(s)

/** The class of the next screen the activity starts, once it has started one. */
fun Activity.waitStarted(): Intent {
    var next: Intent? = null
    // nextStartedActivity is null until the activity starts something, so the lambda keeps
    // polling; the first non-null intent is kept and returned, which is why the !! cannot fail
    // after waitUntil returns.
    TestSupport.waitUntil { next = shadowOf(this).nextStartedActivity; next != null }
    return next!!
}

/**
 * Explicit intents name a class; an implicit one such as the dial intent has no component, so its
 * action is used instead, and an intent with neither throws here.
 */
fun Intent.screen(): String = component?.className ?: action!!

/**
 * Null when no toast has been shown since the shadow was last reset.
 */
fun toast(): String? = ShadowToast.getTextOfLatestToast()

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    private val server = TestSupport.server

    // setup() takes a fresh instance through create, start and resume, so each call gives a new
    // screen built from whatever has been stored so far.
    private fun open(): LoginMainAct = Robolectric.buildActivity(LoginMainAct::class.java).setup().get()

    // Sets both rows before the click, so the login button always sees the two values together.
    private fun LoginMainAct.passwordLogin(account: String, pwd: String) {
        findViewById<ComposeEditTextView>(R.id.ctv_account).type(account)
        findViewById<ComposeEditTextView>(R.id.ctv_pwd).type(pwd)
        findViewById<Button>(R.id.btn_login).performClick()
    }

    @Test
    fun studentNumberLoginStoresTheUserOpensMainAndIsPrefilledNextTime() {
        val act = open()
        act.passwordLogin("20230101", "123456")
        assertEquals(MainActivity::class.java.name, act.waitStarted().screen())
        // The login screen finishes itself once it has opened the main screen.
        assertTrue(act.isFinishing)
        assertEquals("u1001", SpUtils.getUserInfoSp(act).getString("uid", ""))
        assertEquals("张小明", UserInfoManager.getInstance().getUserData().student_info.student_name)
        // A second, fresh screen shows the student number kept by the first login, which is what
        // makes it prefilled next time.
        assertEquals("20230101", open().findViewById<ComposeEditTextView>(R.id.ctv_account).text.toString())
    }

    @Test
    fun wrongPasswordShowsTheContactDialogWhoseConfirmDials() {
        val act = open()
        act.passwordLogin("20230101", "000000")
        // The failed login answers asynchronously, so the test waits for the dialog instead of
        // checking it at once.
        TestSupport.waitUntil { ShadowDialog.getLatestDialog() is PermissionDialog }
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tv_confirm).performClick()
        // Confirming the dialog starts an implicit dial intent, so the action is compared rather
        // than screen().
        assertEquals(Intent.ACTION_DIAL, act.waitStarted().action)
        // No user was stored, so the uid stays empty.
        assertEquals("", UserInfoManager.getInstance().uid)
    }

    @Test
    fun phoneLoginWithATextedCode() {
        val act = open()
        val label = act.findViewById<TextView>(R.id.tv_login_student)
        // The label names the form it switches to, so after the click it offers the student-number
        // form again.
        label.performClick()
        assertEquals("学号登录", label.text)
        act.findViewById<ComposeEditTextView>(R.id.ctv_phone).type("138 0000 0001")
        val send = act.findViewById<ComposeEditTextView>(R.id.ctv_code).findViewById<TextView>(R.id.tv_send_code)
        send.performClick()
        // The send button turns into a countdown whose text ends with the resend suffix; while it
        // runs, the button stays disabled.
        TestSupport.waitUntil { send.text.endsWith("s后重发") }
        assertTrue(!send.isEnabled)
        // The phone was typed as "138 0000 0001", yet the code is looked up for "13800000001", so
        // the app drops the spaces before it asks for the code.
        act.findViewById<ComposeEditTextView>(R.id.ctv_code).type(server.codeSentTo("13800000001"))
        act.findViewById<Button>(R.id.btn_code_login).performClick()
        assertEquals(MainActivity::class.java.name, act.waitStarted().screen())
        assertEquals("u1001", UserInfoManager.getInstance().uid)
    }

    @Test
    fun phoneLoginRefusesAMalformedPhoneAndABadCode() {
        val act = open()
        act.findViewById<TextView>(R.id.tv_login_student).performClick()
        val send = act.findViewById<ComposeEditTextView>(R.id.ctv_code).findViewById<TextView>(R.id.tv_send_code)
        // Seven digits are refused locally: a toast, and the send button stays enabled because no
        // countdown starts.
        act.findViewById<ComposeEditTextView>(R.id.ctv_phone).type("1380000")
        send.performClick()
        assertEquals("请输入正确的手机号", toast())
        assertTrue(send.isEnabled)
        act.findViewById<ComposeEditTextView>(R.id.ctv_phone).type("13800000003")
        act.findViewById<ComposeEditTextView>(R.id.ctv_code).type("000000")
        act.findViewById<Button>(R.id.btn_code_login).performClick()
        // A wrong code both shows the dialog and toasts the error, so the test waits for the
        // dialog before reading the toast.
        TestSupport.waitUntil { ShadowDialog.getLatestDialog() is PermissionDialog }
        assertEquals("验证码错误", toast())
    }

    @Test
    fun oneClickLoginPageSwitchesFormsAndItsTokenLogsIn() {
        val act = open()
        // The SDK stub only ever answers with failures, so success is driven by calling the
        // screen's callback directly.
        val callback = LoginMainAct.TokenCallback(act)
        val label = act.findViewById<TextView>(R.id.tv_login_student)
        // Code 0 is the number pre-fetch's answer; after it the page's custom views are in the
        // SDK's auth UI config, ready to click.
        callback.onSuccess(0, TokenResult(), "")
        val views = LinkAccount.getInstance().authUIConfig.customViewList
        views.first { it.id == R.id.login_with_phone }.performClick()
        assertEquals("学号登录", label.text)
        views.first { it.id == R.id.login_with_studentID }.performClick()
        assertEquals("手机号登录", label.text)
        // Code 1 carries the operator token; this one logs in as the same user as the password
        // login.
        callback.onSuccess(1, TokenResult().apply { accessToken = "op-13800000001"; operatorType = "CU" }, "")
        assertEquals(MainActivity::class.java.name, act.waitStarted().screen())
        assertEquals("u1001", UserInfoManager.getInstance().uid)
    }

    @Test
    fun oneClickFailureCodes() {
        val act = open()
        // Runs tasks already posted to the main looper during setup, so their toasts come before
        // the ones this test triggers.
        ShadowLooper.idleMainLooper()
        val callback = LoginMainAct.TokenCallback(act)
        // An outer code 10006 whose originMsg carries 10004 gives the toast asking the user to
        // turn on mobile data.
        callback.onFailed(1, """{"resultCode":"10006","originMsg":"{\"resultCode\":\"10004\"}"}""")
        assertEquals("请开启数据流量后再登录~", toast())
        // Clears the toasts so the next line can show that 10010 produces none at all.
        ShadowToast.reset()
        callback.onFailed(1, """{"resultCode":"10010"}""")
        assertEquals(0, ShadowToast.shownToastCount())
        callback.onFailed(1, """{"resultCode":"10009"}""")
        // 10009 falls back to suggesting the texted-code login.
        assertEquals("登录失败,尝试使用手机验证码登录~", toast())
        // While the one-click page is up the code login waits; each failure (0, 3, other) ends that.
        act.findViewById<TextView>(R.id.tv_login_student).performClick()
        val codeLogin = act.findViewById<Button>(R.id.btn_code_login)
        for (code in listOf(0, 3, 2)) {
            // Puts the one-click page up again before each round, so the code login is blocked
            // anew.
            callback.onSuccess(0, TokenResult(), "")
            codeLogin.performClick()
            assertEquals("正在一键登录，请稍候", toast())
            callback.onFailed(code, "{}")
            codeLogin.performClick()
            // Once the failure has cleared the wait, the normal check runs, and with both fields
            // empty it asks for the phone and the code.
            assertEquals("请输入手机号和验证码", toast())
        }
    }

    @Test
    fun policyLinksOpenTheLocalPages() {
        val act = open()
        val view = act.findViewById<TextView>(R.id.tv_privacy)
        val text = view.text as Spanned
        // getSpans does not promise text order, so the spans are sorted by start offset to match
        // the three titles in reading order.
        val links = text.getSpans(0, text.length, ClickableSpan::class.java).sortedBy { text.getSpanStart(it) }
        assertEquals(listOf("《用户使用条款》", "《用户隐私政策》", "《儿童隐私政策》"),
            links.map { text.subSequence(text.getSpanStart(it), text.getSpanEnd(it)).toString() })
        val pages = links.map { link ->
            link.onClick(view)
            // Each click starts the local web screen; the page is the url extra's last path
            // segment.
            shadowOf(act).nextStartedActivity.also { assertEquals(BaseAndroidWebViewAct::class.java.name, it.screen()) }
                .getStringExtra("url")!!.substringAfterLast('/')
        }
        assertEquals(listOf("clause.html", "privacy.html", "child.html"), pages)
    }

    @Test
    fun anExpiredLoginAnsweredToAWebScreenLogsOut() {
        UserInfoManager.getInstance().saveUser(UserBean(uid = "u1001", token = "t"))
        val act = Robolectric.buildActivity(CommonWebViewAct::class.java).setup().get()
        // The server base comes from the manifest's EflyServer meta-data, and the info path is
        // appended to it.
        val url = com.cydevik.efly.metadata.MetaDataUtils.readMetaData(act, "EflyServer") as String + "api/user/info"
        // The bridge's netProxy call sends a token the server never issued, so the answer says the
        // login expired and the app logs out.
        EkwJsBridge(act).postMessage("netProxy", JSONObject().put("url", url)
            .put("params", JSONObject().put("token", "not-issued")).put("callback", "onInfo").toString())
        assertEquals(LoginMainAct::class.java.name, act.waitStarted().screen())
        assertEquals("", UserInfoManager.getInstance().uid)
        assertTrue(act.isFinishing)
    }

    @Test
    fun aTappedPushIsStoredAndRestartsLoginUntilTheScreenCloses() {
        val controller = Robolectric.buildActivity(LoginMainAct::class.java).setup()
        val act = controller.get()
        // A push that only arrived, without a tap, stores nothing and starts nothing.
        PushRegistry.dispatch("{\"page\":\"arrived\"}", false)
        assertEquals("", SpUtils.getPushDataMsg(false))
        assertNull(shadowOf(act).nextStartedActivity)

        PushRegistry.dispatch("{\"page\":\"tapped\"}", true)
        // The restart is posted to the main looper, so it is idled before the check.
        ShadowLooper.idleMainLooper()
        assertEquals("{\"page\":\"tapped\"}", SpUtils.getPushDataMsg(true))
        // A tapped push is kept and relaunches the login screen.
        assertEquals(LoginMainAct::class.java.name, shadowOf(act).nextStartedActivity.screen())

        // Once the screen is destroyed, a later tapped push is neither stored nor starts a screen.
        controller.destroy()
        PushRegistry.dispatch("{\"page\":\"late\"}", true)
        ShadowLooper.idleMainLooper()
        assertEquals("", SpUtils.getPushDataMsg(false))
        assertNull(shadowOf(act).nextStartedActivity)
    }
}
