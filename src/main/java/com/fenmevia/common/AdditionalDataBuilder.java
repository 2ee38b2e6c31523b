package com.fenmevia.common;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.DisplayMetrics;
import android.util.Log;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

public class AdditionalDataBuilder {

    private static final String TAG = "AdditionalDataBuilder";
    private static long lastId = 0;
    private static long timerStart = 0;

    /**
     * The children of a request's Additional_Data: one element per key of the JSON object, named by
     * the key, with its value escaped. Empty or malformed JSON gives "".
     */
    public static String build(String json, String loginId, String merchantId, Context context) {
        StringBuilder xml = new StringBuilder();
        if (StringUtils.isEmpty(json)) {
            return "";
        }
        try {
            JSONObject data = new JSONObject(json);
            Iterator<String> keys = data.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                xml.append('<').append(key).append('>')
                        .append(StringEscapeUtils.escapeXml10(data.optString(key)))
                        .append("</").append(key).append('>');
            }
        } catch (JSONException e) {
            Log.e(TAG, "build: " + e.getMessage());
            return "";
        }
        return xml.toString();
    }

    public static String buildAdditionalData(String json, String loginId, String merchantId, Context context) {
        return build(json, loginId, merchantId, context);
    }

    /**
     * XML a request carries after Additional_Data; this SDK adds none.
     */
    public static String getExtraXml() {
        return "";
    }

    /**
     * The diagonal of the activity's display, in inches.
     */
    public static double getScreenSizeInches(Activity activity) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        return Math.hypot(metrics.widthPixels / metrics.xdpi, metrics.heightPixels / metrics.ydpi);
    }

    public static void releaseMemory() {
        Runtime.getRuntime().gc();
    }

    /**
     * The most memory this process may use, in megabytes.
     */
    public static long getMemorySize() {
        return Runtime.getRuntime().maxMemory() / (1024 * 1024);
    }

    /** Starts a new run of record ids. */
    public static synchronized void initialize() {
        lastId = 0;
    }

    /** An id for an operation: the current time in milliseconds, above every id given before. */
    public static synchronized long generateId() {
        lastId = Math.max(lastId + 1, System.currentTimeMillis());
        return lastId;
    }

    public static String buildRecordId(long id) {
        return "REC_" + id;
    }

    /** The time as ISO 8601 in UTC, e.g. 2026-01-31T12:00:00.000Z. */
    public static String formatTimestamp(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    public static int parseIntOrDefault(String value, int defaultValue) {
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /** The version name of the app the SDK runs in; "" if it has none. */
    public static String getSdkVersion(Context context) {
        try {
            String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return version == null ? "" : version;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static void startTimer() {
        timerStart = System.nanoTime();
    }

    /** Milliseconds since startTimer. */
    public static long getElapsedTime() {
        return (System.nanoTime() - timerStart) / 1000000;
    }

    /**
     * The device's memory in megabytes (MemTotal of /proc/meminfo); the process limit when it
     * cannot be read.
     */
    public static long getDeviceValue() {
        try (BufferedReader meminfo = new BufferedReader(new FileReader("/proc/meminfo"))) {
            for (String line; (line = meminfo.readLine()) != null; ) {
                if (line.startsWith("MemTotal:")) {
                    return Long.parseLong(line.replaceAll("[^0-9]", "")) / 1024;
                }
            }
        } catch (IOException | NumberFormatException e) {
            Log.e(TAG, "getDeviceValue: " + e);
        }
        return getMemorySize();
    }
}
