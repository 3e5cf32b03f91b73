// Stands in for the Adlib ad SDK's AdLogger: writes to the Android log.
package com.rentanix.adlib.util;

import android.util.Log;

public class AdLogger {
    private static final AdLogger instance = new AdLogger();

    public static AdLogger getInstance() {
        return instance;
    }

    public void logDebug(Class<?> from, String message) {
        Log.d(from.getSimpleName(), message);
    }

    public void logError(Class<?> from, String message) {
        Log.e(from.getSimpleName(), message);
    }

    public void logException(Class<?> from, Exception e) {
        Log.e(from.getSimpleName(), e.toString(), e);
    }
}
