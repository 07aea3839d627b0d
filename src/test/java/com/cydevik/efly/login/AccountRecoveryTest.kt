/*
 * Tests account recovery: navigation from login, finding an account by region, school and student
 * name, and resetting a password with a texted code. Requests go to TestSupport.server, an
 * EflyServer started lazily on port 18080. Region and school pickers are AlertDialogs holding
 * NumberPickers that pick() sets and confirms. Replies arrive from other threads, so dialogs,
 * toasts and starts are awaited with TestSupport.waitUntil. The query test hands the started
 * intent to an open login screen through newIntent and logs in with the filled-in account.
 */
package com.cydevik.efly.login

import android.app.AlertDialog
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.NumberPicker
import android.widget.TextView
import com.cydevik.efly.MainActivity
import com.cydevik.efly.R
import com.cydevik.efly.TestSupport
import com.cydevik.efly.activity.LoginMainAct
import com.cydevik.efly.activity.login.ForgetPwdAct
import com.cydevik.efly.activity.login.QueryAccountAct
import com.cydevik.efly.activity.login.ResetPwdAct
import com.cydevik.efly.utils.SpUtils
import com.cydevik.efly.widget.AccountListDialog
import com.cydevik.efly.widget.ComposeEditTextView
import com.cydevik.efly.widget.PermissionDialog
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class AccountRecoveryTest {
    /**
     * Reading the lazy server here starts it on first use, before any screen sends a request.
     */
    private val server = TestSupport.server

    /** Taps view, waits for a new picker, turns its wheels to values and confirms. */
    private fun pick(view: View, vararg values: Int) {
        // Kept so the wait can tell a newly shown picker from the previous one by identity.
        val before = ShadowAlertDialog.getLatestAlertDialog()
        view.performClick()
        TestSupport.waitUntil { ShadowAlertDialog.getLatestAlertDialog().let { it !== before && it.isShowing } }
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // Pickers are collected depth-first in layout order and zipped with values, so extra
        // pickers or values are ignored. For example, pick(region, 3) sets only the first wheel.
        pickers(dialog.window!!.decorView).zip(values.toList()).forEach { (p, v) -> p.value = v }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Runs the confirm handler's posted work so the chosen text is shown before returning.
        ShadowLooper.idleMainLooper()
    }

    /**
     * Walks the view tree recursively; views that are neither pickers nor groups contribute
     * nothing.
     */
    private fun pickers(v: View): List<NumberPicker> = when (v) {
        is NumberPicker -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { pickers(v.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Waits for a showing PermissionDialog, which these screens use for their messages, and
     * returns it.
     */
    private fun waitForDialog(): PermissionDialog {
        TestSupport.waitUntil { ShadowDialog.getLatestDialog().let { it is PermissionDialog && it.isShowing } }
        return ShadowDialog.getLatestDialog() as PermissionDialog
    }

    @Test
    fun loginLinksToForgetPwdWhichOpensQueryAccountAndResetPwd() {
        val login = Robolectric.buildActivity(LoginMainAct::class.java).setup().get()
        login.findViewById<TextView>(R.id.tv_forget_pwd).performClick()
        assertEquals(ForgetPwdAct::class.java.name, login.waitStarted().screen())
        // Built on its own rather than from the login intent; its two links are then checked one
        // after the other.
        val forget = Robolectric.buildActivity(ForgetPwdAct::class.java).setup().get()
        forget.findViewById<TextView>(R.id.tvQueryAccount).performClick()
        assertEquals(QueryAccountAct::class.java.name, forget.waitStarted().screen())
        forget.findViewById<TextView>(R.id.tvResetPwd).performClick()
        assertEquals(ResetPwdAct::class.java.name, forget.waitStarted().screen())
    }

    @Test
    fun queryAccountFillsTheLoginForm() {
        val act = Robolectric.buildActivity(QueryAccountAct::class.java).setup().get()
        val query = act.findViewById<Button>(R.id.btn_query)
        query.performClick()
        // Validation checks the region first, then the school, then the name.
        assertEquals("请选择所在地区", toast())
        // 0, 0, 0 selects the first entry on each of the three wheels.
        pick(act.findViewById(R.id.tv_input_region), 0, 0, 0)
        assertEquals("北京市-北京市-东城区", act.findViewById<TextView>(R.id.tv_input_region).text)
        query.performClick()
        assertEquals("请选择学校", toast())
        pick(act.findViewById(R.id.tv_input_school), 0)
        // Another region drops the school chosen for the old one.
        pick(act.findViewById(R.id.tv_input_region), 1, 0, 0)
        // After the region changed, the school is required again.
        query.performClick()
        assertEquals("请选择学校", toast())
        pick(act.findViewById(R.id.tv_input_region), 0, 0, 0)
        pick(act.findViewById(R.id.tv_input_school), 0)
        query.performClick()
        assertEquals("请输入真实姓名", toast())
        act.findViewById<ComposeEditTextView>(R.id.ctv_input_stuName).type("张小明")
        query.performClick()
        TestSupport.waitUntil { ShadowDialog.getLatestDialog() is AccountListDialog }
        val rows = ShadowDialog.getLatestDialog().findViewById<LinearLayout>(R.id.ll_accounts)
        // Exactly one account matches this region, school and name.
        assertEquals(1, rows.childCount)
        rows.getChildAt(0).performClick()

        // The login screen is already set up, and the started intent is delivered to it through
        // newIntent rather than used to build it.
        val controller = Robolectric.buildActivity(LoginMainAct::class.java).setup()
        controller.newIntent(act.waitStarted())
        val login = controller.get()
        assertEquals("北京市-北京市-东城区", login.findViewById<TextView>(R.id.tv_region).text)
        assertEquals("实验小学", login.findViewById<TextView>(R.id.tv_school).text)
        assertEquals("20230101", login.findViewById<ComposeEditTextView>(R.id.ctv_account).text.toString())
        login.findViewById<ComposeEditTextView>(R.id.ctv_pwd).type("123456")
        login.findViewById<Button>(R.id.btn_login).performClick()
        assertEquals(MainActivity::class.java.name, login.waitStarted().screen())
        // Logging in stores the school and county IDs of the chosen account.
        assertEquals("s1", SpUtils.getSchoolID(login))
        assertEquals("110101", SpUtils.getCountyID(login))
    }

    @Test
    fun noSchoolAndNoAccountEachGiveTheirDialog() {
        val act = Robolectric.buildActivity(QueryAccountAct::class.java).setup().get()
        val region = act.findViewById<TextView>(R.id.tv_input_region)
        // Hebei comes after a province with no cities.
        pick(region, 3)
        // Only two parts appear here, against three for the first region.
        assertEquals("河北省-雄安新区", region.text)
        act.findViewById<TextView>(R.id.tv_input_school).performClick()
        waitForDialog().findViewById<TextView>(R.id.tv_cancel).performClick()
        // Cancelling the dialog returns the region to its select prompt.
        assertEquals(act.getString(R.string.select_region), region.text)

        pick(region, 0, 0, 0)
        // The second school entry, index 1.
        pick(act.findViewById(R.id.tv_input_school), 1)
        assertEquals("第一中学", act.findViewById<TextView>(R.id.tv_input_school).text)
        act.findViewById<ComposeEditTextView>(R.id.ctv_input_stuName).type("李小红")
        act.findViewById<Button>(R.id.btn_query).performClick()
        val dialog = waitForDialog()
        // With no matching account the dialog shows the no-account text instead of the account
        // list.
        assertEquals(act.getString(R.string.query_no_account), dialog.findViewById<TextView>(R.id.tv_content).text)
    }

    @Test
    fun resetPasswordWithTheTextedCode() {
        val act = Robolectric.buildActivity(ResetPwdAct::class.java).setup().get()
        act.findViewById<ComposeEditTextView>(R.id.ctv_reset_account).type("13800000002")
        val code = act.findViewById<ComposeEditTextView>(R.id.ctv_reset_code)
        val send = code.findViewById<TextView>(R.id.tv_send_code)
        send.performClick()
        // The countdown text appears only after the send request succeeds.
        TestSupport.waitUntil { send.text.endsWith("s后重发") }
        act.findViewById<ComposeEditTextView>(R.id.ctv_reset_pwd).type("abc123")
        code.type("000000")
        act.findViewById<Button>(R.id.reset_btn).performClick()
        // A wrong code is rejected with a toast.
        TestSupport.waitUntil { toast() == "验证码错误" }
        // Takes the code the server recorded as texted to this number.
        code.type(server.codeSentTo("13800000002"))
        act.findViewById<Button>(R.id.reset_btn).performClick()
        // Confirming the success dialog opens login.
        waitForDialog().findViewById<TextView>(R.id.tv_confirm).performClick()
        assertEquals(LoginMainAct::class.java.name, act.waitStarted().screen())
    }
}
