/*
 * The kind of card image; CARD is the only value.
 */
package com.fenmevia.client;

public enum CardImageType {
    CARD
}
