// Stand-in for the maker's web library (com.syvinix.webplugins), which no registry serves: the
// object the page calls as window.EkwJsBridge.postMessage(type, json), and the data shared by the
// web screens.
package com.syvinix.webplugins.jsbridge;

import android.webkit.JavascriptInterface;

import com.syvinix.webplugins.EkwWebBaseAct;

import java.util.HashMap;
import java.util.Map;

public class EkwJsBridge {
    /** The name the page sees the bridge under. */
    public static final String NAME = "EkwJsBridge";

    private static CommonData sCommData;

    private final EkwWebBaseAct activity;

    public EkwJsBridge(EkwWebBaseAct activity) {
        this.activity = activity;
    }

    public static void setCommData(CommonData data) {
        sCommData = data;
    }

    public static CommonData getCommData() {
        return sCommData;
    }

    /** A message from the page: handled by the screen's customizedLocalEvent on the UI thread. */
    @JavascriptInterface
    public void postMessage(String type, String json) {
        activity.runOnUiThread(() -> activity.customizedLocalEvent(type, json));
    }

    /** What every web request and page of the app shares. */
    public static class CommonData {
        public String uid;
        public String token;
        public boolean useHttps;
        public Map<String, String> httpParams = new HashMap<>();
        public Map<String, String> httpHeaders = new HashMap<>();
        /** Where played audio is looked up (local files) or saved. */
        public String downloadPath;
        /** Requests to localDomain are answered from the folder localResourcePath. */
        public String localDomain;
        public String localResourcePath;
    }
}
