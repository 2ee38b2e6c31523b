package com.fenmevia.client;

/**
 * Status code and message that a capture screen hands to the host's listener.
 */
public class ImageProcessingResponse {
    private final int code;
    private final String message;

    public ImageProcessingResponse(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return code + " " + message;
    }
}
