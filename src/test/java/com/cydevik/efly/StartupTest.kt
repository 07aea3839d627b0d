package com.cydevik.efly

import android.content.Intent
import android.os.Looper
import android.widget.TextView
import com.cydevik.efly.activity.FlushActivity
import com.cydevik.efly.activity.LoginMainAct
import com.cydevik.efly.utils.GlobalPath
import com.cydevik.efly.utils.SpUtils
import com.cydevik.efly.widget.PrivacyDialog
import org.robolectric.shadows.ShadowDialog
import java.io.File
import com.cydevik.efly.activity.WelcomeAct
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class StartupTest {

    @Test
    fun welcomeOpensTheSplashAfterThreeSeconds() {
        val welcome = Robolectric.buildActivity(WelcomeAct::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        val next: Intent = shadowOf(welcome).nextStartedActivity
        assertEquals(FlushActivity::class.java.name, next.component!!.className)
        assertTrue(welcome.isFinishing)
    }

    @Test
    fun splashUnpacksThePagesThenAsksForConsentThenOpensLogin() {
        val splash = Robolectric.buildActivity(FlushActivity::class.java).setup().get()
        TestSupport.waitUntil { ShadowDialog.getLatestDialog() is PrivacyDialog }
        assertTrue(File(GlobalPath.getInstance().htmlPath, "page/privacy/privacy.html").exists())
        val dialog = ShadowDialog.getLatestDialog() as PrivacyDialog
        dialog.findViewById<TextView>(R.id.tv_agree).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(SpUtils.getPrivacyStatus(splash))
        assertEquals(LoginMainAct::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
    }
}
