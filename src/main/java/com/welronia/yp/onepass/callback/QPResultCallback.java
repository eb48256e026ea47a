/*
 * Receives one result string: the success response, or a failure JSON holding code and msg.
 */
package com.welronia.yp.onepass.callback;

public interface QPResultCallback {
    void onSuccess(String response);

    void onFail(String msg);
}
