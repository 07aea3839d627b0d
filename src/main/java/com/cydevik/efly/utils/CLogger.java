package com.cydevik.efly.utils;

import android.util.Log;

/**
 * The app's log, handed on to android.util.Log.
 */
public class CLogger {
    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }
}
