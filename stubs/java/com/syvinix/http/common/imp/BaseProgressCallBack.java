// Stand-in for the maker's HTTP library (com.syvinix.http.common), which no registry serves: a
// download's answer, with its progress.
package com.syvinix.http.common.imp;

public abstract class BaseProgressCallBack extends BaseCallBack {
    /** progress is current / total, from 0 to 1. */
    public void onProgress(float progress, long current, long total) {
    }
}
