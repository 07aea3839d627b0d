// Stand-in for the maker's HTTP library (com.syvinix.http.common), which no registry serves: the
// answer of one request, delivered on the main thread by HttpProxy. Every step is optional.
package com.syvinix.http.common.imp;

public abstract class BaseCallBack {
    public void onStart() {
    }

    /** The response body. */
    public void onSuccess(String result) {
    }

    /** errCode is the HTTP status, or -1 when no answer came. */
    public void onError(int errCode, Throwable e) {
    }

    /** After onSuccess or onError. */
    public void onFinish() {
    }
}
