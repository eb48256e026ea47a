/*
 * Gives the one-login code its own SharedPreferences file by reusing the OnePassPrefs accessors
 * under another file name.
 */
package com.welronia.yp.onelogin;

import android.content.Context;

import com.welronia.yp.onepass.OnePassPrefs;

class OneLoginPrefs extends OnePassPrefs {

    private OneLoginPrefs(Context context) {
        super(context, "yp_onelogin");
    }

    /**
     * Builds a new wrapper on each call instead of caching one.
     */
    public static OneLoginPrefs getInstance(Context context) {
        return new OneLoginPrefs(context);
    }
}
