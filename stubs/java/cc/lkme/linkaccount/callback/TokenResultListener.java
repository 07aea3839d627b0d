// Stand-in for the phone operator's one-click sign-in SDK (cc.lkme.linkaccount), which is not
// rebuilt here: code 0 answers the number pre-fetch, code 1 the token request.
package cc.lkme.linkaccount.callback;

public interface TokenResultListener {
    void onSuccess(int code, TokenResult token, String originResult);

    void onFailed(int code, String result);
}
