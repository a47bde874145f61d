/*
 * Sends debug-level messages to Android's Log, under a caller's tag or the fixed tag JDSDK.
 */
package com.jallafen.gamesdk.common.utils_base.utils;

import android.util.Log;

public class LogUtils {
    private static final String TAG = "JDSDK";

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void d(String msg) {
        Log.d(TAG, msg);
    }
}
