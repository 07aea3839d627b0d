/*
 * These are Robolectric tests that drive CommonWebViewAct through customizedLocalEvent with the
 * JSON a page would send, then read the reply from the last JavaScript the web view evaluated.
 * sent() splits that call into the function name and its first argument. answer() polls with
 * TestSupport.waitUntil until the named function was the last one called, then parses its JSON.
 * Each test opens a fresh activity and writes files under GlobalPath's html and record folders,
 * where the device would have put them. The exam tests fetch their list through netProxy from
 * localhost:18080.
 */
package com.cydevik.efly

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.widget.ImageView
import android.widget.TextView
import com.cydevik.efly.activity.ExerciseIntroduceAct
import com.cydevik.efly.service.AudioPlayService
import com.cydevik.efly.utils.GlobalPath
import com.cydevik.efly.widget.PermissionDialog
import com.syvinix.webplugins.jsbridge.original.EkwOriginWebView
import com.zhuge.analysis.stat.ZhugeSDK
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.time.Duration

/** The page's events on the main screen, sent as the bridge does (customizedLocalEvent). */
@RunWith(RobolectricTestRunner::class)
class CommonWebViewActTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val html get() = GlobalPath.getInstance().htmlPath

    private fun open() = Robolectric.buildActivity(CommonWebViewAct::class.java).setup().get()

    /** The page's last answer: the function called and its argument. */
    private fun CommonWebViewAct.sent(): Pair<String, String> {
        // Before any script has run this returns a pair of empty strings, so waitUntil keeps
        // polling instead of throwing.
        val js = shadowOf(findViewById<EkwOriginWebView>(R.id.commonWv).webView).lastEvaluatedJavascript ?: return "" to ""
        val name = js.substringBefore("(")
        // The script has the form name(arg, ...). The text between the first "(" and the final ")"
        // is wrapped in brackets and parsed as a JSON array, and its first element must be a
        // string.
        return name to JSONArray("[" + js.substring(name.length + 1, js.length - 1) + "]").getString(0)
    }

    private fun CommonWebViewAct.answer(to: String): JSONObject {
        // This waits only on the function name, so when a callback is reused (as "audio" is) the
        // caller must let the new reply arrive before asking again.
        TestSupport.waitUntil { sent().first == to }
        return JSONObject(sent().second)
    }

    @Test
    fun localFilesComeBackToCallBackAndOutsideOrMissingOnesToErrorCb() {
        val act = open()
        // a.txt holds "hi", and getLocalFile answers with the file's bytes Base64-encoded in data,
        // which gives "aGk=".
        File(html, "t/a.txt").apply { parentFile!!.mkdirs() }.writeText("hi")
        File(html, "t/q.json").writeText("{\"id\":7}")
        File(html, "t/bad.json").writeText("not json")
        act.customizedLocalEvent("getLocalFile", """{"src":"t/a.txt","callBack":"text","errorCb":"err"}""")
        assertEquals("aGk=", act.answer("text").getString("data"))
        act.customizedLocalEvent("loadQuesData", """{"src":"t/q.json","callBack":"ques","errorCb":"err"}""")
        assertEquals(7, act.answer("ques").getJSONObject("data").getInt("id"))
        // Text that is not valid JSON goes to errorCb with status 0, not to callBack.
        act.customizedLocalEvent("loadQuesData", """{"src":"t/bad.json","callBack":"ques","errorCb":"badErr"}""")
        assertEquals(0, act.answer("badErr").getInt("status"))
        // A path that climbs out with ../ and a file that does not exist both end in errorCb with
        // status 0. The callback names carry src so each answer can be told apart.
        for (src in listOf("../t/a.txt", "t/none.txt")) {
            act.customizedLocalEvent("getLocalFile", """{"src":"$src","callBack":"text$src","errorCb":"err$src"}""")
            assertEquals(0, act.answer("err$src").getInt("status"))
        }
    }

    @Test
    fun permissionAnswersCallbackAndAfterTwoRefusalsLeadsToSettings() {
        val act = open()
        // An empty permission name and gps are both answered with status 0 straight away.
        for (name in listOf("", "gps")) {
            act.customizedLocalEvent("requestPermission", """{"permissionName":"$name","callback":"perm$name"}""")
            assertEquals(0, act.answer("perm$name").getInt("status"))
        }
        // This runs twice. Each camera request shows a PermissionDialog whose confirm leads to the
        // system request, which is then denied, so the callback gets isGrand false.
        repeat(2) {
            act.customizedLocalEvent("requestPermission", """{"permissionName":"camera","callback":"cam$it"}""")
            (ShadowDialog.getLatestDialog() as PermissionDialog).findViewById<TextView>(R.id.tv_confirm).performClick()
            val request = shadowOf(act).lastRequestedPermission
            assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0])
            act.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
            assertFalse(act.answer("cam$it").getBoolean("isGrand"))
        }
        // After the second refusal, the latest dialog's confirm button reads 去设置, leading to the
        // settings.
        val settings = ShadowDialog.getLatestDialog() as PermissionDialog
        assertTrue(settings.isShowing)
        assertEquals("去设置", settings.findViewById<TextView>(R.id.tv_confirm).text)
    }

    /** Starts recording "name" (the microphone granted); the test writes what the device would. */
    private fun CommonWebViewAct.record(name: String, extra: String = "") {
        // The page's name comes back in startRecordCb, which the helper waits for before writing
        // the file.
        customizedLocalEvent("startRecord", """{"data":{"name":"$name"$extra},"recordLength":1000}""")
        assertEquals(name, answer("startRecordCb").getString("name"))
        // This writes "voice" into the .m4a the activity will read, under recordPath.
        File(GlobalPath.getInstance().recordPath, "$name.m4a").writeText("voice")
    }

    @Test
    fun recordingGoesToTheRecordFolderAndBackToTheCallback() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val act = open()
        // With these options the reply below carries base64, and the file no longer exists
        // afterwards.
        act.record("r1", ""","oriData":true,"save":false""")
        // Two seconds of main-looper time pass between start and end, and the reply reports them
        // as a length of 2000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        act.customizedLocalEvent("endRecord", """{"callback":"recorded"}""")
        val result = act.answer("recorded")
        assertEquals(File(GlobalPath.getInstance().recordPath, "r1.m4a").path, result.getString("file"))
        assertEquals(2000, result.getLong("length"))
        // The test checks for "dm9pY2U=", the Base64 of the text "voice" that record() wrote.
        assertEquals("dm9pY2U=", result.getString("base64"))
        assertFalse(File(result.getString("file")).exists())
    }

    @Test
    fun aShortRecordingGoesToErrorCbAndCancelRemovesTheFile() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val act = open()
        act.record("short")
        // Half a second is too short, so endRecord answers errorCb with 录音时间太短 instead of the
        // callback.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        act.customizedLocalEvent("endRecord", """{"callback":"recorded"}""")
        assertEquals("录音时间太短", act.answer("errorCb").getString("msg"))
        act.record("cancelled")
        // cancelRecord takes no callback, and it removes the file record() wrote.
        act.customizedLocalEvent("cancelRecord", "{}")
        assertFalse(File(GlobalPath.getInstance().recordPath, "cancelled.m4a").exists())
    }

    @Test
    fun globalAudioPlaysThroughTheServiceAndReportsToCallBack() {
        // The real service is created and its binder registered, so the activity's bindService
        // reaches this very instance.
        val service = Robolectric.buildService(AudioPlayService::class.java).create().get()
        val binder = service.onBind(Intent())
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, AudioPlayService::class.java), binder)
        // The shadow MediaPlayer plays only data sources it has info for, and a.mp3 under html is
        // given a duration of 3000 ms.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(html + "audio/a.mp3"), ShadowMediaPlayer.MediaInfo(3000, 0))
        val act = open()
        val play = """{"src":"audio/a.mp3","playLocalFile":true,"callBack":"audio"}"""
        act.customizedLocalEvent("playGlobalAudio", play)
        val player = (binder as AudioPlayService.PlayerController).getPlayer()!!
        assertTrue(player.isPlaying)
        assertEquals("progress", act.answer("audio").getString("state"))
        // Three seconds of looper time run the 3000 ms track to its end, which is reported as
        // state end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals("end", act.answer("audio").getString("state"))
        act.customizedLocalEvent("playGlobalAudio", play)
        // Stopping reports pause, not a stop state of its own, and the player is no longer
        // playing.
        act.customizedLocalEvent("stopGlobalAudio", "{}")
        assertEquals("pause", act.answer("audio").getString("state"))
        assertFalse(player.isPlaying)
        act.customizedLocalEvent("changeGlobalAudioLoop", """{"loop":true}""")
        assertTrue(player.isLooping)
        // A file that failed to open plays once it is there; the player refuses calls in the wrong
        // state, as a device does.
        shadowOf(player).invalidStateBehavior = ShadowMediaPlayer.InvalidStateBehavior.EMULATE
        val later = """{"src":"audio/b.mp3","playLocalFile":true,"callBack":"later"}"""
        // b.mp3 has no media info yet, so the first request reports error, and the same request
        // plays once the info is added.
        act.customizedLocalEvent("playGlobalAudio", later)
        assertEquals("error", act.answer("later").getString("state"))
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(html + "audio/b.mp3"), ShadowMediaPlayer.MediaInfo(3000, 0))
        act.customizedLocalEvent("playGlobalAudio", later)
        assertTrue(player.isPlaying)
    }

    @Test
    fun cleanNativeCacheDeletesTheFolderAndSaysWhenItWasEmpty() {
        val act = open()
        File(GlobalPath.getInstance().recordPath).mkdirs()
        File(GlobalPath.getInstance().recordPath, "old.m4a").writeText("x")
        // The folder holds a file here, so the first clear reports status 0 and removes the folder
        // itself. Clearing the now-missing folder again reports 1.
        act.customizedLocalEvent("cleanNativeCache", """{"type":"record","callback":"clean"}""")
        assertEquals(0, act.answer("clean").getInt("status"))
        assertFalse(File(GlobalPath.getInstance().recordPath).exists())
        act.customizedLocalEvent("cleanNativeCache", """{"type":"record","callback":"again"}""")
        assertEquals(1, act.answer("again").getInt("status"))
    }

    /** The exam list as the page gets it through netProxy: the first exam, with its answers' names. */
    private fun CommonWebViewAct.exam(): JSONObject {
        // This is only read, for its effect, before the netProxy request below goes to port 18080.
        TestSupport.server
        customizedLocalEvent("netProxy", """{"url":"http://localhost:18080/api/exam/list","callback":"list"}""")
        // The first exam object from the list reply is reused as the loadExamData request, with
        // callback and errorCb names added.
        return answer("list").getJSONArray("data").getJSONObject(0).put("callback", "exam").put("errorCb", "examErr")
    }

    @Test
    fun anExamPackageIsDownloadedCheckedAndUnpackedWhereLoadQuesDataReadsIt() {
        val act = open()
        act.customizedLocalEvent("loadExamData", act.exam().toString())
        // path names the unpacked package, and quesData.json inside it is read back through
        // loadQuesData.
        val path = act.answer("exam").getString("path")
        act.customizedLocalEvent("loadQuesData", """{"src":"${path}quesData.json","callBack":"ques"}""")
        assertEquals("单元测试一", act.answer("ques").getJSONObject("data").getString("title"))
    }

    @Test
    fun anExamPackageWithAnotherMd5GoesToErrorCb() {
        val act = open()
        // With pack_url_md5 changed, the check fails: errorCb gets 试题校验失败, and the downloaded
        // 1.zip is not kept in examQuesPath.
        act.customizedLocalEvent("loadExamData", act.exam().put("pack_url_md5", "0".repeat(32)).toString())
        assertEquals("试题校验失败", act.answer("examErr").getString("msg"))
        assertFalse(File(GlobalPath.getInstance().examQuesPath, "1.zip").exists())
    }

    @Test
    fun trackEventsReachTheAnalytics() {
        val act = open()
        // The json field arrives as a string of JSON and reaches the analytics as an object.
        act.customizedLocalEvent("track", """{"eventName":"首页","json":"{\"from\":\"app\"}"}""")
        act.customizedLocalEvent("startTrack", """{"eventName":"做题"}""")
        act.customizedLocalEvent("endTrack", """{"eventName":"做题"}""")
        // The last two events are the track and the finished timed event, so startTrack adds none
        // of its own, and endTrack adds duration.
        val (track, timed) = ZhugeSDK.getInstance().events.takeLast(2)
        assertEquals("首页", track[0])
        assertEquals("app", (track[1] as JSONObject).getString("from"))
        assertEquals("做题", timed[0])
        assertTrue((timed[1] as JSONObject).has("duration"))
    }

    @Test
    fun takePhotoOpensTheCameraGuideWhoseResultsReachThePage() {
        val act = open()
        act.customizedLocalEvent("takePhoto", """{"callback":"photo"}""")
        val guideIntent = shadowOf(act).nextStartedActivity
        assertEquals(ExerciseIntroduceAct::class.java.name, guideIntent.component!!.className)
        val guide = Robolectric.buildActivity(ExerciseIntroduceAct::class.java, guideIntent).setup().get()
        guide.findViewById<ImageView>(R.id.close_iv).performClick()
        // Closing the guide screen answers the photo callback with photoResult 105.
        assertEquals(105, act.answer("photo").getInt("photoResult"))
        // A photo taken later arrives as a broadcast on CommonWebViewAct.broadcastAction(), and
        // its photoPath is forwarded to the page.
        app.sendBroadcast(Intent(CommonWebViewAct.broadcastAction()).putExtra("photoPath", "/p/1.jpg"))
        TestSupport.waitUntil { act.sent().second.contains("photoPath") }
        assertEquals("/p/1.jpg", JSONObject(act.sent().second).getString("photoPath"))
    }
}
