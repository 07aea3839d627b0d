package com.cydevik.efly.update

import android.app.Activity
import android.content.Intent
import com.cydevik.efly.MyApp
import com.cydevik.efly.entity.UpdateBean
import com.cydevik.efly.entity.UpdateContent
import com.cydevik.efly.metadata.MetaDataUtils
import com.cydevik.efly.utils.CLogger
import com.cydevik.efly.widget.UpdateVersionDialog
import com.syvinix.dataparser.json.CommonJsonBuilder
import com.syvinix.http.common.HttpProxy
import com.syvinix.http.common.imp.BaseCallBack
import org.json.JSONObject
import java.lang.ref.WeakReference

/**
 * Made when the main screen opens: asks the server for the newest version and, when there is one,
 * offers it in UpdateVersionDialog. Confirm hands the package url to DownService.
 */
class AutoUpdater(activity: Activity) {

    /** Weak, so a slow answer does not keep a closed screen alive. */
    private val activityRef = WeakReference(activity)

    init {
        val server = MetaDataUtils.readMetaData(activity, "EflyServer") as String
        HttpProxy.getInstance().get(server + "api/app/version", MyApp.getInstance().httpParams,
            MyApp.getInstance().httpHeaders, object : BaseCallBack() {
                override fun onSuccess(result: String) {
                    try {
                        val json = JSONObject(result)
                        if (json.optInt("code") != 0) return
                        val bean = CommonJsonBuilder.toObject(json.optString("data"), UpdateBean::class.java)
                        if (bean?.is_update == 1) showDialog(bean.data)
                    } catch (e: Exception) {
                        CLogger.e("AutoUpdater", "version answer unreadable: " + e.message)
                    }
                }

                override fun onError(errCode: Int, e: Throwable) {
                    CLogger.e("AutoUpdater", "version check failed: $errCode $e")
                }
            })
    }

    private fun showDialog(content: UpdateContent) {
        val act = activityRef.get()
        // A dialog on a closing screen would have no window to show in.
        if (act == null || act.isFinishing) return
        lateinit var dialog: UpdateVersionDialog
        dialog = UpdateVersionDialog(act, { dialog.dismiss() }, {
            act.startService(Intent(act, DownService::class.java).putExtra("url", content.package_url))
            dialog.dismiss()
        })
        dialog.setVersion(content.version)
        dialog.setContent(content.desc)
        if (content.is_force == 1) dialog.updateButtonVisibility(1)
        dialog.show()
    }
}
