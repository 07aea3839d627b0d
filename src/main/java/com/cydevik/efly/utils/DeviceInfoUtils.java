/*
 * Collects device, system, network and app facts for the running Android process and returns them
 * as plain strings or numbers, mostly for reporting. Hardware and load figures come from reading
 * the first one or two lines of kernel pseudo-files under /proc, hidden system properties are read
 * by reflection, and the rest comes from Build, TrafficStats, network interfaces and the
 * PackageManager. Each method is static and opens its own reader or service handle, so the methods
 * share no state and can be called in any order. Most methods catch their own failures and return
 * a fallback value such as 0, an empty string, "unknown" or a negative code instead of throwing.
 */
package com.cydevik.efly.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;

public class DeviceInfoUtils {
    private static final String TAG = "DeviceInfoUtils";

    /**
     * Kernel pseudo-files; each reader method reopens its file on every call, so the values
     * reflect the moment of the call.
     */
    private static final String CPU_PROC = "/proc/cpuinfo";
    private static final String MEM_PROC = "/proc/meminfo";
    private static final String LOAD_PROC = "/proc/loadavg";
    /**
     * Fixed value reported by getDeviceOS, not read from the system.
     */
    private static final String DEVICE_OS = "Android";


    /**
     * 判断sdcard是否存在
     */
    public static boolean isSDcardExsit() {
        // Only the fully mounted read-write state counts, so storage that is mounted read-only or
        // absent yields false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }


    /**
     * Scales a byte count by powers of 1024 into at most GB and formats it with two decimals, e.g.
     * 1536 gives "1.50KB" and 3221225472 gives "3.00GB".
     */
    private static String formatSize(long size) {
        float val = (float) size;
        String unit = null;
        // Values under 1024 keep a null unit and get no suffix, so 500 becomes "500.00".
        if (size >= 1024) {
            unit = "KB";
            val = size / 1024f;

            // The checks run in sequence on the already divided value, so each one moves the
            // number up one unit only while it is still at least 1024.
            if (val >= 1024) {
                unit = "MB";
                val /= 1024;
            }

            if (val >= 1024) {
                unit = "GB";
                val /= 1024;
            }
        }

        DecimalFormat format = new DecimalFormat("#0.00");

        StringBuilder result = new StringBuilder(format.format(val));

        if (unit != null) {
            result.append(unit);
        }

        return result.toString();
    }

    /**
     * Builds, but does not create, a child path under the app's external files dir with a trailing
     * slash, e.g. child "logs" gives "<filesDir>/logs/".
     */
    public static String getExternalDir(Context context, String child) {
        File file = context.getExternalFilesDir(null);
        return file.toString() + "/" + child + "/";

    }

    /**
     * 获取CPU信息
     *
     * @return 处理器类型
     */
    public static String getCpuType() {
        String output;
        String cpu = "";

        try {
            FileReader fr = new FileReader(CPU_PROC);
            BufferedReader br = new BufferedReader(fr, 8192);
            output = br.readLine();
            // The first cpuinfo line is split on whitespace and fields from index 2 on are joined,
            // skipping the key and the colon, e.g. "Processor : X rev 4" gives "X rev 4 " with a
            // trailing space.
            String[] fields = output.split("\\s+");
            for (int i = 2; i < fields.length; i++) {
                cpu = cpu + fields[i] + " ";
            }
            br.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Stays empty if the file cannot be read.
        return cpu;

    }

    /**
     * 获取CPU负载，为最近1分钟内的平均负载
     *
     * @return cpu负载
     */
    public static float getCpuUsage() {
        String output = "";

        try {
            FileReader fr = new FileReader(LOAD_PROC);
            BufferedReader br = new BufferedReader(fr, 8192);
            output = br.readLine();
            br.close();
            // The first space-separated field of loadavg is the one-minute average, e.g. "0.52
            // 0.48 0.40 1/123 456" gives 0.52.
            output = output.split(" ")[0];
        } catch (IOException e) {
            e.printStackTrace();
        }

        // If reading fails before the line is taken, output is still empty and 0 is returned
        // instead of a parse error.
        return output.isEmpty() ? 0f : Float.parseFloat(output);
    }

    /**
     * 读取物理内存信息,返回内存信息 kB
     *
     * @return 物理内存信息
     */
    public static long getMemSize() {
        String output = "";

        try {
            FileReader fr = new FileReader(MEM_PROC);
            BufferedReader br = new BufferedReader(fr, 8192);
            output = br.readLine();
            // The first meminfo line has the form "MemTotal:   3809036 kB"; the text after the
            // colon is trimmed and parseKb strips the unit, giving 3809036 kB.
            output = output.split(":")[1].trim();
            br.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return output.isEmpty() ? 0L : parseKb(output);
    }

    /**
     * 获取当前内存使用百分比
     *
     * @return 当前内存
     */
    public static float getMemUsagePercent() {
        float free = 0;
        // total starts at 1 so the division below never divides by zero; if the file cannot be
        // opened the result is (1 - 0) / 1, which comes out as 1.0.
        float total = 1;
        try {
            FileReader fr = new FileReader(MEM_PROC);
            BufferedReader br = new BufferedReader(fr, 8192);
            String output = br.readLine();
            total = parseKb(output.split(":")[1].trim());
            // The second meminfo line is taken as the free figure, so the method depends on the
            // file's line order.
            output = br.readLine();
            free = parseKb(output.split(":")[1].trim());
            br.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        float used = total - free;
        float percentUsed = used / total * 100;
        // The result is a fraction with two decimals, not a 0–100 value: total 2000000 and free
        // 500000 give 75 percent, rounded and divided to 0.75.
        return (float) (Math.round(percentUsed) / 100.0);
    }

    /**
     * 获取设备序列号号
     *
     * @return
     */
    private static String getSerialNumber() {
        String serial = "";
        try {
            // SystemProperties is a hidden platform class, reached through reflection; any failure
            // is swallowed and the empty default is returned.
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class);
            serial = (String) get.invoke(c, "ro.serialno");
        } catch (Exception e) {
        }
        return serial;
    }

    /**
     * 获取设备品牌，如LENOVO
     *
     * @return 品牌
     */
    public static String getDeviceBrand() {
        return Build.BRAND;
    }

    /**
     * 获取设备OS
     *
     * @return
     */
    public static String getDeviceOS() {
        return DEVICE_OS;
    }

    /**
     * 获取设备OS版本
     *
     * @return
     */

    public static String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * 　获取手机型号
     * 如：S805
     *
     * @return 设备模型号
     */
    public static String getDeviceModel() {
        return Build.MODEL;
    }

    /**
     * 　获取设备型号
     * 如S805(android设备):s805_n2_ali
     *
     * @return 设备类型
     */
    public static String getDeviceType() {
        return Build.DEVICE;
    }

    /**
     * get the first non-loopback IPv4 address
     *
     * @return
     */
    public static String getIpAddr() {
        try {

            // Interfaces and their addresses are walked in the order the system lists them, and
            // the first non-loopback IPv4 address wins, so IPv6 addresses are skipped.
            Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
            while (en.hasMoreElements()) {
                NetworkInterface networkInterface = en.nextElement();
                Enumeration<InetAddress> enumIpAddr = networkInterface.getInetAddresses();
                while (enumIpAddr.hasMoreElements()) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                        return inetAddress.getHostAddress();

                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Returned both when no such address exists and when enumeration throws.
        return "127.0.0.1";
    }

    /**
     * The four traffic methods map TrafficStats.UNSUPPORTED to 0, so callers cannot tell an
     * unsupported counter from zero traffic.
     */
    public static long getAppTxBytes(int uid) {
        long bytes = TrafficStats.getUidTxBytes(uid);
        if (bytes == TrafficStats.UNSUPPORTED) {
            bytes = 0;
        }
        return bytes;
    }

    public static long getTotalTxBytes() {
        long bytes = TrafficStats.getTotalTxBytes();
        if (bytes == TrafficStats.UNSUPPORTED) {
            bytes = 0;
        }
        return bytes;
    }

    public static long getAppRxBytes(int uid) {
        long bytes = TrafficStats.getUidRxBytes(uid);
        if (bytes == TrafficStats.UNSUPPORTED) {
            bytes = 0;
        }
        return bytes;
    }

    public static long getTotalRxBytes() {
        long bytes = TrafficStats.getTotalRxBytes();
        if (bytes == TrafficStats.UNSUPPORTED) {
            bytes = 0;
        }
        return bytes;
    }

    /**
     * MD5 hex digest of a string
     *
     * @param s
     * @return
     */
    public static String getMD5Str(String s) {
        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance("MD5");
            digest.reset();
            // The string is hashed as UTF-8 bytes; a null argument is not caught here.
            digest.update(s.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return "";
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return "";
        }
        byte[] md5Byte = digest.digest();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < md5Byte.length; i++) {
            // Each byte is masked to 0–255 and padded to two hex digits, e.g. 0x0A becomes "0a",
            // so the result is always 32 lowercase hex characters.
            if (Integer.toHexString(0xFF & md5Byte[i]).length() == 1) {
                sb.append("0").append(
                        Integer.toHexString(0xFF & md5Byte[i]));
            } else {
                sb.append(Integer.toHexString(0xFF & md5Byte[i]));
            }
        }
        return sb.toString();
    }

    /**
     * get IMEI
     *
     * @param context
     * @return
     */
    public static String getIMEI(Context context) {
        TelephonyManager telephonyManager;
        try {
            telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Any exception, including a missing telephony service, falls through to the "unknown"
            // result.
            return telephonyManager.getDeviceId();
        } catch (Exception exp) {
            exp.printStackTrace();
        }
        return "unknown";

    }

    /**
     * 获取设备的UUID
     *
     * @param context
     * @return
     */
    public static String getUniqueString(Context context) {
        String androidId = Settings.System.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Parts are concatenated without separators and a null part becomes the text "null", so
        // the MD5 below always gets a non-null input and yields a 32-character hex string.
        String deviceIds = DeviceInfoUtils.getIMEI(context) + androidId + getSerialNumber();
        return DeviceInfoUtils.getMD5Str(deviceIds);
    }

    public static String getNetworkString(Context context) {
        try {
            ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
            // A network must be reported as connected and available; otherwise the method returns
            // "0".
            if (networkInfo != null && networkInfo.isConnected() && networkInfo.isAvailable()) {
                if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    return "WIFI";
                } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                    // For mobile data the label names the generation and ends with the numeric
                    // subtype, e.g. an LTE link gives a 4G label followed by its subtype number;
                    // unlisted subtypes fall to the generic "Mobile Network: " text.
                    int networkType = networkInfo.getSubtype();
                    switch (networkType) {
                        case TelephonyManager.NETWORK_TYPE_GPRS:
                        case TelephonyManager.NETWORK_TYPE_EDGE:
                            return "联通/移动2G " + networkType;
                        case TelephonyManager.NETWORK_TYPE_CDMA:
                            return "电信2G " + networkType;
                        case TelephonyManager.NETWORK_TYPE_EVDO_0:
                        case TelephonyManager.NETWORK_TYPE_EVDO_A:
                        case TelephonyManager.NETWORK_TYPE_EVDO_B:
                            return "电信3G " + networkType;
                        case TelephonyManager.NETWORK_TYPE_UMTS:
                            return "联通3G " + networkType;
                        case TelephonyManager.NETWORK_TYPE_HSDPA:
                            return "联通3G " + networkType;
                        case TelephonyManager.NETWORK_TYPE_HSPA:
                            return "联通3G " + networkType;
                        case TelephonyManager.NETWORK_TYPE_HSUPA:
                            return "联通3G " + networkType;
                        case TelephonyManager.NETWORK_TYPE_HSPAP:
                            return "联通3G " + networkType;
                        case TelephonyManager.NETWORK_TYPE_LTE:
                            return "联通/移动4G " + networkType;
                        default:
                            return "Mobile Network: " + networkType;
                    }
                } else {
                    // Network types other than Wi-Fi and mobile are reported by their numeric
                    // type.
                    return "network " + networkInfo.getType();
                }
            } else {
                return "0";
            }
        } catch (Exception exp) {
            exp.printStackTrace();
            // Failures are returned as text rather than thrown, so callers always get a non-null
            // string.
            return "network " + exp.toString();
        }
    }

    /**
     * get APP's version name
     *
     * @param context
     * @return
     */
    public static String getAppVersion(Context context) {
        String res = "";
        PackageManager pm = context.getPackageManager();
        PackageInfo pinfo = null;
        try {
            // Looks up this app's own package; the three package methods repeat the same lookup.
            pinfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            // Distinct fixed strings let callers tell a missing package, a null info object and an
            // unset version name apart.
            res = "error exception";
            return res;
        }
        if (pinfo == null) {
            res = "error not found";
        } else {
            res = pinfo.versionName;
            if (res == null) {
                res = "not set";
            }
        }
        return res;
    }

    public static String getAppName(Context context) {
        PackageManager pm = context.getPackageManager();
        PackageInfo pi = null;
        try {
            pi = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            // Both failure cases return null here, unlike the version methods.
            return null;
        }
        if (pi == null) {
            return null;
        } else {
            return pi.applicationInfo.loadLabel(pm).toString();
        }
    }

    /**
     * get app version code
     *
     * @param context
     * @return
     */
    public static int getVerCode(Context context) {
        PackageManager pm = context.getPackageManager();
        PackageInfo pi = null;
        try {
            pi = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            // -2 means the package lookup threw and -1 means no package info came back, so any
            // non-negative value is a real version code.
            return -2;
        }
        if (pi == null) {
            return -1;
        } else {
            return pi.versionCode;
        }
    }

    /**
     * get current time
     *
     * @return return yyyy-MM-dd HH:mm:ss formate date
     */
    public static String getCurrentTime() {
        long time = System.currentTimeMillis();
        Date date = new Date(time);
        // A new formatter is built per call because SimpleDateFormat is not thread-safe; the
        // output uses the default locale and time zone, e.g. "2000-01-31 08:05:09".
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        return format.format(date);
    }

    /**
     * Strips a trailing kB unit in any of three spellings and parses the number before it.
     */
    private static long parseKb(String val) {
        int index = val.indexOf("kB");
        if (index < 0) {
            index = val.indexOf("kb");
        }
        if (index < 0) {
            index = val.indexOf("KB");
        }
        // Steps back over the single character before the unit, e.g. "2048 kB" has the unit at 5,
        // so the substring is 0–4, "2048"; if no spelling is found the end goes negative and
        // substring throws.
        index -= 1;

        String realVal = val.substring(0, index).trim();
        return Long.parseLong(realVal);
    }

    public static String getChannelMetaDataValue(Context context, String key) {
        String result = "";
        try {
            ApplicationInfo appInfo = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // Returns null when the key is absent from the metadata, and the empty default when
            // the lookup throws, including when the app has no metadata bundle.
            result = appInfo.metaData.getString(key);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;

    }

    public static int[] getScreenSize(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();

        if (wm != null) {
            wm.getDefaultDisplay().getMetrics(dm);
            // Pixel size of the default display as {width, height}.
            return new int[]{dm.widthPixels, dm.heightPixels};
        }

        // Returned only when no WindowManager is available.
        return new int[]{0, 0};
    }

    public static String getEMUILevel() {
        String emuiLevel = "";

        Properties properties = new Properties();
        StringBuilder apiLevel = new StringBuilder();
        // /system/build.prop文件路径
        // 读取文件对比关键字，拿到版本号
        File file = new File(Environment.getRootDirectory(), "build.prop");
        try {
            // build.prop is parsed as a Java properties file; the stream closes before the key is
            // checked.
            try (FileInputStream in = new FileInputStream(file)) {
                properties.load(in);
            }
            // The value is appended only when the key exists, so a device without this property
            // yields an empty string, the same as a read failure.
            if (properties.containsKey("ro.build.hw_emui_api_level")) {
                apiLevel.append(properties.getProperty("ro.build.hw_emui_api_level"));
            }

            emuiLevel = apiLevel.toString();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return emuiLevel;
    }

    public static int getMetaDataValue(Context context, String key) {
        int value = 0;
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);

            // getInt returns 0 for a missing key, so 0 cannot be told apart from an explicit 0.
            value = appInfo.metaData.getInt(key);
        } catch (PackageManager.NameNotFoundException e) {

            e.printStackTrace();
        }

        return value;
    }

    public static String getColorsLevel(){
        String colorsLevel = "";
        try {
            Class<?> c= Class.forName("android.os.SystemProperties");
            // Reads one system property through reflection, as getSerialNumber does but with
            // getDeclaredMethod; any failure leaves the empty default.
            Method get = c.getDeclaredMethod("get", String.class);
            colorsLevel = (String) get.invoke(c, "ro.build.version.opporom");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return colorsLevel;
    }


}
