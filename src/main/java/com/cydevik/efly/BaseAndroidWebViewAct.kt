/*
 * A web view activity built on EkwWebBaseAct that supplies its own layout, turns off the web
 * view's https setting once base data setup is done, and styles the status bar when the base class
 * calls startLoadAnim. It handles the page's privaryJump local event by launching another instance
 * of itself. That instance points at a bundled HTML document chosen by the event's page field,
 * with a fixed title and a local title bar. Every event, handled or not, is still passed on to the
 * base class.
 */
package com.cydevik.efly

import android.content.Intent
import com.gyf.immersionbar.ImmersionBar
import com.syvinix.dataparser.json.CommonJsonBuilder
import com.syvinix.webplugins.EkwWebBaseAct
import com.syvinix.webplugins.data.EkwH5OpenViewData
import com.cydevik.efly.session.AssetHelper
import com.cydevik.efly.utils.GlobalPath
import org.json.JSONObject

class BaseAndroidWebViewAct: EkwWebBaseAct() {

    private fun initImmersionBar() {
        // reset() clears attributes set by any earlier ImmersionBar call on this activity, so each
        // call from startLoadAnim starts from a clean state.
        ImmersionBar.with(this)
                .reset() //重置状态栏相关属性
                .statusBarView(R.id.top_bar) //用布局中的view占位状态栏，解决状态栏和布局重叠问题
                .statusBarColor(R.color.white)     //设置状态栏颜色（这句单独使用相当于statusBarColorInt(int statusColor)）
                .fitsSystemWindows(true) //会影响布局，设置是否采用布局内容延伸到状态栏内。
                .statusBarDarkFont(true, 0.2f)   //状态栏字体设为深色，设备不支持时以0.2的透明度修饰状态栏
                .init()
    }

    /**
     * The base class result is returned for every type. The privaryJump branch only adds the side
     * effect of starting a new activity.
     */
    override fun customizedLocalEvent(type: String?, json: String?): Boolean {
        if (type == null) {
            return super.customizedLocalEvent(type, json)
        }
        when(type) {
            "privaryJump" -> {
                // The JSON is parsed only for this event type. When the page field is absent or
                // unrecognized, none of the branches match and nothing is launched.
                val jsonObject = JSONObject(json)
                val page = jsonObject.optString("page")
                if ("privacySdk".equals(page)) {
                    // For example, privacySdk resolves getHtmlPath() + "page/privacySdk/" with
                    // privacySdk.html through AssetHelper. The resulting URL is used both as the
                    // url extra and inside openViewJson.
                    val url = AssetHelper.getInstance().getAssetPath(GlobalPath.getInstance().getHtmlPath() + "page/privacySdk/", "privacySdk.html")
                    var intent = Intent(this, BaseAndroidWebViewAct::class.java)
                    intent.putExtra("url", url)
                    // The launched EkwWebBaseAct reads newJsType and the open-view data, which
                    // requests a local title bar, no full screen and a fixed title.
                    intent.putExtra("newJsType", false)
                    var openViewData = EkwH5OpenViewData()
                    openViewData.fullScreen = false
                    openViewData.title = "第三方信息共享清单"
                    openViewData.localTitleBar = true
                    openViewData.url = url
                    // CommonJsonBuilder serializes openViewData to a string so it can travel as an
                    // Intent extra.
                    intent.putExtra("openViewJson",
                            CommonJsonBuilder.toJson(openViewData))
                    startActivity(intent)
                }else if ("privacyInfo".equals(page)) {
                    val url = AssetHelper.getInstance().getAssetPath(GlobalPath.getInstance().getHtmlPath() + "page/privacyInfo/", "privacyInfo.html")
                    var intent = Intent(this, BaseAndroidWebViewAct::class.java)
                    intent.putExtra("url", url)
                    intent.putExtra("newJsType", false)
                    var openViewData = EkwH5OpenViewData()
                    openViewData.fullScreen = false
                    openViewData.title = "个人信息收集清单"
                    openViewData.localTitleBar = true
                    openViewData.url = url
                    intent.putExtra("openViewJson",
                            CommonJsonBuilder.toJson(openViewData))
                    startActivity(intent)
                }else if ("children".equals(page)) {
                    val url = AssetHelper.getInstance().getAssetPath(GlobalPath.getInstance().getHtmlPath() + "page/child/", "child.html")
                    var intent = Intent(this, BaseAndroidWebViewAct::class.java)
                    intent.putExtra("url", url)
                    intent.putExtra("newJsType", false)
                    var openViewData = EkwH5OpenViewData()
                    openViewData.fullScreen = false
                    openViewData.title = "儿童隐私政策"
                    openViewData.localTitleBar = true
                    openViewData.url = url
                    intent.putExtra("openViewJson",
                            CommonJsonBuilder.toJson(openViewData))
                    startActivity(intent)
                }else if ("privacy".equals(page)) {
                    val url = AssetHelper.getInstance().getAssetPath(GlobalPath.getInstance().getHtmlPath() + "page/privacy/", "privacy.html")
                    var intent = Intent(this, BaseAndroidWebViewAct::class.java)
                    intent.putExtra("url", url)
                    intent.putExtra("newJsType", false)
                    var openViewData = EkwH5OpenViewData()
                    openViewData.fullScreen = false
                    openViewData.title = "易辅来隐私政策"
                    openViewData.localTitleBar = true
                    openViewData.url = url
                    intent.putExtra("openViewJson",
                            CommonJsonBuilder.toJson(openViewData))
                    startActivity(intent)
                }
            }
        }
        return super.customizedLocalEvent(type, json)
    }

    override fun setContentXML() {
        setContentView(R.layout.activity_base_android_web_view)
    }

    override fun setupData() {
        super.setupData()
        // This runs after super.setupData, so the base class has already prepared mWebView before
        // its https flag is switched off.
        mWebView.setHttps(false)
    }

    override fun startLoadAnim() {
        // The base class's load-animation hook is used here only to style the status bar.
        initImmersionBar()
    }


}
