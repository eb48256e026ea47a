/*
 * Lets callers implement only onSuccess and onFail, because every auth-page event hook here has an
 * empty body.
 */
package com.welronia.yp.onelogin.callback;

import android.app.Activity;

/**
 * requestToken 的回调:授权页上的各个事件默认不处理。
 */
public abstract class AbsQPResultCallback implements QPResultCallback {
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
