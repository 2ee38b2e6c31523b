package com.dalrano.signcapture.constants;

/**
* 
* Signature Capture Directory Constants
*
*/
public class SignCaptureDirectoryConstants {

    /**
     * Appended to the external storage root, with slashes on both sides as a path segment.
     */
    public static final String SEGURI_DATA ="/DalraNo/";

}
