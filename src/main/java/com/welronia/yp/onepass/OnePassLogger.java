/*
 * Sends error messages to the system log under one fixed tag, with no debug switch.
 */
package com.welronia.yp.onepass;

import android.util.Log;

public class OnePassLogger {
    private static final String TAG = "QPOnePass";

    public static void error(String msg) {
        Log.e(TAG, msg);
    }
}
