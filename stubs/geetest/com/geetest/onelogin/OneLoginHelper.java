/*
 * Stand-in for Geetest's OneLogin carrier SDK and its auth page (com.geetest.android:onelogin, not
 * served by any registry here). It reads the SIM (number, operator) from the TelephonyManager of the
 * context given to init. preGetToken checks that there is a number; requestToken shows no page but
 * plays the user's tap on its login button, and answers with a process id and a token made as the
 * OnePass stand-in makes them, which the mobile-auth service (stubs/service) reads back to the number.
 * Answers come on the main looper.
 */
package com.geetest.onelogin;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebViewClient;

import com.geetest.onelogin.config.OneLoginThemeConfig;
import com.geetest.onelogin.listener.AbstractOneLoginListener;
import com.geetest.onepassv2.OnePassHelper;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class OneLoginHelper {
    private static final long ACCESS_CODE_LIFETIME = 2 * 60 * 1000;
    private static final OneLoginHelper instance = new OneLoginHelper();
    private Context context;
    private Handler handler;
    private boolean logEnable;
    private String logTag;
    private String appId;
    private String number;
    private long preGetTokenTime;
    private boolean privacyChecked;

    public static OneLoginHelper with() {
        return instance;
    }

    public void setLogEnable(boolean logEnable, String logTag) {
        this.logEnable = logEnable;
        this.logTag = logTag;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
        this.handler = new Handler(Looper.getMainLooper());
        this.preGetTokenTime = 0;
    }

    public boolean isInitSuccess() {
        return context != null;
    }

    public void preGetToken(String appId, int timeout, AbstractOneLoginListener listener) {
        String simNumber = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getLine1Number();
        JSONObject result = new JSONObject();
        try {
            if (TextUtils.isEmpty(simNumber)) {
                preGetTokenTime = 0;
                result.put("status", 500).put("msg", "no SIM number");
            } else {
                this.appId = appId;
                this.number = simNumber;
                preGetTokenTime = System.currentTimeMillis();
                result.put("status", 200).put("msg", "success").put("operatorType", getSimOperator(context));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        answer(listener, result);
    }

    public boolean isPreGetTokenSuccess() {
        return preGetTokenTime > 0;
    }

    public boolean isAccessCodeExpired() {
        return System.currentTimeMillis() - preGetTokenTime > ACCESS_CODE_LIFETIME;
    }

    public void requestToken(OneLoginThemeConfig config, AbstractOneLoginListener listener) {
        JSONObject result = new JSONObject();
        try {
            if (!isPreGetTokenSuccess()) {
                result.put("status", 500).put("msg", "preGetToken first");
            } else {
                privacyChecked = true;
                String processId = UUID.randomUUID().toString().replace("-", "");
                result.put("status", 200).put("app_id", appId).put("process_id", processId)
                        .put("token", OnePassHelper.token(appId, processId, number))
                        .put("operatorType", getSimOperator(context));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        answer(listener, result);
    }

    private void answer(final AbstractOneLoginListener listener, final JSONObject result) {
        if (logEnable) {
            Log.d(logTag, "answer " + result);
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (result.has("token")) {
                    listener.onLoginButtonClick();
                }
                listener.onResult(result);
            }
        });
    }

    public void dismissAuthActivity() {
        // the stand-in shows no auth page
    }

    public void cancel() {
        handler.removeCallbacksAndMessages(null);
    }

    public void setWebViewClient(WebViewClient client) {
        // the stand-in shows no privacy pages
    }

    public String getSecurityPhone() {
        return isPreGetTokenSuccess() ? number.replaceAll("^(\\d{3})\\d{4}", "$1****") : "";
    }

    public String getSimOperator(Context context) {
        return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSimOperator();
    }

    public boolean isPrivacyChecked() {
        return privacyChecked;
    }
}
