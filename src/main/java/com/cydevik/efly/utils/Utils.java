package com.cydevik.efly.utils;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Screen facts for the camera widgets.
 */
public class Utils {
    /** The screen's size in pixels (widthPixels, heightPixels). */
    public static DisplayMetrics getScreenWH(Context context) {
        return context.getResources().getDisplayMetrics();
    }
}
