/*
 * Two image kinds: the processed front image and the back image.
 */
package com.fenmevia.client;

public enum ImageType {
    FRONT_PROCESSED, BACK
}
