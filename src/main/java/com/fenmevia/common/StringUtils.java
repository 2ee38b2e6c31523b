/*
 * Small string helpers: a null-or-empty check and debug logging through android.util.Log, with the
 * alias methods forwarding.
 */
package com.fenmevia.common;

import android.util.Log;

public class StringUtils {

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isNullOrEmpty(String value) {
        return isEmpty(value);
    }

    public static void log(String tag, String message) {
        // String.valueOf turns a null message into "null" before it reaches Log.d.
        Log.d(tag, String.valueOf(message));
    }

    public static void debugLog(String tag, String message) {
        log(tag, message);
    }
}
