/*
 * Covers the launch flow: the welcome screen, the splash that unpacks HTML pages into GlobalPath's
 * html folder, the consent dialog, and routing to the login or main screen. The splash does its
 * work on other threads, so tests poll with TestSupport.waitUntil, which keeps idling the main
 * looper until a condition holds. Every splash is built through splash(), which records its
 * controller so closeSplashes can destroy it after each test. The tests share the html folder on
 * disk, so each one that depends on its state deletes or prepares it first.
 */
package com.cydevik.efly

import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import com.cydevik.efly.activity.FlushActivity
import com.cydevik.efly.activity.LoginMainAct
import com.cydevik.efly.activity.WelcomeAct
import com.cydevik.efly.utils.GlobalPath
import com.cydevik.efly.utils.SpUtils
import com.cydevik.efly.widget.PrivacyDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class StartupTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Deleting, replacing or filling this folder selects the first-run, failed-unpack or later-run
     * branch.
     */
    private val htmlDir = File(GlobalPath.getInstance().htmlPath)

    private val splashes = ArrayList<ActivityController<FlushActivity>>()

    /** A splash left open would still observe the shared unpack result in the next test. */
    @After
    fun closeSplashes() = splashes.forEach { it.destroy() }

    /**
     * The controller is added to splashes before setup(), so it is destroyed at teardown.
     */
    private fun splash(): FlushActivity = Robolectric.buildActivity(FlushActivity::class.java).also { splashes.add(it) }.setup().get()

    /**
     * Null when no dialog has been shown or when the latest dialog is of another type.
     */
    private fun privacyDialog(): PrivacyDialog? = ShadowDialog.getLatestDialog() as? PrivacyDialog

    @Test
    fun welcomeOpensTheSplashAfterThreeSeconds() {
        val welcome = Robolectric.buildActivity(WelcomeAct::class.java).setup().get()
        // Moves the clock three seconds so the welcome screen's delayed start runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals(FlushActivity::class.java.name, shadowOf(welcome).nextStartedActivity.component!!.className)
        assertTrue(welcome.isFinishing)
    }

    @Test
    fun firstRunUnpacksThePagesThenAgreeingOpensLogin() {
        // Removing the folder forces the first-run unpack.
        htmlDir.deleteRecursively()
        val splash = splash()
        // The checks below rely on the dialog showing only after unpacking has finished.
        TestSupport.waitUntil { privacyDialog()?.isShowing == true }
        assertTrue(File(htmlDir, "page/privacy/privacy.html").exists())
        assertTrue(SpUtils.getResourceSp(app).getBoolean("htmlCanUse", false))
        privacyDialog()!!.findViewById<TextView>(R.id.tv_agree).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(SpUtils.getPrivacyStatus(app))
        // No uid is stored in this test, so agreeing leads to login rather than the main screen.
        assertEquals(LoginMainAct::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
    }

    @Test
    fun decliningConsentStaysOnTheSplash() {
        val splash = splash()
        TestSupport.waitUntil { privacyDialog()?.isShowing == true }
        // Declining stores nothing, starts nothing and leaves the splash open.
        privacyDialog()!!.findViewById<TextView>(R.id.tv_disagree).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(SpUtils.getPrivacyStatus(app))
        assertNull(shadowOf(splash).nextStartedActivity)
        assertFalse(splash.isFinishing)
    }

    @Test
    fun failedUnpackShowsRetryAndRetryRunsTheCheckAgain() {
        // A file where the HTML folder should be makes the unzip fail.
        htmlDir.deleteRecursively()
        // A regular file now takes the folder's path.
        htmlDir.writeText("not a folder")
        val splash = splash()
        val retry = splash.findViewById<TextView>(R.id.try_again)
        TestSupport.waitUntil { retry.visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, splash.findViewById<TextView>(R.id.splash_try_tv).visibility)
        // The default is true, so the test passes only when false was actually stored.
        assertFalse(SpUtils.getResourceSp(app).getBoolean("htmlCanUse", true))

        // A press that a parent takes over (cancel) restores the button; the next press shrinks it again.
        val touch = { action: Int -> retry.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0f, 0f, 0)) }
        // Each event is built with down time 0, event time 0, x and y 0 and no meta state.
        touch(MotionEvent.ACTION_DOWN)
        // The shrink animation started by the down press, kept so its identity can be compared.
        val shrink = retry.animation
        touch(MotionEvent.ACTION_CANCEL)
        // The cancel replaces it with a different animation object.
        assertNotSame(shrink, retry.animation)
        touch(MotionEvent.ACTION_DOWN)
        // A new press reuses the same shrink animation instance instead of creating another one.
        assertSame(shrink, retry.animation)
        touch(MotionEvent.ACTION_CANCEL)

        // Removing the blocking file lets the retried unzip create the folder.
        htmlDir.delete()
        retry.performClick()
        TestSupport.waitUntil { privacyDialog()?.isShowing == true }
        // The retry ran the full unpack again, so the pages now exist.
        assertTrue(File(htmlDir, "index.html").exists())
    }

    @Test
    fun laterRunWithAStoredUserSkipsConsentAndOpensTheMainScreen() {
        // Seeds later-run state: consent given, a stored uid, htmlCanUse set and an index page on
        // disk.
        SpUtils.setPrivacyStatus(app, true)
        SpUtils.getUserInfoSp(app).edit().putString("uid", "u1001").commit()
        SpUtils.getResourceSp(app).edit().putBoolean("htmlCanUse", true).commit()
        htmlDir.mkdirs()
        File(htmlDir, "index.html").writeText("<html></html>")
        val splash = splash()
        shadowOf(Looper.getMainLooper()).idle()
        // The start is read from the application's shadow, not the splash's, so it is expected to
        // go through the application context.
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertTrue(splash.isFinishing)
        // Consent is already stored, so no privacy dialog is shown.
        assertNull(privacyDialog())
    }
}
