// Stand-in for the maker's HTTP library's Base64 helper (com.syvinix.http.okgoclient), which no
// registry serves: hands on to android.util.Base64 without line breaks.
package com.syvinix.http.okgoclient.utils;

import android.util.Base64;

public class Base64Utils {
    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    public static byte[] decode(String text) {
        return Base64.decode(text, Base64.NO_WRAP);
    }
}
