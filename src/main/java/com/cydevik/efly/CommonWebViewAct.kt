/*
 * Carries out the native requests that pages on this screen make, and answers each one through
 * sendEvent with JSON that has status 1 on success, or status 0 and msg on failure. Recording
 * state (recorder, bean, file, start time) is set by startRecord only once the recorder has
 * started, and stopRecorder or releaseRecorder clears it, so endRecord and cancelRecord return
 * early when nothing is recording. The player comes from the bound AudioPlayService; until it
 * connects, play requests are answered with an error. Exam packages are downloaded, checked
 * against their MD5, unzipped and then reported by path.
 */
package com.cydevik.efly

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.media.MediaRecorder
import android.os.Bundle
import android.os.IBinder
import android.os.SystemClock
import com.cydevik.efly.activity.ExerciseIntroduceAct
import com.cydevik.efly.entity.LoadExamBean
import com.cydevik.efly.entity.PlayAudioBean
import com.cydevik.efly.entity.StartRecordBean
import com.cydevik.efly.service.AudioPlayService
import com.cydevik.efly.utils.CLogger
import com.cydevik.efly.utils.GlobalPath
import com.cydevik.efly.utils.ZipUtils
import com.syvinix.dataparser.json.CommonJsonBuilder
import com.syvinix.http.common.HttpProxy
import com.syvinix.http.common.imp.BaseProgressCallBack
import org.json.JSONObject
import java.io.File
import java.security.MessageDigest

/**
 * The main screen: the app's pages (index.html). Besides what BaseWebViewAct handles, it records
 * with the microphone, plays the global audio through AudioPlayService, loads exam packages, opens
 * the camera guide and hands the camera screens' results to the page.
 */
class CommonWebViewAct : BaseWebViewAct() {

    /**
     * TakePhotoActivity sends under this same action, so the receiver registered in onCreate hears
     * it; both sides must use this string.
     */
    companion object {
        /** The action the camera screens broadcast their results under. */
        @JvmStatic
        fun broadcastAction(): String = "com.cydevik.efly.WEB_EVENT"
    }

    private var mRecorder: MediaRecorder? = null
    private var mRecordBean: StartRecordBean? = null
    private var mRecordFile: File? = null
    /**
     * elapsedRealtime when recording began; endRecord subtracts it to get the length in ms that it
     * checks against recordLength.
     */
    private var mRecordStart = 0L

    /**
     * Set when the service connects and null before that and after a disconnect; globalPlayAudio
     * reports error -1 while it is null.
     */
    private var mPlayer: AudioPlayService.PlayerController? = null
    /**
     * bindService's result; onDestroy unbinds only when it was true.
     */
    private var mBound = false
    /**
     * Callback and src of the latest play request; every state report uses them, so a new play
     * request redirects reports from the one before.
     */
    private var mAudioCallBack = ""
    private var mAudioSrc = ""

    /** The page's function that hears the camera results (given with "takePhoto"). */
    private var mPhotoCallback = ""

    /**
     * Turns each service report into a page event: end, progress and pause go out with status 1,
     * and error with status 0.
     */
    private val mPlayCallback = object : AudioPlayService.PlayCallback {
        override fun onCompletion() = sendAudioState("end", 0, 0)

        override fun onError(code: Int, msg: String) {
            CLogger.e("CommonWebViewAct", "全局音频播放失败 $code $msg")
            sendAudioState("error", 0, 0, 0)
        }

        override fun onProgress(fileName: String, duration: Int, currentPosition: Int) =
            sendAudioState("progress", duration, currentPosition)

        override fun onPaused(duration: Int, currentPosition: Int) =
            sendAudioState("pause", duration, currentPosition)
    }

    private val mConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            // as? leaves mPlayer null instead of throwing when the binder is of another type.
            mPlayer = service as? AudioPlayService.PlayerController
            mPlayer?.setCallback(mPlayCallback)
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            mPlayer = null
        }
    }

    /** The camera guide's photoResult (104 camera opened, 105 guide left) and the photo's path. */
    private val mPhotoReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val result = JSONObject()
            // photoResult goes in only when the sender gave it; TakePhotoActivity sends only
            // photoPath.
            if (intent.hasExtra("photoResult")) result.put("photoResult", intent.getIntExtra("photoResult", 0))
            intent.getStringExtra("photoPath")?.let { result.put("photoPath", it) }
            sendEvent(mPhotoCallback, result.toString())
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Paired with unregisterReceiver in onDestroy, which throws for a receiver that was never
        // registered.
        registerReceiver(mPhotoReceiver, IntentFilter(broadcastAction()))
        mBound = bindService(Intent(this, AudioPlayService::class.java), mConnection, Context.BIND_AUTO_CREATE)
    }

    override fun onDestroy() {
        unregisterReceiver(mPhotoReceiver)
        if (mBound) unbindService(mConnection)
        // Frees a recording still in progress so the microphone is not held after the screen goes.
        releaseRecorder()
        super.onDestroy()
    }

    override fun customizedLocalEvent(type: String, json: String): Boolean {
        if (type == "takePhoto") { // 拍拍练：打开拍照引导页
            // Every later camera broadcast goes to this callback until the next takePhoto replaces
            // it; bad JSON leaves it empty.
            mPhotoCallback = parse(json).optString("callback")
            startActivity(Intent(this, ExerciseIntroduceAct::class.java))
            return true
        }
        return super.customizedLocalEvent(type, json)
    }

    /////////////////////////////录音///////////////////////////

    override fun startRecord(json: String) {
        val bean = CommonJsonBuilder.toObject(json, StartRecordBean::class.java) ?: return
        // Frees any earlier recorder first, without stopping it; that earlier file is left on
        // disk.
        releaseRecorder()
        val dir = File(GlobalPath.getInstance().recordPath).apply { mkdirs() }
        // The page's name picks the file, so name "a1" becomes recordPath/a1.m4a, and repeating a
        // name overwrites the old file.
        val file = File(dir, bean.data.name + ".m4a")
        try {
            mRecorder = MediaRecorder().apply {
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                setOutputFile(file.absolutePath)
                prepare()
                start()
            }
        } catch (e: Exception) {
            CLogger.e("CommonWebViewAct", "录音启动失败 " + e.message)
            // State stays cleared, so a later endRecord does nothing.
            releaseRecorder()
            sendEvent(bean.errorCb, JSONObject().put("status", 0).put("msg", "录音启动失败").toString())
            return
        }
        // State is set only after start() succeeded.
        mRecordBean = bean
        mRecordFile = file
        mRecordStart = SystemClock.elapsedRealtime()
        sendEvent(bean.startRecordCb, JSONObject().put("status", 1).put("name", bean.data.name).toString())
    }

    /** Ends the recording: too short (recordLength, ms) or failed goes to errorCb, else to callback. */
    override fun endRecord(json: String) {
        val bean = mRecordBean ?: return
        val file = mRecordFile ?: return
        // Measured before stopping so the time stop() takes is not counted.
        val length = SystemClock.elapsedRealtime() - mRecordStart
        val stopped = stopRecorder()
        // With recordLength 1000, a 600 ms recording is deleted and reported as 录音时间太短; if stop
        // failed, the message is 录音失败 whatever the length.
        if (!stopped || length < bean.recordLength) {
            file.delete()
            val msg = if (stopped) "录音时间太短" else "录音失败"
            sendEvent(bean.errorCb, JSONObject().put("status", 0).put("msg", msg).toString())
            return
        }
        // The success callback comes from this request's JSON, not from the startRecord bean.
        val callback = parse(json).optString("callback")
        val result = JSONObject().put("status", 1).put("name", bean.data.name)
            .put("file", file.absolutePath).put("length", length)
        // When save is false the file is deleted before the result is sent; the result still
        // carries its path.
        val answer = {
            if (!bean.data.save) file.delete()
            sendEvent(callback, result.toString())
        }
        // With oriData, readLocalFile's result is added under "base64" before answering; if
        // reading fails, errorCb hears of it and the file is kept, since answer never runs.
        if (bean.data.oriData) {
            readLocalFile(file.absolutePath, true, {
                result.put("base64", it)
                answer()
            }, { sendEvent(bean.errorCb, JSONObject().put("status", 0).put("msg", it).toString()) })
        } else {
            answer()
        }
    }

    override fun cancelRecord(json: String) {
        // Without a live recorder nothing happens and no callback is sent.
        if (mRecorder == null) return
        stopRecorder()
        mRecordFile?.delete()
    }

    /** Stops and frees the recorder; false when there was none or it recorded nothing usable. */
    private fun stopRecorder(): Boolean {
        // Fields are cleared before stop() so that state is reset even when stop throws; finally
        // always releases.
        val recorder = mRecorder ?: return false
        mRecorder = null
        mRecordBean = null
        return try {
            recorder.stop()
            true
        } catch (e: RuntimeException) {
            false
        } finally {
            recorder.release()
        }
    }

    /**
     * Releases without stopping; used before a new recording, when start fails, and in onDestroy.
     */
    private fun releaseRecorder() {
        mRecorder?.release()
        mRecorder = null
        mRecordBean = null
    }

    /////////////////////////////全局音频///////////////////////////

    override fun globalPlayAudio(json: String) {
        val bean = CommonJsonBuilder.toObject(json, PlayAudioBean::class.java) ?: return
        mAudioCallBack = bean.callBack
        mAudioSrc = bean.src
        // With playLocalFile and src "audio/a.mp3", the path becomes htmlPath + "audio/a.mp3"; an
        // http(s) src is passed through unchanged either way.
        val path = if (bean.playLocalFile && !bean.src.startsWith("http")) {
            GlobalPath.getInstance().htmlPath + bean.src
        } else {
            bean.src
        }
        val player = mPlayer
        if (player == null) {
            mPlayCallback.onError(-1, "播放服务未连接")
        } else {
            // A negative seekTime becomes 0; toInt drops any fraction.
            player.play(path, bean.loop, bean.seekTime.coerceAtLeast(0).toInt())
        }
    }

    override fun globalStopAudio(json: String) {
        // Pauses only while playing; otherwise the request does nothing.
        if (mPlayer?.getPlayer()?.isPlaying == true) mPlayer?.pause()
    }

    override fun globalPlayerSetLoop(json: String) {
        val bean = CommonJsonBuilder.toObject(json, PlayAudioBean::class.java) ?: return
        mPlayer?.getPlayer()?.isLooping = bean.loop
    }

    /**
     * status defaults to 1; only onError passes 0.
     */
    private fun sendAudioState(state: String, duration: Int, current: Int, status: Int = 1) {
        sendEvent(mAudioCallBack, JSONObject().put("status", status).put("state", state).put("src", mAudioSrc)
            .put("duration", duration).put("currentTime", current).toString())
    }

    /////////////////////////////考试闯关///////////////////////////

    /** Downloads, checks and unpacks an exam package into GlobalPath's exam folder under its id. */
    override fun loadExamData(json: String) {
        val bean = CommonJsonBuilder.toObject(json, LoadExamBean::class.java) ?: return
        val dir = GlobalPath.getInstance().examQuesPath
        val fileName = "${bean.id}.zip"
        // For id 12 the download is examQuesPath/12.zip and it unpacks to examQuesPath + "12".
        val target = dir + bean.id
        // Every failure report carries the id so the page can tell which package failed.
        val failed = { msg: String ->
            sendEvent(bean.errorCb, JSONObject().put("status", 0).put("id", bean.id).put("msg", msg).toString())
        }
        // Resets the bar, since the dialog is shared and may still show an earlier download's
        // progress.
        mDownloadDialog.setProgress(0)
        mDownloadDialog.show()
        HttpProxy.getInstance().download(bean.url, bean.url, null, dir, fileName, false, object : BaseProgressCallBack() {
            override fun onProgress(progress: Float, current: Long, total: Long) {
                // progress is scaled by 100, so 0.42 shows 42.
                mDownloadDialog.setProgress((progress * 100).toInt())
            }

            override fun onError(errCode: Int, e: Throwable) = failed("试题下载失败")

            override fun onFinish() = mDownloadDialog.dismiss()

            override fun onSuccess(result: String) {
                // Compared without regard to case because md5 produces lowercase hex; a mismatch
                // deletes the download.
                if (!md5(File(result)).equals(bean.pack_url_md5, true)) {
                    File(result).delete()
                    failed("试题校验失败")
                    return
                }
                // Unzips with the package's key on MyApp's shared thread pool.
                ZipUtils.unzipFile(dir, fileName, target, bean.key, object : ZipUtils.UnzipListener {
                    override fun unzipStart() {}

                    override fun unzipPing() {}

                    override fun unzipError(err: String) = failed(err)

                    // Where the exam lies, relative to the pages' folder (for loadQuesData).
                    override fun unzipFinish() = sendEvent(bean.callback, JSONObject().put("status", 1).put("id", bean.id)
                        .put("path", target.removePrefix(GlobalPath.getInstance().htmlPath) + "/").toString())
                }, MyApp.getInstance().executors)
            }
        })
    }

    /**
     * Reads the file block by block into the digest, then writes each byte as two lowercase hex
     * digits, giving 32 characters.
     */
    private fun md5(file: File): String {
        val digest = MessageDigest.getInstance("MD5")
        file.forEachBlock { buffer, read -> digest.update(buffer, 0, read) }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    /**
     * Bad or empty JSON yields an empty object, so optString calls return "" instead of throwing.
     */
    private fun parse(json: String): JSONObject = try {
        JSONObject(json)
    } catch (e: Exception) {
        JSONObject()
    }
}
