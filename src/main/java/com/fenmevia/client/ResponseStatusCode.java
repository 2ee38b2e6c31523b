/*
 * Pairs each capture outcome with a fixed numeric code and message, from 0 for success to 7 for an
 * undetected card.
 */
package com.fenmevia.client;

/**
 * Outcome of a capture screen. getResponse gives the object the listeners receive.
 */
public enum ResponseStatusCode {
    SUCCESS(0, "Success"),
    OPERATION_CANCEL(1, "Operation cancelled by the user"),
    PERMISSION_NOT_GRANTED(2, "Permission not granted"),
    EMPTY_RESPONSE(3, "Empty response"),
    OPERATION_TIMEOUT(4, "Operation timed out"),
    LIVE_FACE_NOT_DETECTED(5, "Live face not detected"),
    SOME_ERROR_OCCURRED(6, "Some error occurred"),
    CARD_NOT_DETECTED(7, "Card not detected");

    private final int code;
    private final String message;

    ResponseStatusCode(int code, String message) {
        this.code = code;
        this.message = message;
    }

    /**
     * Builds a new response on each call, e.g. CARD_NOT_DETECTED gives code 7 with "Card not
     * detected".
     */
    public static ImageProcessingResponse getResponse(ResponseStatusCode status) {
        return new ImageProcessingResponse(status.code, status.message);
    }
}
