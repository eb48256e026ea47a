/*
 * Stand-in for the listener of Geetest's OnePass carrier SDK (not served by any registry here):
 * what OnePassHelper.getToken answers, on the main looper.
 */
package com.geetest.onepassv2.listener;

import org.json.JSONObject;

public interface OnePassListener {
    void onTokenSuccess(JSONObject jsonObject);

    void onTokenFail(JSONObject jsonObject);
}
