package com.fenmevia.common;

import android.app.Activity;
import android.content.Context;
import android.view.WindowManager;

/**
 * Remembers the screen in front for the code that runs outside it.
 */
public class ActivityConfigurer {

    private static Activity currentActivity;

    /**
     * keepScreenOn keeps the display on while the screen is shown.
     */
    public static void configure(Activity activity, boolean keepScreenOn) {
        currentActivity = activity;
        if (keepScreenOn) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    public static void configure(Activity activity) {
        configure(activity, false);
    }

    public static Activity getCurrentActivity() {
        return currentActivity;
    }

    public static Context getContext() {
        return currentActivity == null ? null : currentActivity.getApplicationContext();
    }
}
