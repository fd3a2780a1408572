/*
 * Thin wrappers that send debug, info and error messages to Android's log under one fixed tag.
 */
package com.valmeza.intention.util;

import android.util.Log;

public class MyLog {
    private static final String TAG = "Intention";

    public static void debug(String msg) {
        Log.d(TAG, msg);
    }

    public static void info(String msg) {
        Log.i(TAG, msg);
    }

    public static void error(String msg) {
        Log.e(TAG, msg);
    }
}
