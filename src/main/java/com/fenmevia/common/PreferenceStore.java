/*
 * Reads and writes strings in one private SharedPreferences file. The methods without a Context
 * take it from ActivityConfigurer.getContext(), so they act on whatever context that call returns.
 */
package com.fenmevia.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's SharedPreferences, on the context of the screen in front.
 */
public class PreferenceStore {

    private static final String PREFERENCES = "ImageProcessingSDK";
    private static final String IMAGE_SIZE = "IMAGE_SIZE";

    public static void putString(String key, String value) {
        putString(ActivityConfigurer.getContext(), key, value);
    }

    public static void putString(Context context, String key, String value) {
        // apply() writes to disk in the background, while the new value is readable at once.
        preferences(context).edit().putString(key, value).apply();
    }

    public static String getString(String key, String defaultValue) {
        return preferences(ActivityConfigurer.getContext()).getString(key, defaultValue);
    }

    public static void saveImageSize(String imageSize) {
        // The value is stored under the IMAGE_SIZE key, so getString("IMAGE_SIZE", default) reads
        // it back.
        putString(IMAGE_SIZE, imageSize);
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
