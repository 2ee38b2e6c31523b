/*
 * Stand-in for Firebase ML Vision (com.google.firebase:firebase-ml-vision, not served by the
 * registries this build reaches): only the members this project calls.
 */
package com.google.firebase.ml.common;

public class FirebaseMLException extends Exception {

    public FirebaseMLException(String message) {
        super(message);
    }
}
