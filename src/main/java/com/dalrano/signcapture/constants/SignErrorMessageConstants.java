/*
 * Holds the message logged when saving a signature image fails.
 */
package com.dalrano.signcapture.constants;

/**
 * 
 * Signature Error Message Constants
 *
 */
public class SignErrorMessageConstants {

    public static final String ERROR_IMAGE_CREATION = "[100] Error  on Image Creation";

}
