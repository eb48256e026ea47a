/*
 * Stand-in for the listener of Geetest's OneLogin carrier SDK (not served by any registry here):
 * the result of preGetToken or requestToken, and the auth page's events.
 */
package com.geetest.onelogin.listener;

import android.app.Activity;

import org.json.JSONObject;

public abstract class AbstractOneLoginListener {
    public abstract void onResult(JSONObject jsonObject);

    public void onPrivacyClick(String privacyName, String privacyUrl) {
    }

    public void onPrivacyCheckBoxClick(boolean isCheck) {
    }

    public void onAuthWebActivityCreate(Activity webActivity) {
    }

    public void onAuthActivityCreate(Activity activity) {
    }

    public void onLoginButtonClick() {
    }
}
