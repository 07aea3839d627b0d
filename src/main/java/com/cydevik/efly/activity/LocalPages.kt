package com.cydevik.efly.activity

import android.app.Activity
import android.content.Intent
import com.syvinix.dataparser.json.CommonJsonBuilder
import com.syvinix.webplugins.data.EkwH5OpenViewData
import com.cydevik.efly.session.AssetHelper
import com.cydevik.efly.utils.GlobalPath

/**
 * Opens the local privacy policy page on PrivacyShowAct, and other local pages, each with its
 * title in the local title bar.
 */
object LocalPages {
    @JvmStatic
    fun openPrivacyPolicy(activity: Activity) =
        openLocalPage(activity, PrivacyShowAct::class.java, "page/privacy/", "privacy.html", "易辅来隐私政策")

    /** Opens the local page dir/file of the HTML folder on screen, with title in the local title bar. */
    @JvmStatic
    fun openLocalPage(activity: Activity, screen: Class<out Activity>, dir: String, file: String, title: String) {
        val url = AssetHelper.getInstance().getAssetPath(GlobalPath.getInstance().htmlPath + dir, file)
        val data = EkwH5OpenViewData()
        data.title = title
        data.localTitleBar = true
        data.url = url
        val intent = Intent(activity, screen)
        intent.putExtra("url", url)
        intent.putExtra("newJsType", false)
        intent.putExtra("openViewJson", CommonJsonBuilder.toJson(data))
        activity.startActivity(intent)
    }
}
