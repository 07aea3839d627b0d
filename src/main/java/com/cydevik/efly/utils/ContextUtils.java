package com.cydevik.efly.utils;

import android.content.Context;

/**
 * Holds the application context for code that has none at hand (GlobalPath, SpUtils, the toasts).
 * MyApp sets it first thing in onCreate.
 */
public class ContextUtils {
    private static Context sContext;

    public static void init(Context context) {
        sContext = context.getApplicationContext();
    }

    public static Context getContext() {
        return sContext;
    }
}
