/*
 * Switches the app's language at run time: applyLanguage forwards to setLocale, which sets the JVM
 * default locale and rewrites the context's resource configuration so later resource lookups use
 * that language.
 */
package com.fenmevia.common;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

public class LocaleSetup {

    /**
     * Switches the context's resources to the language; "" or null leaves the locale alone.
     */
    public static void setLocale(Context context, String language) {
        if (StringUtils.isEmpty(language)) {
            return;
        }
        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        // The current configuration is copied so only the locale changes and every other setting
        // stays as it is.
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(locale);
        context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
    }

    public static void applyLanguage(Context context, String language) {
        setLocale(context, language);
    }
}
