/*
 * Writes info-level messages to the Android log under one fixed tag.
 */
package cn.calsaza.function.util;

import android.util.Log;

public class Logger {

    private static final String TAG = "Logger";

    public static void i(String message) {
        Log.i(TAG, message);
    }
}
