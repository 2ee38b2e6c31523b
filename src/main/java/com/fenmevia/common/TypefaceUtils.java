/*
 * Maps a name to one of the platform's built-in typefaces.
 */
package com.fenmevia.common;

import android.graphics.Typeface;

public class TypefaceUtils {

    public static Typeface getTypeface(String name) {
        if ("DEFAULT_BOLD".equals(name)) {
            return Typeface.DEFAULT_BOLD;
        } else if ("SANS_SERIF".equals(name)) {
            return Typeface.SANS_SERIF;
        } else if ("SERIF".equals(name)) {
            return Typeface.SERIF;
        } else if ("MONOSPACE".equals(name)) {
            return Typeface.MONOSPACE;
        }
        // Any other name, null included, falls back to DEFAULT. Matching is exact and
        // case-sensitive, so "serif" also gets DEFAULT.
        return Typeface.DEFAULT;
    }
}
