/*
 * Unchecked exception that the signalling listener throws when registration is refused or a
 * message id is unknown.
 */
package com.fenmevia.videoConference;

public class VideoConferenceException extends RuntimeException {

    private static final String TAG = VideoConferenceException.class.getSimpleName();

    public VideoConferenceException(String message) {
        super(message);
    }

    public VideoConferenceException(String message, Throwable cause) {
        super(message, cause);

    }
}
