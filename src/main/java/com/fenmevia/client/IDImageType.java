package com.fenmevia.client;

/**
 * The ID front image a face matching request sends; its name is the host's idImageType extra.
 */
public enum IDImageType {
    PROCESSED_ID_FRONT;

    public String getIDImageType() {
        return name();
    }
}
