/*
 * Text counts as empty only when it is null or has zero characters, and isNotEmpty is its exact
 * negation.
 */
package com.cydevik.efly.utils;

/**
 * Null-safe emptiness checks for text.
 */
public class CEmptyUtils {
    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    public static boolean isNotEmpty(CharSequence text) {
        return !isEmpty(text);
    }
}
