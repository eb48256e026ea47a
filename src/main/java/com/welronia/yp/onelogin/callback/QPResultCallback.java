/*
 * Receives the final result string of a one-login request, whether it succeeded or failed.
 */
package com.welronia.yp.onelogin.callback;

public interface QPResultCallback {
    void onSuccess(String response);

    void onFail(String msg);
}
