package com.cydevik.efly.activity

import android.app.Activity
import android.content.Intent
import com.syvinix.dataparser.json.CommonJsonBuilder
import com.syvinix.webplugins.data.EkwH5OpenViewData
import com.cydevik.efly.session.AssetHelper
import com.cydevik.efly.utils.GlobalPath

/**
 * Opens the local privacy policy page on PrivacyShowAct, with its title in the local title bar.
 */
object d_2 {
    @JvmStatic
    fun a(activity: Activity) {
        val url = AssetHelper.getInstance().getAssetPath(GlobalPath.getInstance().htmlPath + "page/privacy/", "privacy.html")
        val data = EkwH5OpenViewData()
        data.title = "易辅来隐私政策"
        data.localTitleBar = true
        data.url = url
        val intent = Intent(activity, PrivacyShowAct::class.java)
        intent.putExtra("url", url)
        intent.putExtra("newJsType", false)
        intent.putExtra("openViewJson", CommonJsonBuilder.toJson(data))
        activity.startActivity(intent)
    }
}
