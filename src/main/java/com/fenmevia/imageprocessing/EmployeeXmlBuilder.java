package com.fenmevia.imageprocessing;

import com.fenmevia.common.AdditionalDataBuilder;

public class EmployeeXmlBuilder {

    /**
     * The children of Employee_Information: one element per key of the JSON object.
     */
    public static String build(String json) {
        return AdditionalDataBuilder.build(json, null, null, null);
    }
}
