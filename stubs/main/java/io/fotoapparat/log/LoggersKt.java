/*
 * Stand-in for Fotoapparat (io.fotoapparat:fotoapparat, not served by the registries this build
 * reaches). The camera is a device: this plain stand-in has no sensor and only the members this
 * project calls.
 */
package io.fotoapparat.log;

import android.content.Context;
import android.util.Log;

public class LoggersKt {

    public static Logger loggers(final Logger... loggers) {
        return new Logger() {
            @Override
            public void log(String message) {
                for (Logger logger : loggers) {
                    logger.log(message);
                }
            }
        };
    }

    public static Logger logcat() {
        return new Logger() {
            @Override
            public void log(String message) {
                Log.d("Fotoapparat", message);
            }
        };
    }

    /** Writes to logcat as well: the stand-in keeps no log file. */
    public static Logger fileLogger(Context context) {
        return logcat();
    }
}
