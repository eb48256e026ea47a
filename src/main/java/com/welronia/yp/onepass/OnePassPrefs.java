/*
 * Thin wrapper over one private SharedPreferences file chosen by name. The factory uses
 * "yp_onepass", and subclasses pass their own name. Instances with the same name share one file,
 * so they see each other's writes.
 */
package com.welronia.yp.onepass;

import android.content.Context;
import android.content.SharedPreferences;

public class OnePassPrefs {
    private final SharedPreferences prefs;

    protected OnePassPrefs(Context context, String name) {
        prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * Builds a new wrapper on each call. The platform returns the same SharedPreferences object
     * for a given name within the process.
     */
    public static OnePassPrefs getInstance(Context context) {
        return new OnePassPrefs(context, "yp_onepass");
    }

    public String getString(String key, String defValue) {
        return prefs.getString(key, defValue);
    }

    public void putString(String key, String value) {
        // apply updates memory immediately and writes to disk later, so a get that follows at once
        // already sees the new value.
        prefs.edit().putString(key, value).apply();
    }

    public long getLong(String key, long defValue) {
        return prefs.getLong(key, defValue);
    }

    public void putLong(String key, long value) {
        prefs.edit().putLong(key, value).apply();
    }

    public void saveJyAppId(String jyAppId) {
        putString("KEY_JY_APP_ID", jyAppId);
    }

    public String getJyAppId() {
        // Returns an empty string when no id has been saved.
        return getString("KEY_JY_APP_ID", "");
    }
}
