/*
 * Drives the consent screen and the policy pages under Robolectric, clicking views and then
 * reading back toasts, started intents and stored preferences. The first test checks that agreeing
 * without the box ticked only shows a toast. It then checks that ticking and agreeing records the
 * MobSDK grant, stores the privacy flag and starts the splash. The second follows the policy link
 * into the policy page and moves the main looper clock past the web loading time-out. The third
 * posts the privacy jump bridge message once for each of four page names and checks the web screen
 * each one starts.
 */
package com.cydevik.efly

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import com.cydevik.efly.activity.FlushActivity
import com.cydevik.efly.activity.PrivacyAct
import com.cydevik.efly.activity.PrivacyShowAct
import com.cydevik.efly.utils.GlobalPath
import com.cydevik.efly.utils.SpUtils
import com.mob.MobSDK
import com.syvinix.dataparser.json.CommonJsonBuilder
import com.syvinix.webplugins.EkwWebBaseAct
import com.syvinix.webplugins.data.EkwH5OpenViewData
import com.syvinix.webplugins.jsbridge.EkwJsBridge
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PrivacyTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun consentNeedsTheTickThenIsReportedStoredAndOpensTheSplash() {
        // setup() takes the activity through create, start and resume, so its views are attached
        // and click listeners fire.
        val act = Robolectric.buildActivity(PrivacyAct::class.java).setup().get()
        act.findViewById<Button>(R.id.btn_agree).performClick()
        // The toast is read through its view cast to TextView, so this check needs the toast to
        // carry such a view.
        assertEquals("请在阅读并同意隐私政策后使用", (ShadowToast.getLatestToast().view as TextView).text)
        // Without the tick no screen is started and the stored status stays false.
        assertNull(shadowOf(act).nextStartedActivity)
        assertFalse(SpUtils.getPrivacyStatus(app))

        // A click toggles the box, so a second click here would leave it unticked again.
        act.findViewById<CheckBox>(R.id.cb_agree).performClick()
        act.findViewById<Button>(R.id.btn_agree).performClick()
        // Runs whatever the agree handler posted to the main thread before the assertions read its
        // effects.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(true, MobSDK.getPolicyGrantResult())
        assertTrue(SpUtils.getPrivacyStatus(app))
        // nextStartedActivity takes the intent off the shadow's queue, so each start can be read
        // only once.
        assertEquals(FlushActivity::class.java.name, shadowOf(act).nextStartedActivity.component!!.className)
    }

    @Test
    fun policyTextOpensThePrivacyPageWithItsTitleAndRetryAfterTheTimeOut() {
        val act = Robolectric.buildActivity(PrivacyAct::class.java).setup().get()
        act.findViewById<TextView>(R.id.tv_privacy_policy).performClick()
        // This intent is reused below, so the policy page is built with the same extras the link
        // supplied.
        val intent = shadowOf(act).nextStartedActivity
        assertEquals(PrivacyShowAct::class.java.name, intent.component!!.className)

        val page = Robolectric.buildActivity(PrivacyShowAct::class.java, intent).setup().get()
        assertEquals("易辅来隐私政策", page.findViewById<TextView>(R.id.titleTvTitle).text)
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.titleIvLeft).visibility)
        // The retry view starts hidden and appears only when loading times out.
        assertEquals(View.GONE, page.findViewById<View>(R.id.againLoadingView).visibility)
        // LOADING_TIME_OUT is an int number of milliseconds, turned into a Duration for idleFor.
        val timeOut = Duration.ofMillis(EkwWebBaseAct.LOADING_TIME_OUT.toLong())
        // The main looper clock is moved ahead by exactly the time-out, so the delayed time-out
        // task runs.
        shadowOf(Looper.getMainLooper()).idleFor(timeOut)
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.againLoadingView).visibility)
        assertEquals("网络信号不好", ShadowToast.getTextOfLatestToast())
        // The empty page loaded in its place arms no new time-out, open or closed.
        shadowOf(Looper.getMainLooper()).idleFor(timeOut.multipliedBy(2))
        // After finishing, the clock moves another two time-outs, so any time-out still armed
        // would add a toast to the count below.
        page.finish()
        shadowOf(Looper.getMainLooper()).idleFor(timeOut.multipliedBy(2))
        assertEquals(1, ShadowToast.shownToastCount())
    }

    @Test
    fun thePagesPrivacyJumpOpensEachPolicyPageInANewScreenWithItsTitle() {
        val act = Robolectric.buildActivity(BaseAndroidWebViewAct::class.java).setup().get()
        // Bridge page name maps to its HTML path under htmlPath and its expected title. mapOf
        // keeps insertion order, so "privacy" comes last and is the intent kept in last.
        val pages = mapOf(
            "privacySdk" to ("page/privacySdk/privacySdk.html" to "第三方信息共享清单"),
            "privacyInfo" to ("page/privacyInfo/privacyInfo.html" to "个人信息收集清单"),
            "children" to ("page/child/child.html" to "儿童隐私政策"),
            "privacy" to ("page/privacy/privacy.html" to "易辅来隐私政策"))
        var last: Intent? = null
        for ((name, expected) in pages) {
            // The message name is used exactly as spelled, with a JSON payload naming the page.
            EkwJsBridge(act).postMessage("privaryJump", "{\"page\":\"$name\"}")
            shadowOf(Looper.getMainLooper()).idle()
            last = shadowOf(act).nextStartedActivity
            assertEquals(BaseAndroidWebViewAct::class.java.name, last.component!!.className)
            // The started screen carries its URL and title as JSON in the openViewJson extra.
            val data = CommonJsonBuilder.toObject(last.getStringExtra("openViewJson"), EkwH5OpenViewData::class.java)
            assertEquals("file://" + GlobalPath.getInstance().htmlPath + expected.first, data.url)
            assertEquals(expected.second, data.title)
        }
        // Opens the screen from the last intent, the privacy page, to check that its title and
        // title bar show.
        val page = Robolectric.buildActivity(BaseAndroidWebViewAct::class.java, last).setup().get()
        assertEquals("易辅来隐私政策", page.findViewById<TextView>(R.id.titleTvTitle).text)
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.titleBg).visibility)
    }
}
