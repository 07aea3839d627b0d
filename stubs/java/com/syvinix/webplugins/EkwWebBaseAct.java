// Stand-in for the maker's web library (com.syvinix.webplugins), which no registry serves: the base
// screen of the web pages. It shows the page named by the intent extras ("url", "newJsType",
// "openViewJson"), a loading view with a time-out and a retry view, and hands every message of the
// page's bridge to customizedLocalEvent; it plays audio and makes HTTP requests for the page itself.
package com.syvinix.webplugins;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.cydevik.efly.R;
import com.syvinix.dataparser.json.CommonJsonBuilder;
import com.syvinix.http.common.HttpProxy;
import com.syvinix.http.common.imp.BaseCallBack;
import com.syvinix.webplugins.data.EkwH5OpenViewData;
import com.syvinix.webplugins.jsbridge.EkwJsBridge;
import com.syvinix.webplugins.jsbridge.EkwSimpleWebViewListener;
import com.syvinix.webplugins.jsbridge.original.EkwOriginWebView;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class EkwWebBaseAct extends AppCompatActivity {
    /** A load that has not finished after this many ms shows the retry view. */
    public static final int LOADING_TIME_OUT = 15000;

    protected EkwOriginWebView mWebView;
    protected View mAgainLoadingView;
    protected TextView mAgainLoadTv;
    protected ImageView mLoadIv;
    protected View mLoadingView;
    protected EkwJsBridge.CommonData mJsCommonData;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mLoadTimeout = this::onLoadTimeout;
    private MediaPlayer mAudioPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentXML();
        initViews();
        setupData();
        startLoadAnim();
        loadPage();
    }

    protected void setContentXML() {
        setContentView(R.layout.ekw_web_base);
    }

    protected void initViews() {
        mWebView = findViewById(R.id.commonWv);
        mAgainLoadingView = findViewById(R.id.againLoadingView);
        mAgainLoadTv = findViewById(R.id.againLoadTv);
        mLoadIv = findViewById(R.id.loadingIv);
        mLoadingView = findViewById(R.id.loadingView);
        mWebView.getWebView().addJavascriptInterface(new EkwJsBridge(this), EkwJsBridge.NAME);
        mWebView.setWebViewListener(new EkwSimpleWebViewListener() {
            @Override
            public void onLoadStart(ViewGroup webView, String url) {
                mLoadingView.setVisibility(View.VISIBLE);
                mAgainLoadingView.setVisibility(View.GONE);
                mHandler.removeCallbacks(mLoadTimeout);
                mHandler.postDelayed(mLoadTimeout, LOADING_TIME_OUT);
            }

            @Override
            public void onPageFinished(ViewGroup webView, String url) {
                mHandler.removeCallbacks(mLoadTimeout);
                mLoadingView.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedError(ViewGroup webView, int errorCode, String description, String failingUrl) {
                mHandler.removeCallbacks(mLoadTimeout);
                mLoadingView.setVisibility(View.GONE);
                mAgainLoadingView.setVisibility(View.VISIBLE);
            }
        });
        mAgainLoadTv.setOnClickListener(v -> loadPage());
        findViewById(R.id.titleIvLeft).setOnClickListener(v -> finish());
    }

    protected void setupData() {
    }

    protected void startLoadAnim() {
    }

    private void onLoadTimeout() {
        mWebView.stopLoad();
        mLoadingView.setVisibility(View.GONE);
        mAgainLoadingView.setVisibility(View.VISIBLE);
    }

    /** Loads the page of the intent: openViewJson's url, else the extra "url". */
    protected void loadPage() {
        if (mJsCommonData != null) {
            EkwJsBridge.setCommData(mJsCommonData);
            mWebView.setLocalData(mJsCommonData.localDomain, mJsCommonData.localResourcePath);
        }
        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            return;
        }
        EkwH5OpenViewData input = CommonJsonBuilder.toObject(extras.getString("openViewJson"), EkwH5OpenViewData.class);
        String url = input != null && input.url != null ? input.url : extras.getString("url");
        View titleBar = findViewById(R.id.titleBg);
        if (input != null && input.localTitleBar) {
            if (input.fullScreen) {
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
            titleBar.setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.titleTvTitle)).setText(input.title);
            findViewById(R.id.titleIvLeft).setVisibility(View.VISIBLE);
            titleBar.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mWebView.getLayoutParams();
            params.topMargin = titleBar.getMeasuredHeight();
            mWebView.setLayoutParams(params);
        } else {
            titleBar.setVisibility(View.GONE);
        }
        if (url == null || url.isEmpty()) {
            return;
        }
        if (url.startsWith("http") || url.startsWith("file:") || url.endsWith(".html")) {
            mWebView.loadURL(url);
        } else {
            mWebView.loadData(url);
        }
    }

    /**
     * Every message of the page. This base plays audio ("playAudio") and makes HTTP requests
     * ("netProxy"); it answers false for anything else.
     */
    public boolean customizedLocalEvent(String type, String json) {
        try {
            if ("playAudio".equals(type)) {
                playAudio(new JSONObject(json));
                return true;
            }
            if ("netProxy".equals(type)) {
                netProxy(new JSONObject(json));
                return true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /** An HTTP request answered through onNetProxySuccess or onNetProxyFailed. */
    protected void onNetProxySuccess(String reqUrl, String reqData, String result, long durationMs) {
    }

    protected void onNetProxyFailed(String reqUrl, String reqData, int errCode, String errMsg, long durationMs) {
    }

    /**
     * {url, method: "get"|"post", params: {..}, callback, errorCb}: the common parameters and
     * headers go with it; the answer's text goes to callback, a failure to errorCb.
     */
    private void netProxy(JSONObject request) throws JSONException {
        String url = request.getString("url");
        String callback = request.optString("callback");
        String errorCb = request.optString("errorCb");
        Map<String, String> params = new HashMap<>();
        Map<String, String> headers = new HashMap<>();
        if (mJsCommonData != null) {
            params.putAll(mJsCommonData.httpParams);
            if (mJsCommonData.httpHeaders != null) {
                headers.putAll(mJsCommonData.httpHeaders);
            }
        }
        JSONObject given = request.optJSONObject("params");
        if (given != null) {
            for (Iterator<String> keys = given.keys(); keys.hasNext(); ) {
                String key = keys.next();
                params.put(key, given.optString(key));
            }
        }
        String reqData = given == null ? "" : given.toString();
        long start = SystemClock.elapsedRealtime();
        BaseCallBack answer = new BaseCallBack() {
            @Override
            public void onSuccess(String result) {
                mWebView.send(callback, result);
                onNetProxySuccess(url, reqData, result, SystemClock.elapsedRealtime() - start);
            }

            @Override
            public void onError(int errCode, Throwable e) {
                mWebView.send(errorCb, String.valueOf(e.getMessage()));
                onNetProxyFailed(url, reqData, errCode, e.getMessage(), SystemClock.elapsedRealtime() - start);
            }
        };
        if ("post".equalsIgnoreCase(request.optString("method"))) {
            HttpProxy.getInstance().post(url, params, headers, answer);
        } else {
            HttpProxy.getInstance().get(url, params, headers, answer);
        }
    }

    /**
     * {src, callBack, run, loop}: "run": "stop" stops the audio; otherwise src plays, a URL as it
     * is, a local name from the shared download path. callBack hears state "play", "end" or "error".
     */
    private void playAudio(JSONObject request) {
        String src = request.optString("src");
        String callBack = request.optString("callBack");
        stopAudio();
        if ("stop".equals(request.optString("run"))) {
            sendAudioState(callBack, src, "stop", 1);
            return;
        }
        String path = src;
        EkwJsBridge.CommonData common = EkwJsBridge.getCommData();
        if (!src.startsWith("http") && common != null && common.downloadPath != null) {
            path = common.downloadPath + src.substring(src.lastIndexOf('/') + 1);
        }
        MediaPlayer player = new MediaPlayer();
        mAudioPlayer = player;
        player.setLooping(request.optBoolean("loop"));
        player.setOnPreparedListener(mp -> {
            mp.start();
            sendAudioState(callBack, src, "play", 1);
        });
        player.setOnCompletionListener(mp -> sendAudioState(callBack, src, "end", 1));
        player.setOnErrorListener((mp, what, extra) -> {
            sendAudioState(callBack, src, "error", 0);
            return true;
        });
        try {
            player.setDataSource(path);
            player.prepareAsync();
        } catch (Exception e) {
            sendAudioState(callBack, src, "error", 0);
        }
    }

    private void sendAudioState(String callBack, String src, String state, int status) {
        try {
            mWebView.send(callBack, new JSONObject().put("status", status).put("state", state).put("src", src).toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void stopAudio() {
        if (mAudioPlayer != null) {
            mAudioPlayer.release();
            mAudioPlayer = null;
        }
    }

    @Override
    protected void onDestroy() {
        mHandler.removeCallbacks(mLoadTimeout);
        stopAudio();
        super.onDestroy();
    }
}
