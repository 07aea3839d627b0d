/*
 * Wraps Android SharedPreferences for several private preference files. Login fields (account,
 * password, school, school and county IDs, region) are strings in "loginInfo", a pending push
 * message sits in "sp_push_data", and a privacy flag lives in "sp_user_data"; the resource, user
 * and judge files are also handed out raw for callers to read and edit. Each method opens its file
 * by name on every call, so the class holds no state; what callers share is the stored data.
 */
package com.cydevik.efly.utils;

import android.content.Context;
import android.content.SharedPreferences;

import static android.content.Context.MODE_PRIVATE;

/**
 * Sp存储用户账号密码
 */

public class SpUtils {


    public static String getAccount(Context context) {

        // A key never written reads as the empty string, and the other loginInfo getters use the
        // same default.
        return context.getSharedPreferences("loginInfo",
                MODE_PRIVATE).getString("account", "");
    }

    public static void setAccount(Context context, String account) {

        // commit() blocks until the write reaches disk and returns a success flag, which is
        // dropped here; the other loginInfo setters do the same.
        context.getSharedPreferences("loginInfo",
                MODE_PRIVATE).edit().putString("account", account).commit();
    }

    public static void setSchoolID(Context context, String schoolId) {

        context.getSharedPreferences("loginInfo",
                MODE_PRIVATE).edit().putString("schoolID", schoolId).commit();
    }

    public static void setCountyID(Context context, String countyId) {

        context.getSharedPreferences("loginInfo",
                MODE_PRIVATE).edit().putString("countyID", countyId).commit();
    }

    public static void setSchool(Context context, String school) {

        context.getSharedPreferences("loginInfo",
                MODE_PRIVATE).edit().putString("school", school).commit();
    }

    public static void setPwd(Context context, String pwd) {
        context.getSharedPreferences("loginInfo", MODE_PRIVATE).edit().putString("pwd", pwd).commit();
    }

    public static void setRegion(Context context, String region) {
        context.getSharedPreferences("loginInfo", MODE_PRIVATE).edit().putString("region", region).commit();
    }

    public static String getPwd(Context context) {
        return context.getSharedPreferences("loginInfo",
                MODE_PRIVATE).getString("pwd", "");
    }

    public static String getRegion(Context context) {
        return context.getSharedPreferences("loginInfo",
                MODE_PRIVATE).getString("region", "");
    }

    public static String getSchoolID(Context context) {

        return context.getSharedPreferences("loginInfo",
                MODE_PRIVATE).getString("schoolID", "");
    }

    public static String getSchool(Context context) {

        return context.getSharedPreferences("loginInfo",
                MODE_PRIVATE).getString("school", "");
    }

    public static String getCountyID(Context context) {

        return context.getSharedPreferences("loginInfo",
                MODE_PRIVATE).getString("countyID", "");
    }

    /**
     * Reads the stored push message, empty if none. With removeFlag true it then overwrites it
     * with "", so the next read returns empty and the message is consumed once.
     */
    public static String getPushDataMsg(boolean removeFlag) {
        String data = getPushDataMsgSp().getString("push_msg_data", "");

        if (removeFlag) {
            savePushDataMsg("");
        }
        return data;
    }

    public static void savePushDataMsg(String msgData) {
        // apply() updates memory at once and writes to disk in the background.
        getPushDataMsgSp().edit().putString("push_msg_data", msgData).apply();
    }

    private static SharedPreferences getPushDataMsgSp() {
        // Uses the application-wide context from ContextUtils rather than one passed in, which is
        // why the push methods take no Context.
        return ContextUtils.getContext().getSharedPreferences("sp_push_data", MODE_PRIVATE);
    }

    /**
     * 获取资源数据Sp
     */
    public static SharedPreferences getResourceSp(Context context) {
        return context.getSharedPreferences("sp_resource_data", MODE_PRIVATE);
    }

    public static SharedPreferences getUserInfoSp(Context context) {
        return context.getSharedPreferences("sp_user_data", MODE_PRIVATE);
    }

    public static boolean getPrivacyStatus(Context context) {
        // Reads false until setPrivacyStatus has stored a value.
        return getUserInfoSp(context).getBoolean("privacy_status", false);
    }

    public static void setPrivacyStatus(Context context, boolean status) {
        getUserInfoSp(context).edit().putBoolean("privacy_status", status).apply();
    }

    /**
     * 获取本地judge数据Sp
     */
    public static SharedPreferences getLocalJudgeData(Context context) {
        return context.getSharedPreferences("sp_local_judge", MODE_PRIVATE);
    }

    public static void deleteLocalJudgeData(Context context, String key) {
        // Removes one entry from the judge file; a key that is not present leaves the file
        // unchanged.
        getLocalJudgeData(context).edit().remove(key).apply();
    }
}
