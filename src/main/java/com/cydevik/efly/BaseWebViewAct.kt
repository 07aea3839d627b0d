/*
 * Base activity for web-view screens that turns JS bridge events into native work: reading local
 * files, recording, audio, analytics tracking, permission requests and cache clearing. Unknown
 * event types are passed on to EkwWebBaseAct. Network proxy results go through the same three-code
 * check, and a match logs the user out and returns to LoginMainAct. Setup runs in this order:
 * onCreate picks the theme, setupData fills the shared JS bridge data, initViews builds the status
 * bar and the dialogs, and onDestroy releases them. Permission requests from JS share
 * jsRequestPermissionJson and permissionDeniedCountMap, so every reply goes to the callback of the
 * most recent request.
 */
package com.cydevik.efly

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Looper
import android.provider.Settings
import android.view.MotionEvent
import android.view.Window
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.view.get
import androidx.lifecycle.lifecycleScope
import com.bugtags.library.Bugtags
import com.gyf.immersionbar.ImmersionBar
import com.syvinix.http.okgoclient.utils.Base64Utils
import com.syvinix.webplugins.EkwWebBaseAct
import com.syvinix.webplugins.jsbridge.EkwJsBridge
import com.cydevik.efly.activity.LoginMainAct
import com.cydevik.efly.dialog.DialogHelper
import com.cydevik.efly.dialog.listener.DialogListener
import com.cydevik.efly.session.UserInfoManager
import com.cydevik.efly.update.AutoUpdater
import com.cydevik.efly.utils.CDisplayUtils
import com.cydevik.efly.utils.CFileUtils
import com.cydevik.efly.utils.CLogger
import com.cydevik.efly.utils.CToastUtils
import com.cydevik.efly.utils.FileIOUtils
import com.cydevik.efly.utils.GlobalPath
import com.cydevik.efly.utils.ZhuGeUtil
import com.cydevik.efly.widget.DownloadDialog
import com.cydevik.efly.widget.PermissionDialog
import com.cydevik.efly.widget.ProgressDialog
import java.io.File
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Also acts as DialogListener for the loading dialog, so getDialog, show and dismiss below all
 * work on the single mProgressDialog through mDialogHelper.
 */
open class BaseWebViewAct : EkwWebBaseAct(), DialogListener<ProgressDialog> {

    /**
     * Set only in initImmersionBar; if ImmersionBar.with throws there, the field stays
     * uninitialized and any later read throws UninitializedPropertyAccessException.
     */
    protected lateinit var mImmersionBar: ImmersionBar
    protected lateinit var mAutoUpdate: AutoUpdater
    /**
     * Built in initDialog with provideDialog returning mProgressDialog, so showDialog and
     * dismissDialog always act on that one instance.
     */
    protected lateinit var mDialogHelper: DialogHelper<ProgressDialog>   // 加载对话框
    protected lateinit var mProgressDialog: ProgressDialog
    /**
     * Created in initDialog and released in onDestroy, so onDestroy expects initViews to have run.
     */
    protected lateinit var mDownloadDialog: DownloadDialog

    /**
     * super.setupData runs first, then setCommonData fills mJsCommonData only if it is still null,
     * then the updater is created.
     */
    override fun setupData() {
        super.setupData()
        setCommonData()
        mAutoUpdate = AutoUpdater(this)
    }

    /**
     * Restyles the base retry view after super.initViews; the casts below expect mAgainLoadingView
     * to be a LinearLayout with a TextView as its third child, or they throw.
     */
    override fun initViews() {
        super.initViews()
        initImmersionBar()
        initDialog()
        val loadingIconIv = mAgainLoadingView.findViewById<ImageView>(R.id.loadin_icon_iv)
        loadingIconIv.setImageResource(R.mipmap.again_loading)
        // ViewGroup.get(2) is getChildAt(2), which throws IndexOutOfBoundsException if there are
        // fewer than three children.
        val againLoadingTitleTv = (mAgainLoadingView as LinearLayout)[2] as TextView
        againLoadingTitleTv.setTextColor(Color.parseColor("#0D2236"))
        againLoadingTitleTv.typeface = Typeface.DEFAULT_BOLD
        mAgainLoadTv.setTextColor(Color.parseColor("#0D2236"))
        mAgainLoadTv.typeface = Typeface.DEFAULT_BOLD
    }



    /**
     * The window feature and theme must be set before super.onCreate builds the content; API
     * levels below 23 only drop the title bar, and 23 and above apply AppThemeBase.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
        } else {
            setTheme(R.style.AppThemeBase)
        }
        super.onCreate(savedInstanceState)
    }

    /**
     * Created on first use in showPermissionDialog and reused after that; the isInitialized check
     * in onDestroy skips dismiss when no dialog was ever shown.
     */
    private lateinit var permissionDialog: PermissionDialog

    override fun onDestroy() {
        mDownloadDialog.release()
        if (this::permissionDialog.isInitialized) {
            permissionDialog.dismiss()
        }
        super.onDestroy()
    }

    /**
     * The error is logged whether or not one of the three codes matched and loginExit ran.
     */
    override fun onNetProxyFailed(
        reqUrl: String?,
        reqData: String?,
        errCode: Int,
        errMsg: String?,
        durationMs: Long
    ) {
        // The same three codes are checked against the "code" field of successful responses in
        // onNetProxySuccess.
        if (errCode == 2010203 || errCode == 2010202 || errCode == 3010014) {
            loginExit()
        }
        CLogger.e("BaseWebViewAct", "url=====>$reqUrl   reqData=====> $reqData  errCode=====>$errCode  errMsg=====>$errMsg")
    }



    /**
     * A result that is null or not a JSON object makes the parse throw; the exception is printed,
     * no logout happens, and the result is still logged.
     */
    override fun onNetProxySuccess(
        reqUrl: String?,
        reqData: String?,
        result: String?,
        durationMs: Long
    ) {
        try {
            // optInt returns 0 when "code" is missing or not numeric, and 0 matches none of the
            // logout codes.
            val errorCode = JSONObject(result).optInt("code")
            if (errorCode == 2010203 || errorCode == 2010202 || errorCode == 3010014) {
                loginExit()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        CLogger.e("BaseWebViewAct", "url=====>$reqUrl   reqData=====> $reqData  result=====>$result")
    }

    /**
     * Shows a toast, starts logout with an empty callback, opens LoginMainAct in a new task and
     * finishes this screen; it is open so subclasses can change the exit path.
     */
    open fun loginExit() {
        CToastUtils.showCustomerToast("退出登录成功")
        UserInfoManager.getInstance().logout {}
        val intent = Intent(this, LoginMainAct::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
        finish()
    }


    /**
     * 是否有录音权限
     */
    protected var hasRecordPermission = false   //是否有录音权限


    /**
     * 动态权限申请
     */
    private val requestRecord =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
            // 处理请求权限结果
            hasRecordPermission = isGranted
            // On grant, recording starts with recordJson, which the startRecord event saved before
            // launching the request, so the JS parameters are not lost while the system dialog is
            // showing.
            if (!isGranted) {
                CToastUtils.show("请开启录音权限", true)
            } else {
                // 开始录音动作
                startRecord(recordJson)
            }
        }

    /**
     * 权限被拒绝的次数 key = 权限名 value= 次数
     */
    private val permissionDeniedCountMap = HashMap<String, Int>()

    /**
     * Holds the payload of the last requestPermission event; permissionResultCallback reads
     * "permissionName" and "callback" from it, so a newer request replaces the target of a pending
     * reply.
     */
    private var jsRequestPermissionJson: JSONObject = JSONObject()

    /**
     * JS申请权限
     */
    private val requestJsCustomerPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
            permissionResultCallback(isGranted)
        }

    /**
     * 等待录音权限时保存的录音参数
     */
    protected var recordJson: String = ""

    /**
     * Counts denials in a row for each permission name, and a grant resets the count to 0. For
     * example, deny record twice: count goes 1 then 2, and the second denial opens the settings
     * prompt.
     */
    private fun permissionResultCallback(isGranted: Boolean) {
        val permissionName = jsRequestPermissionJson.optString("permissionName")
        var count = permissionDeniedCountMap[permissionName] ?: 0
        if (isGranted) {
            permissionDeniedCountMap[permissionName] = 0
        } else {
            count++
            permissionDeniedCountMap[permissionName] = count
        }
        val rJson = JSONObject()
        rJson.put("status", 1)
        rJson.put("isGrand", isGranted)
        rJson.put("permissionName", permissionName)
        rJson.put("msg", if (isGranted) "授权成功" else "授权失败")
        // runOnUiThread runs the send at once when already on the main thread and posts it
        // otherwise.
        runOnUiThread {
            mWebView.send(jsRequestPermissionJson.optString("callback"), rJson.toString())
        }
        // The settings prompt appears on every denial from the second one onward; names other than
        // record, camera and push get only the JS reply.
        if (!isGranted && count >= 2) {
            if (permissionName == "record") {
                showPermissionReason("我们需要您授权\"录音权限\"，用于口语题型录音，请前往设置", "获取录音权限")
            } else if (permissionName == "camera") {
                showPermissionReason("我们需要您授权\"相机权限\"，用于拍拍练，请前往设置", "获取拍照权限")
            } else if (permissionName == "push") {
                showPermissionReason("我们需要您授权\"通知权限\"，用于获取消息提醒，请前往设置", "获取通知权限")
            }
        }
    }



    /**
     * @param type            事件类型handle it if not and return false;
     * @param json            参数json描述
     * @return                是否处理了消息事件
     */
    override fun customizedLocalEvent(type: String, json: String): Boolean {
        // Returning true means the event was handled here; any type not listed falls through to
        // super.customizedLocalEvent at the end.
        when (type) {
            //跳转其他页面/后退页面
            "goback" -> {
                // Consumed with no action, so the base class never sees "goback".
                return true
            }
            "logout", "ek_login_failed", "login_failure" -> {  //退出某项操作，登录过期
                loginExit()
                return true
            }
            "getLocalFile" -> {   //获取本地文件
                // isJson false makes readLocalFile Base64-encode the raw bytes; see getLocalFile.
                getLocalFile(json, false)
                return true
            }
            "loadQuesData" -> {     //获取题库文件内容
                // isJson true returns the file parsed as a JSON object under "data".
                getLocalFile(json, true)
                return true
            }
            // 录音事件
            "startRecord" -> {
                // JS发起录音 校验权限
                recordJson = json
                // recordJson is stored before this check so the permission result callback can
                // start recording with the same parameters.
                if (this.hasRecordPermission) {
                    // 开始录音
                    startRecord(json)
                } else {
                    // 请求录音权限
                    requestRecord.launch(Manifest.permission.RECORD_AUDIO)
                }
                return true
            }
            "cancelRecord" -> {
                cancelRecord(json)
                return true
            }
            "endRecord" -> {
                endRecord(json)
                return true
            }
            //播放语音
            "playAudio" -> {
                // Sets mJsCommonData.downloadPath and pushes it to EkwJsBridge before super
                // handles playback. Network audio, and local paths starting with "http", use
                // htmlDownload. Local relative paths use the file's folder under htmlPath: if
                // getFileNameFromUrl gives "x.mp3" for "a/b/x.mp3", the path becomes htmlPath +
                // "a/b/".
                try {
                    val jsonObject = JSONObject(json)
                    if (jsonObject.has("playLocalFile") && jsonObject.optBoolean("playLocalFile")) { //本地语音包
                        if (jsonObject.has("src")) {
                            val path = jsonObject.optString("src")
                            // If playLocalFile is true but "src" is missing, downloadPath keeps
                            // whatever value it had before.
                            if (!path.startsWith("http")) {
                                val fileName = CFileUtils.getFileNameFromUrl(path)
                                mJsCommonData.downloadPath =
                                    GlobalPath.getInstance().htmlPath + path.replace(fileName, "")
                            } else {
                                mJsCommonData.downloadPath =
                                    GlobalPath.getInstance().htmlDownload
                            }
                        }
                    } else { //网络语音包
                        mJsCommonData.downloadPath = GlobalPath.getInstance().htmlDownload
                    }
                    EkwJsBridge.setCommData(mJsCommonData)
                    // Playback itself is left to the base class; a parse failure returns true, so
                    // super never gets malformed JSON.
                    return super.customizedLocalEvent(type, json)
                } catch (ex: java.lang.Exception) {
                    ex.printStackTrace()
                    return true
                }
            }
            "cleanNativeCache" -> { //清除原生的一些缓存
                // Replies with status 0 when the deletion reports success and 1 otherwise; a
                // "type" other than record or exam sends no callback at all.
                try {
                    val jsonObject = JSONObject(json)
                    val cleanType = jsonObject.optString("type")
                    val callback = jsonObject.optString("callback")
                    when (cleanType) {
                        "record" -> runOnUiThread {
                            val deleteResult =
                                CFileUtils.deleteFile(GlobalPath.getInstance().recordPath)
                            val resultJson = JSONObject()
                            if (deleteResult) {
                                resultJson.put("status", 0)
                                resultJson.put("msg", "缓存清理成功")
                            } else {
                                resultJson.put("status", 1)
                                resultJson.put("msg", "没有缓存")
                            }
                            mWebView.send(callback, resultJson.toString())
                        }
                        "exam" -> runOnUiThread {
                            val deleteResult =
                                CFileUtils.deleteFile(GlobalPath.getInstance().examQuesPath)
                            val resultJson = JSONObject()
                            if (deleteResult) {
                                resultJson.put("status", 0)
                                resultJson.put("msg", "缓存清理成功")
                            } else {
                                resultJson.put("status", 1)
                                resultJson.put("msg", "没有缓存")
                            }
                            mWebView.send(callback, resultJson.toString())
                        }
                    }
                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                }
                return true
            }
            //////////////////////////////考试闯关////////////////////////////////
            "loadExamData" -> {
                loadExamData(json)
                return true
            }
            //////////////////////////////考试闯关////////////////////////////////
            "track" -> {
                ZhuGeUtil.getInstance().trackEventWithJson(this.applicationContext, json)
                return true
            }

            /*
                JS请求权限
                "permissionName":"record",// 权限名 = [ 拍照 camera ,录音 record,通知 push ]
                "callback":"phtoto_requestPermission",//回调方法名
             */
            "requestPermission" -> {
                // All of the handling is posted to the UI thread because it shows dialogs and
                // calls mWebView; the event returns true at once, and the result reaches JS later
                // through "callback".
                runOnUiThread {
                    try {
                        val requestJson = JSONObject(json)
                        // 权限名 = [ 拍照 camera ,录音 record ]
                        jsRequestPermissionJson = requestJson
                        val permissionName = requestJson.optString("permissionName")
                        if (permissionName.isNullOrEmpty()) {

                            val rJson = JSONObject()
                            rJson.put("status", 0)
                            rJson.put("isGrand", false)
                            rJson.put("permissionName", requestJson.optString("permissionName"))
                            rJson.put("msg", "权限名不能为空")
                            mWebView.send(requestJson.optString("callback"), rJson.toString())
                        } else {
                            var name: String? = null
                            when (permissionName) {
                                "push" -> { //通知
                                    val isNotify =
                                        NotificationManagerCompat.from(this).areNotificationsEnabled()
                                    // With "type" missing or 1, only the explanation dialog
                                    // appears, and confirming opens the notification settings with
                                    // no JS reply. Any other type replies straight away with the
                                    // current areNotificationsEnabled state.
                                    if (requestJson.optInt("type", 1) == 1) {
                                        val msg = resources.getString(R.string.perm_hint_notify)
                                        showPermissionDialog(
                                            "通知",
                                            msg,
                                            object : PermissionDialog.PermissionDialogCallback {
                                                override fun onConfirm() {
                                                    showNotificationPermission()
                                                }

                                                override fun onCancel() {
                                                }
                                            }
                                        )
                                        // Exits only the runOnUiThread lambda, not
                                        // customizedLocalEvent.
                                        return@runOnUiThread
                                    }
                                    val rJson = JSONObject()
                                    rJson.put("status", 1)
                                    rJson.put("isGrand", isNotify)
                                    rJson.put("permissionName", "push")
                                    rJson.put("msg", if (isNotify) "授权成功" else "授权失败")
                                    // Already on the UI thread here, so this nested runOnUiThread
                                    // runs at once.
                                    runOnUiThread {
                                        mWebView.send(
                                            jsRequestPermissionJson.optString("callback"),
                                            rJson.toString()
                                        )
                                    }
                                    return@runOnUiThread
                                }
                                "record" -> {//录音
                                    name = Manifest.permission.RECORD_AUDIO
                                }
                                "camera" -> {//拍照
                                    name = Manifest.permission.CAMERA
                                }
                            }
                            // name stays null for any value other than record or camera, which
                            // yields the status 0 "wrong name" reply below.
                            if (name != null) {
                                // When the permission is already granted, the success reply goes
                                // out at once, with no dialog, and the denial count resets.
                                if (ContextCompat.checkSelfPermission(
                                        this,
                                        name
                                    ) != PackageManager.PERMISSION_GRANTED
                                ) {

                                    val msg = if (Manifest.permission.RECORD_AUDIO == name) {
                                        resources.getString(R.string.perm_hint_record)
                                    } else {
                                        resources.getString(R.string.perm_hint_camera)

                                    }
                                    showPermissionDialog(
                                        if (Manifest.permission.RECORD_AUDIO == name) "麦克风" else "相机",
                                        msg,
                                        object : PermissionDialog.PermissionDialogCallback {
                                            override fun onConfirm() {
                                                // The system result arrives in
                                                // requestJsCustomerPermission, which passes it to
                                                // permissionResultCallback.
                                                requestJsCustomerPermission.launch(name)
                                            }

                                            override fun onCancel() {
                                                // Declining the explanation dialog counts as a
                                                // denial, so a second decline also opens the
                                                // settings prompt.
                                                permissionResultCallback(false)
                                            }
                                        }
                                    )
                                } else {
                                    permissionResultCallback(true)
                                }
                            } else {
                                val rJson = JSONObject()
                                rJson.put("status", 0)
                                rJson.put("isGrand", false)
                                rJson.put("permissionName", requestJson.optString("permissionName"))
                                rJson.put("msg", "权限名错误")
                                mWebView.send(requestJson.optString("callback"), rJson.toString())
                            }
                        }
                    } catch (e: java.lang.Exception) {
                        e.printStackTrace()
                    }

                }
                return true
            }

            "playGlobalAudio" -> {
                // The global audio hooks and the recording and exam hooks are empty here;
                // subclasses supply the behaviour.
                globalPlayAudio(json)
                return true
            }
            "stopGlobalAudio" -> {
                globalStopAudio(json)
                return true
            }
            "changeGlobalAudioLoop" -> {
                globalPlayerSetLoop(json)
                return true
            }

            "startTrack" -> {
                // The raw JSON is passed to ZhuGeUtil, which starts or stops event timing.
                ZhuGeUtil.getInstance().startTrackEventTimeFromWeb(json)
                return true
            }
            "endTrack" -> {
                ZhuGeUtil.getInstance().stopTrackEventTimeFromWeb(json)
                return true
            }
        }
        // Types not handled above, plus "playAudio" after it sets its path, reach the base class.
        return super.customizedLocalEvent(type, json)
    }

    //开始录音
    open fun startRecord(json: String) {}

    //结束录音
    open fun endRecord(json: String) {}

    //取消录音
    open fun cancelRecord(json: String) {}

    // 考试闯关
    open fun loadExamData(json: String) {}

    //获取文本文件
    open fun getLocalFile(json: String, isJson: Boolean) {
        // Starts empty so the catch block can still report when the JSON itself fails to parse;
        // the keys are "callBack" for success and "errorCb" for errors.
        var errorCallback = ""
        try {
            val htmlPath = GlobalPath.getInstance().htmlPath
            val jsonObject = JSONObject(json)
            val extraUrl = jsonObject.optString("src")
            val callback = jsonObject.optString("callBack")
            // vue定制过错误回调
            errorCallback = jsonObject.optString("errorCb")
            // src is appended as is, with no separator added, so it must be written relative to
            // htmlPath.
            val localFilePath = htmlPath + extraUrl
            // Stops paths that resolve outside htmlPath. If htmlPath is "/h/" and src is
            // "../x.txt", the target resolves to "/x.txt", the check fails, and the error callback
            // gets "文件读取错误-文件路径错误".
            if (!isInsideDir(htmlPath, localFilePath)) {
                throw IllegalArgumentException("文件路径错误")
            }
            this.readLocalFile(localFilePath, !isJson,
                {
                    val resultJson = JSONObject()
                    resultJson.put("status", 1)
                    if (isJson) {
                        // loadQuesData files must hold a JSON object; an array or invalid text
                        // throws here, on the main thread, inside the coroutine.
                        resultJson.put("data", JSONObject(it))
                    } else {
                        resultJson.put("data", it)
                    }
                    sendEvent(callback,resultJson.toString())
                },{

                    val  errJson = JSONObject()
                    errJson.put("status", 0)
                    errJson.put("data", it)
                    sendEvent(errorCallback,errJson.toString())
                })
        } catch (e: Exception) {
            e.printStackTrace()
            val errJson = JSONObject()
            errJson.put("status", 0)
            errJson.put("data", "文件读取错误-" + e.message)
            sendEvent(errorCallback,errJson.toString())
        }
    }

    /**
     * canonicalFile resolves ".." and symlinks and can throw IOException. The separator suffix
     * keeps a sibling such as "/h/html2/a" from matching a base of "/h/html", and it makes the
     * base directory itself return false.
     */
    private fun isInsideDir(baseDir: String, path: String): Boolean {
        val base = File(baseDir).canonicalFile
        val target = File(path).canonicalFile
        return target.path.startsWith(base.path + File.separator)
    }

    //全局播放
    //设置全局音频是否循环
    open fun globalPlayerSetLoop(json: String) {}

    //停止全局音频播放
    open fun globalStopAudio(json: String) {}

    //播放全局音频
    open fun globalPlayAudio(json: String) {}

    /////////////////////////////跳转系统设置页面权限///////////////////////////
    private fun showNotificationPermission() {
        // API 26 and above use the official notification settings action; API 21 to 25 use the
        // string action with app_package and app_uid extras; older versions fall back to the app
        // details page.
        var intent: Intent? = null
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent = Intent()
            intent.action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            intent = Intent()
            intent.action = "android.settings.APP_NOTIFICATION_SETTINGS"
            intent.putExtra("app_package", packageName)
            intent.putExtra("app_uid", applicationInfo.uid)
        }
        if (intent != null) {
            startActivity(intent)
        } else {
            // 4.4以下没有从app跳转到应用通知设置页面的Action，可考虑跳转到应用详情页面,
            intent = Intent()
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
            intent.data = Uri.fromParts("package", packageName, null)
            startActivity(intent)
        }
    }



    /**
     * One shared dialog is reused, and its content, title and callback are overwritten on every
     * call, so only the latest callback receives the button press.
     */
    private fun showPermissionDialog(
        permissionName: String,
        content: String,
        callback: PermissionDialog.PermissionDialogCallback?
    ) {
        if (!this::permissionDialog.isInitialized) {
            permissionDialog = PermissionDialog(this)
        }
        permissionDialog.setContent(
            content,
            resources.getString(R.string.perm_disagree),
            resources.getString(R.string.perm_agree)
        )
        permissionDialog.setTitleText("获取[$permissionName]权限")
        permissionDialog.setCallback(callback)
        permissionDialog.show()
    }

    /////////////////////////////跳转系统设置页面权限///////////////////////////
    private fun showPermissionReason(showInfo: String, showTitle: String) {
        // Creates a new PermissionDialog on each call, separate from the shared permissionDialog
        // field; confirming opens this app's details page in system settings.
        val permissionDialog = PermissionDialog(this)
        permissionDialog.setContent(showInfo, "取消", "去设置")
        permissionDialog.setCallback(object : PermissionDialog.PermissionDialogCallback {
            override fun onConfirm() {
                val intent = Intent()
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                intent.data = Uri.fromParts("package", packageName, null)
                startActivity(intent)
            }

            override fun onCancel() {}
        })
        permissionDialog.setTitleText(showTitle)
        permissionDialog.show()
    }
    /**
     * DialogListener hook: mDialogHelper's provideDialog and this method both hand out the same
     * mProgressDialog.
     */
    override fun getDialog(): ProgressDialog {
        return mProgressDialog
    }

    /**
     * Shows the current message, which starts as "载入中..." from initDialog; a message set by
     * show(resId) or show(msg) stays for later calls.
     */
    override fun show() {
        mDialogHelper.showDialog()
    }

    open fun show(resId: Int) {
        mProgressDialog.setMessage(resId)
        mDialogHelper.showDialog()
    }

    open fun show(msg: String) {
        mProgressDialog.setMessage(msg)
        mDialogHelper.showDialog()
    }

    override fun dismiss() {
        mDialogHelper.dismissDialog()
    }

    /**
     * Touch events go to Bugtags before normal dispatch, and the return value comes only from
     * super.
     */
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        Bugtags.onDispatchTouchEvent(this,ev)
        return super.dispatchTouchEvent(ev)
    }

    /**
     * Uses a dark status bar font with 0.5 alpha and leaves the navigation bar alone; exceptions
     * are only printed.
     */
    protected open fun initImmersionBar() {
        try {
            mImmersionBar = ImmersionBar.with(this)
            mImmersionBar
                .navigationBarEnable(false)
                .statusBarDarkFont(true, 0.5f)
                .init()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Must run before show, dismiss or onDestroy; if any constructor throws, the exception is only
     * printed and the later fields stay uninitialized.
     */
    private fun initDialog() {
        try {
            mDownloadDialog = DownloadDialog(this)
            mProgressDialog = ProgressDialog(this)
            mProgressDialog.setMessage("载入中...")
            mDialogHelper = object :
                DialogHelper<ProgressDialog>() {
                override fun provideDialog(): ProgressDialog {
                    return mProgressDialog
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Replaces the base loading image with an 88dp square animation; the cast requires mLoadIv's
     * parent to be a LinearLayout.
     */
    override fun startLoadAnim() {
        // 处理加加载动画逻辑
        if (mLoadIv != null) {
            val params = mLoadIv.layoutParams as LinearLayout.LayoutParams
            params.width = CDisplayUtils.dp2px(88f)
            params.height = CDisplayUtils.dp2px(88f)
            mLoadIv.layoutParams = params
            mLoadIv.setBackgroundResource(R.drawable.loading_bg)
            mLoadIv.setImageResource(R.drawable.page_loading_anim)
        }
    }

    /**
     * The existence check runs on the calling thread. Reading happens on Dispatchers.Default, and
     * onSuccess is called on Main. The job is in lifecycleScope, so it is cancelled with the
     * activity and neither callback fires after that.
     */
    protected fun readLocalFile(
        filePath: String,
        needBase64: Boolean = false,
        onSuccess: ((result: String) -> Unit)?,
        onFailed: ((msg: String) -> Unit)?
    ) {
        if (CFileUtils.isFileExists(filePath)) {
            try {
                // A failed read or a throwing onSuccess ends the coroutine, not this try, so the
                // handler reports it.
                lifecycleScope.launch(Dispatchers.Default + CoroutineExceptionHandler { _, _ -> onFailed?.invoke("文件读取错误") }) {
                    // A failure inside async fails the parent launch as well, so it reaches the
                    // CoroutineExceptionHandler instead of the surrounding try.
                    val defResult = async {
                        val file = File(filePath)
                        if (needBase64) {
                            Base64Utils.encode(FileIOUtils.readFile2BytesByStream(file)) //读取文件字节流
                        } else {
                            FileIOUtils.readFile2String(filePath) //读取字符串
                        }
                    }
                    // Switching to Main lets onSuccess touch mWebView and views directly.
                    withContext(Dispatchers.Main) {
                        onSuccess?.invoke(defResult.await())
                    }
                }
            } catch (e: java.lang.Exception) {
                onFailed?.invoke("文件读取错误")
            }
        } else {
            onFailed?.invoke("文件不存在")
        }
    }

    /**
     * 发送事件到H5
     *
     * @param event
     * @param msg
     */
    protected fun sendEvent(event: String, msg: String) {
        // Posts to the UI thread when called from another thread and sends directly otherwise;
        // each event is logged either way.
        if (Looper.getMainLooper() != Looper.myLooper()) {
            runOnUiThread {
                mWebView.send( event, msg)
                CLogger.e("sendEvent", "发送了事件" + event + "给前端," + "====>" + msg)
            }
        } else {
            mWebView.send( event, msg)
            CLogger.e("sendEvent", "发送了事件" + event + "给前端," + "====>" + msg)

        }
    }

    /**
     * 设置一些util的通用数据，方面定制和后续业务管理
     */
    protected fun setCommonData() {
        // Runs only while mJsCommonData is null, so uid and token are read once per activity and
        // later login changes do not update them here.
        if (mJsCommonData == null) {
            val commData: EkwJsBridge.CommonData = EkwJsBridge.CommonData()
            commData.uid = UserInfoManager.getInstance().uid
            commData.token = UserInfoManager.getInstance().token
            commData.useHttps = false
            commData.httpParams.putAll(MyApp.getInstance().httpParams)
            commData.httpHeaders = MyApp.getInstance().httpHeaders
            //允许WebView H5设置文件下载语音存储路径
            commData.downloadPath = GlobalPath.getInstance().htmlDownload
            mJsCommonData = commData
        }
    }
}
