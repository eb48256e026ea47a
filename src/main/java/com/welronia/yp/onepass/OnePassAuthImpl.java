/*
 * getToken records the phone, reads the carrier app id from prefs, and asks OnePassHelper for a
 * token. On success, a worker thread submits that token with the phone to YunpianApi.submitToken,
 * and the handler posts the outcome back to the callback. On SDK failure, the callback gets code
 * -4 at once. cancel passes straight to the SDK.
 */
package com.welronia.yp.onepass;

import android.content.Context;
import android.os.Handler;

import com.geetest.onepassv2.OnePassHelper;
import com.geetest.onepassv2.listener.OnePassListener;
import com.welronia.yp.onepass.YunpianApi.Result;
import com.welronia.yp.onepass.callback.QPResultCallback;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 本机号码校验:运营商 SDK 取 token,连同手机号提交给服务端,由服务端判断是否为本机号码。
 */
class OnePassAuthImpl extends OnePassAuthBase {
    private Context context;
    private Handler handler;
    private String captchaId;

    OnePassAuthImpl(Context context, Handler handler, String captchaId) {
        this.context = context;
        this.handler = handler;
        this.captchaId = captchaId;
    }

    @Override
    void getToken(final String phone, final QPResultCallback callback) {
        this.phone = phone;
        // Falls back to an empty string when no id has been saved, and the SDK is called with it
        // anyway.
        String jyAppId = OnePassPrefs.getInstance(context).getJyAppId();
        OnePassHelper.with().getToken(phone, jyAppId, new OnePassListener() {
            @Override
            public void onTokenSuccess(final JSONObject jsonObject) {
                // A new thread is started for each token to run submitToken, and handler.post
                // returns the outcome, so the callback runs on the handler's thread and not on the
                // worker.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Map<String, Object> map = new HashMap<String, Object>();
                        // captchaId is sent under the key appId; it is separate from the carrier
                        // jyAppId used above.
                        map.put("appId", captchaId);
                        map.put("phone", phone);
                        // optString gives "" for a missing token or process_id, so the submission
                        // still goes out.
                        map.put("token", jsonObject.optString("token"));
                        map.put("process_id", jsonObject.optString("process_id"));
                        map.put("provider", "geetest");
                        final Result<JSONObject> result = YunpianApi.submitToken(map);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (result.isSuccess()) {
                                    callback.onSuccess(result.getBody().toString());
                                } else {
                                    OnePassLogger.error("getToken submitToken fail result = " + result.toString());
                                    // The server's code and message pass unchanged into the fail
                                    // JSON.
                                    callback.onFail(OnePassJson.fail(result.getCode(), result.getMsg()));
                                }
                            }
                        });
                    }
                }).start();
            }

            @Override
            public void onTokenFail(JSONObject jsonObject) {
                OnePassLogger.error("getToken fail " + jsonObject.toString());
                // Code -4 is used here for token failures, with the SDK's whole JSON as msg. This
                // path calls the callback directly, without going through handler.
                callback.onFail(OnePassJson.fail(-4, jsonObject.toString()));
            }
        });
    }

    @Override
    void cancel() {
        // Stops only the SDK request. A token that was already handed to the worker thread is
        // still submitted.
        OnePassHelper.with().cancel();
    }
}
