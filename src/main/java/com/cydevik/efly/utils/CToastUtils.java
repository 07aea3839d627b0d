/*
 * Shows toasts through the context ContextUtils holds. The one-argument showCustomerToast and
 * show(resId) both end in show(msg, isLong), which uses the system toast look. The three-argument
 * showCustomerToast builds its own TextView and sets it as the toast's view.
 */
package com.cydevik.efly.utils;

import android.content.Context;
import android.util.TypedValue;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.cydevik.efly.R;

/**
 * Toasts shown with the application context, so any screen or callback can show one.
 */
public class CToastUtils {

    public static void showCustomerToast(String msg) {
        show(msg, false);
    }

    /**
     * A toast at gravity whose text sits on the colour colorRes, e.g. (msg, Gravity.CENTER,
     * R.color.color_e8eeff).
     */
    public static void showCustomerToast(String msg, int gravity, int colorRes) {
        // This needs ContextUtils.init to have run first, or the context is null.
        Context context = ContextUtils.getContext();
        TextView textView = new TextView(context);
        // The padding is 12 dp at the sides and half of that, 6 dp, above and below.
        int padding = CDisplayUtils.dp2px(12f);
        textView.setPadding(padding, padding / 2, padding, padding / 2);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        // The text colour is fixed, and only the background follows colorRes.
        textView.setTextColor(ContextCompat.getColor(context, R.color.color_0d2236));
        textView.setBackgroundColor(ContextCompat.getColor(context, colorRes));
        textView.setText(msg);
        // The toast is built with new Toast and setView rather than makeText, so the custom
        // TextView replaces the system layout.
        Toast toast = new Toast(context);
        toast.setView(textView);
        toast.setGravity(gravity, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.show();
    }

    public static void show(String msg, boolean isLong) {
        Toast.makeText(ContextUtils.getContext(), msg, isLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }

    public static void show(int resId) {
        show(ContextUtils.getContext().getString(resId), false);
    }
}
