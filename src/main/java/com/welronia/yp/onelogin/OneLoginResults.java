/*
 * Adds two fail overloads that turn a JSON reply, or a step and a message, into the msg of a
 * standard fail result.
 */
package com.welronia.yp.onelogin;

import com.welronia.yp.onepass.OnePassJson;

import org.json.JSONObject;

/**
 * 与 QPOnePass 相同格式的结果,另可带上运营商 SDK 的返回或出错的步骤。
 */
class OneLoginResults extends OnePassJson {

    static String fail(int code, JSONObject result) {
        return fail(code, result.toString());
    }

    /**
     * For example, step "auth" with msg "timeout" gives msg "auth: timeout".
     */
    static String fail(int code, String step, String msg) {
        return fail(code, step + ": " + msg);
    }
}
