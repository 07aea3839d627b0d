/*
 * Robolectric tests cover the update flow: opening the main web screen checks the version against
 * the test server and may show the update dialog, confirming starts DownService with the package
 * url, and DownService downloads, verifies and reports through a toast or notification. openMain
 * sets the reported app version, waits until HttpProxy's OkHttp client has no running calls, then
 * idles the main looper so the callbacks that HttpProxy posts there run before the dialog is
 * looked up. Started services are read from the application's shadow, skipping the ones that are
 * not DownService.
 */
package com.cydevik.efly.update

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.cydevik.efly.CommonWebViewAct
import com.cydevik.efly.MyApp
import com.cydevik.efly.R
import com.cydevik.efly.TestSupport
import com.cydevik.efly.utils.GlobalPath
import com.cydevik.efly.widget.UpdateVersionDialog
import com.syvinix.http.common.HttpProxy
import okhttp3.OkHttpClient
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.io.File

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The package lives on the local test server, and DownService is expected to receive exactly
     * this url.
     */
    private val packageUrl = "http://localhost:18080/package/efly.apk"

    /** Opens the main screen as the given app version (the manifest's 1.0 when null); its update dialog, if any. */
    private fun openMain(version: String? = null): UpdateVersionDialog? {
        TestSupport.server
        // Overrides the app_version request parameter, so the server compares against this value;
        // null leaves the manifest's 1.0.
        version?.let { MyApp.getInstance().httpParams["app_version"] = it }
        Robolectric.buildActivity(CommonWebViewAct::class.java).setup()
        // The client field is private, so it is read by reflection; the running-calls count
        // reaches zero only once the version request has finished.
        val client = ReflectionHelpers.getField<OkHttpClient>(HttpProxy.getInstance(), "client")
        TestSupport.waitUntil { client.dispatcher().runningCallsCount() == 0 }
        shadowOf(Looper.getMainLooper()).idle()
        // Shown dialogs pile up across openMain calls within one test, so only the last one that
        // is still showing counts; with no update, the result is null.
        return ShadowDialog.getShownDialogs().filterIsInstance<UpdateVersionDialog>().lastOrNull { it.isShowing }
    }

    /** The main screen also binds its audio service: skip that. */
    private fun startedDownService(): Intent? = generateSequence { shadowOf(app).nextStartedService }
        .firstOrNull { it.component!!.className == DownService::class.java.name }

    private fun startService(intent: Intent) =
        Robolectric.buildService(DownService::class.java, intent).create().startCommand(0, 1).get()

    private fun notification(): Notification =
        shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).getNotification(100)

    @Test
    fun mainScreenOffersTheNewVersionAndConfirmDownloadsIt() {
        // The default 1.0 is below the server's 1.1.0, so the dialog shows.
        val dialog = openMain()!!
        assertEquals("V1.1.0", dialog.findViewById<TextView>(R.id.tv_version).text)
        val items = dialog.findViewById<LinearLayout>(R.id.ll_update_content)
        assertEquals(listOf("新增拍拍练", "修复已知问题"),
            (0 until items.childCount).map { (items.getChildAt(it) as TextView).text.toString() })
        dialog.findViewById<View>(R.id.tv_confirm).performClick()
        assertEquals(packageUrl, startedDownService()!!.getStringExtra("url"))
        assertFalse(dialog.isShowing)
    }

    @Test
    fun noUpdateShowsNothingForcedHidesCancelCancelCloses() {
        // "1.2" is newer than the offered 1.1.0, so no dialog; "0.9.0" gets a forced update with
        // cancel hidden; "1.0.0" gets an optional one that cancel closes.
        assertNull(openMain("1.2"))
        assertEquals(View.GONE, openMain("0.9.0")!!.findViewById<View>(R.id.tv_cancel).visibility)
        val dialog = openMain("1.0.0")!!
        dialog.findViewById<View>(R.id.tv_cancel).performClick()
        assertFalse(dialog.isShowing)
        // Cancel starts no download.
        assertNull(startedDownService())
    }

    @Test
    fun serviceDownloadsThePackageAndRefusesOneNotThisApp() {
        TestSupport.server
        val service = startService(Intent().putExtra("url", packageUrl))
        // The download finishes asynchronously, and its verdict is reported by toast.
        TestSupport.waitUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("安装包校验失败，升级取消", ShadowToast.getTextOfLatestToast())
        val apk = File(GlobalPath.getInstance().packagePath, "efly.apk")
        // The service logs the saved file's path after an arrow, which shows the package was
        // written to the package folder before the check refused it.
        assertTrue(ShadowLog.getLogsForTag(DownService::class.java.name).any { it.msg.endsWith("===>" + apk.path) })
        // A package that fails the check is deleted.
        assertFalse(apk.exists())
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun serviceWithoutUrlShowsTheFailureAndStops() {
        // With no url extra the service fails at once, so no waiting is needed.
        val service = startService(Intent())
        assertEquals("下载地址错误，下载失败", notification().extras.getString(Notification.EXTRA_TITLE))
        assertEquals("下载失败", notification().extras.getString(Notification.EXTRA_TEXT))
        assertTrue(shadowOf(service).isStoppedBySelf)
    }
}
