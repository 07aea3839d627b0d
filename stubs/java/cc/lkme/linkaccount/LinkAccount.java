// Stand-in for the phone operator's one-click sign-in SDK (cc.lkme.linkaccount), which is not
// rebuilt here. There is no operator network on this machine, so the number pre-fetch and the
// token request answer the listener with a failure, on the main thread, as the SDK does when it
// cannot reach the operator.
package cc.lkme.linkaccount;

import android.os.Handler;
import android.os.Looper;

import cc.lkme.linkaccount.callback.TokenResultListener;

public class LinkAccount {
    private static final LinkAccount INSTANCE = new LinkAccount();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private TokenResultListener listener;
    private AuthUIConfig authUIConfig;

    public static LinkAccount getInstance() {
        return INSTANCE;
    }

    public void setTokenResultListener(TokenResultListener listener) {
        this.listener = listener;
    }

    public void setAuthUIConfig(AuthUIConfig config) {
        authUIConfig = config;
    }

    public AuthUIConfig getAuthUIConfig() {
        return authUIConfig;
    }

    public void useDefaultAuthActivity(boolean use) {
    }

    /** Pre-fetches the phone's number: answered with code 0. */
    public void preLogin(int timeout) {
        fail(0, "{\"resultCode\":\"10003\",\"msg\":\"无运营商网络，预取号失败\"}");
    }

    /** Shows the authorisation page and asks for a token: answered with code 1. */
    public void getLoginToken(int timeout) {
        fail(1, "{\"resultCode\":\"10009\",\"msg\":\"无运营商网络，获取token失败\"}");
    }

    public void quitAuthActivity() {
    }

    public void closeLoadingView() {
    }

    private void fail(int code, String result) {
        TokenResultListener target = listener;
        if (target != null) {
            mainHandler.post(() -> target.onFailed(code, result));
        }
    }
}
