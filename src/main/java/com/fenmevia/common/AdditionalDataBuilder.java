package com.fenmevia.common;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

public class AdditionalDataBuilder {

    private static final String TAG = "AdditionalDataBuilder";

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
}
