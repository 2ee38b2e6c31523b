/*
 * Builds the Device_Data element of a request's Security_Data from the device's manufacturer,
 * model and SDK level.
 */
package com.fenmevia.imageprocessing;

import android.os.Build;

import org.apache.commons.lang3.StringEscapeUtils;

public class SecurityDataBuilder {

    /**
     * The device part of a request's Security_Data.
     */
    public static String build() {
        // Manufacturer and model are free text and may hold characters such as & or <, so they are
        // escaped. SDK_INT is an int and goes in as it is.
        return "<Device_Data>"
                + "<Manufacturer>" + StringEscapeUtils.escapeXml10(Build.MANUFACTURER) + "</Manufacturer>"
                + "<Model>" + StringEscapeUtils.escapeXml10(Build.MODEL) + "</Model>"
                + "<OS_Version>" + Build.VERSION.SDK_INT + "</OS_Version>"
                + "</Device_Data>";
    }

    /**
     * Returns the same string as build().
     */
    public static String getSecurityXml() {
        return build();
    }
}
