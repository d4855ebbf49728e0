package com.wellaren.helper;

import android.util.Log;

/**
 * Logs errors that the screens catch and go on from.
 */
public final class ErrorLogger {

    private ErrorLogger() {
    }

    public static void logError(Throwable ex) {
        Log.e("WellaRen", String.valueOf(ex.getMessage()), ex);
    }
}
