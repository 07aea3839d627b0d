/*
 * Static helpers that read the app's display metrics through ContextUtils' context: screen size,
 * full physical size, status bar height, and conversions between dp, sp and pixels. The size
 * getters write each result into a static field before returning it, and the physical-size getters
 * fall back to that stored value when the lookup fails.
 */
package com.cydevik.efly.utils;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * 获取屏幕相关大小
 */
public class CDisplayUtils {
    //屏幕宽度
    private static int mScreenWidth;
    //屏幕高度
    private static int mScreenHeight;
    //屏幕实际宽度
    private static int mScreenActualW;
    //屏幕实际高度
    private static int mScreenActualH;

    private CDisplayUtils() {
        // Throws so the class cannot be instantiated, even by reflection.
        throw new UnsupportedOperationException("CDisplayUtils cannot be initialized");
    }

    public static int getScreenWidth() {
        mScreenWidth = ContextUtils.getContext().getResources().getDisplayMetrics().widthPixels;
        return mScreenWidth;
    }

    public static int getScreenHeight() {
        mScreenHeight = ContextUtils.getContext().getResources().getDisplayMetrics().heightPixels;
        return mScreenHeight;
    }

    /**
     * 此方法获取到的是屏幕的物理尺寸，即不管你是否设置了虚拟按键，或者设置虚拟按键的隐藏显示，
     * 获取到的都是不变的。
     */
    public static int getWindowActualW() {
        WindowManager windowManager = (WindowManager) ContextUtils.getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        try {
            // Display.getRealMetrics is called by reflection; on any failure the exception is
            // swallowed and the last successful width, 0 before any, is returned.
            Class c = Class.forName("android.view.Display");
            Method method = c.getMethod("getRealMetrics", DisplayMetrics.class);
            method.invoke(display, displayMetrics);
            mScreenActualW = displayMetrics.widthPixels;
        } catch (Exception e) {
        }
        return mScreenActualW;
    }

    /**
     * 此方法获取到的是屏幕的物理尺寸，即不管你是否设置了虚拟按键，或者设置虚拟按键的隐藏显示，
     * 获取到的都是不变的。
     */
    public static int getWindowActualH() {
        WindowManager windowManager = (WindowManager) ContextUtils.getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        try {
            // Same reflective lookup as getWindowActualW, keeping the last height on failure.
            Class c = Class.forName("android.view.Display");
            Method method = c.getMethod("getRealMetrics", DisplayMetrics.class);
            method.invoke(display, displayMetrics);
            mScreenActualH = displayMetrics.heightPixels;
        } catch (Exception e) {
        }
        return mScreenActualH;
    }

    public static int getStatusBarHeight(Context context) {
        try {
            // Reads the status bar dimension id from the platform's internal resource class by
            // reflection; a zero height or any failure returns 50 pixels instead.
            Class<?> c = Class.forName("com.android.internal.R$dimen");
            Object obj = c.newInstance();
            Field field = c.getField("status_bar_height");
            int resId = Integer.parseInt(field.get(obj).toString());
            int height = context.getResources().getDimensionPixelSize(resId);
            return height == 0 ? 50 : height;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 50;
    }

    /**
     * 第一步获取屏幕密度
     */
    public static float getDisplayDensity() {
        return ContextUtils.getContext().getResources().getDisplayMetrics().density;
    }

    /**
     * 第二步根据密度将dp转换为px
     */
    public static int dp2px(float dpValue) {
        float density = getDisplayDensity();
        // Adds 0.5 before truncating to round to nearest: 10 dp at density 2.75 is 27.5, giving 28
        // px; a negative result rounds toward zero instead, so -1.2 gives 0.
        return (int) (dpValue * density + 0.5f);
    }

    /**
     * 第一步 在分辨率为160的系统下px=dp
     * 第二步 先将px转换为dp
     */
    public static int px2dp(float pxValue) {
        float density = getDisplayDensity();
        // Inverse with the same rounding: 28 px at density 2.75 is 10.18, giving 10 dp.
        return (int) (pxValue / density + 0.5f);
    }

    /**
     * sp转化为px
     */
    public static int sp2px(float spValue) {
        // scaledDensity includes the user's font size setting, so the same sp gives more pixels
        // when system text is enlarged.
        float fontScale = ContextUtils.getContext().getResources().getDisplayMetrics().scaledDensity;
        return (int) (spValue * fontScale + 0.5f);
    }

    /**
     * px转化为sp
     */
    public static int px2sp(float pxValue) {
        float fontScale = ContextUtils.getContext().getResources().getDisplayMetrics().scaledDensity;
        return (int) (pxValue / fontScale + 0.5f);
    }
}
