package com.fenmevia.core.logging;

import android.content.Context;
import android.util.Log;

import com.fenmevia.storage.LocalStore;

/**
 * Logs a result and keeps its value under its key.
 */
public class ResultLogger {

    public static void log(String tag, String key, Object value, Context context) {
        Log.d(tag, key + " = " + value);
        LocalStore.save(context, key, String.valueOf(value));
    }
}
