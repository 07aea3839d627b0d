package com.cydevik.efly

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.cydevik.efly.activity.WelcomeAct
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/**
 * Starts the app in its host (README: "Start the app"): Robolectric launches the launcher screen
 * with MyApp, lets the real screens hand on (welcome, then the splash) and prints each screen with
 * its visible text. Not a test: surefire runs it only when asked for by name.
 */
@RunWith(RobolectricTestRunner::class)
class AppLauncher {

    @Test
    fun start() {
        var activity: Activity = Robolectric.buildActivity(WelcomeAct::class.java).setup().get()
        show(activity)
        repeat(2) {
            // The screen hands on by itself: wait for it (the splash unpacks the pages first).
            val deadline = System.currentTimeMillis() + 10_000
            var next = shadowOf(activity).nextStartedActivity
            while (next == null && ShadowDialog.getLatestDialog()?.isShowing != true && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                Thread.sleep(20)
                next = shadowOf(activity).nextStartedActivity
            }
            ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let {
                println("  dialog: " + texts(it.window!!.decorView).joinToString(" | "))
                return
            }
            next ?: return
            activity = Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<Activity>, next).setup().get()
            show(activity)
        }
    }

    private fun show(activity: Activity) {
        println("screen: " + activity.javaClass.simpleName)
        println("  text: " + texts(activity.window.decorView).joinToString(" | "))
    }

    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
