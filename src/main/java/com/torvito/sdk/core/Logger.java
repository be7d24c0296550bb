/*
 * Writes debug messages to the Android log under the Torvito tag.
 */
package com.torvito.sdk.core;

import android.util.Log;

public class Logger {
    public static final String TAG = "Torvito";

    public static void d(String message) {
        Log.d(TAG, message);
    }
}
