/*
 * Saves one string under a key through PreferenceStore, adding no logic of its own.
 */
package com.fenmevia.storage;

import android.content.Context;

import com.fenmevia.common.PreferenceStore;

public class LocalStore {

    public static void save(Context context, String key, String value) {
        PreferenceStore.putString(context, key, value);
    }
}
