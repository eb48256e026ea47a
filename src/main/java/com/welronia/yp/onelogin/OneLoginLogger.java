/*
 * Writes log lines under one tag; debug messages appear only while QPOneLogin.debugLog is set,
 * while errors are always written.
 */
package com.welronia.yp.onelogin;

import android.util.Log;

class OneLoginLogger {
    private static final String TAG = "QPOneLogin";

    static void debug(String msg) {
        if (QPOneLogin.debugLog) {
            Log.d(TAG, msg);
        }
    }

    static void error(String msg) {
        Log.e(TAG, msg);
    }
}
