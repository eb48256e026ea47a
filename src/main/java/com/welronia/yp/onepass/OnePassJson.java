/*
 * Every result string is a two-key JSON object holding code and msg, built through toJson. encode
 * reads one field from a server reply.
 */
package com.welronia.yp.onepass;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 回调给调用方的结果:{"code":0,"msg":"success"}。
 */
public class OnePassJson {

    public static JSONObject toJson(Map<String, Object> params) {
        return new JSONObject(params);
    }

    public static String success() {
        return result(0, "success");
    }

    public static String fail(int code) {
        // Code -2 gets the not-initialized message; every other code, for example -1, gets the
        // init-failure message.
        return fail(code, code == -2 ? "QPOnePass is not initialized" : "QPOnePass init fail");
    }

    public static String fail(int code, String msg) {
        return result(code, msg);
    }

    private static String result(int code, String msg) {
        // HashMap does not fix key order, so code and msg may appear in either order in the
        // output.
        Map<String, Object> result = new HashMap<>();
        result.put("code", code);
        result.put("msg", msg);
        return toJson(result).toString();
    }

    /**
     * 服务端 api/oneverify/start 返回的运营商 SDK 的 appId。
     */
    public static String encode(JSONObject body) {
        // Both a null body and a body without jyAppId give "".
        return body == null ? "" : body.optString("jyAppId");
    }
}
