/*
 * Intent extra key constants, plus mutable static fields that hold connection and conference
 * state. As plain statics, their values last for the life of the process until some code resets
 * them.
 */
package com.fenmevia.common;

import org.json.JSONObject;

/**
 * Bundle key names, and the state the screens share while one of them runs.
 */
public class ExtraKeys {

    public static final String PORTRAIT_MODE = "PORTRAIT_MODE";
    public static final String CARD_WIDTH = "CARD_WIDTH";
    public static final String CARD_HEIGHT = "CARD_HEIGHT";

    public static int connectAttemptCount = 0;
    public static boolean deviceTypeChanged = false;
    public static boolean deviceConnected = false;
    public static int captureMode = 0;

    public static String conferenceId = "";
    public static String videoConferenceId = "";
    public static String applicationCode = "";
    public static String requestSource = "";
    public static String conferenceServerUrl = "";
    /**
     * Starts as an empty JSON object rather than null.
     */
    public static JSONObject conferenceConfig = new JSONObject();
    public static String source = "";
    public static String destination = "";
    public static String appName = "";
    public static String targetOrigin = "";
    public static int exitCode = 0;
    public static int conferenceStatus = 0;
    public static boolean conferenceExited = false;
}
