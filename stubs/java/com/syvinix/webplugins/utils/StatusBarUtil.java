// Stand-in for the maker's web library (com.syvinix.webplugins), which no registry serves: status
// bar colour and icon mode through the window's own flags.
package com.syvinix.webplugins.utils;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.View;

public class StatusBarUtil {

    /** Colours the status bar; its icons turn dark when the colour is light. */
    public static void setStatusBarColorLightMode(Activity activity, int color) {
        activity.getWindow().setStatusBarColor(color);
        if (!isDarkColor(new int[]{Color.red(color), Color.green(color), Color.blue(color)})) {
            StatusBarLightMode(activity);
        }
    }

    /** rgb's perceived brightness is below the middle. */
    public static boolean isDarkColor(int[] rgb) {
        return rgb[0] * 0.299 + rgb[1] * 0.587 + rgb[2] * 0.114 < 128;
    }

    /** Dark icons on a light bar; returns the mode set: 1, or 0 where Android has none. */
    public static int StatusBarLightMode(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return 0;
        }
        View decor = activity.getWindow().getDecorView();
        decor.setSystemUiVisibility(decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        return 1;
    }

    /** Light icons again, undoing the mode that StatusBarLightMode returned. */
    public static void StatusBarDarkMode(Activity activity, int type) {
        if (type == 1) {
            View decor = activity.getWindow().getDecorView();
            decor.setSystemUiVisibility(decor.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }
}
