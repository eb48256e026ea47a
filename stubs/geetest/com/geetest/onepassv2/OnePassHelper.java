/*
 * Stand-in for Geetest's OnePass carrier SDK (com.geetest.android:onepass, not served by any registry
 * here). Where the carrier reads the SIM on a device, this reads the number from the TelephonyManager
 * of the context given to init, and hands back a process id and a token that the mobile-auth service
 * (stubs/service) reads that number back from. OneLoginHelper's stand-in makes its tokens here too.
 */
package com.geetest.onepassv2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.geetest.onepassv2.listener.OnePassListener;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class OnePassHelper {
    private static final OnePassHelper instance = new OnePassHelper();
    private Context context;
    private Handler handler;
    private boolean logEnable;
    private String logTag;

    public static OnePassHelper with() {
        return instance;
    }

    public void setLogEnable(boolean logEnable, String logTag) {
        this.logEnable = logEnable;
        this.logTag = logTag;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
        this.handler = new Handler(Looper.getMainLooper());
    }

    public void getToken(String phone, String appId, final OnePassListener listener) {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        final String number = telephony.getLine1Number();
        final JSONObject result = new JSONObject();
        try {
            if (TextUtils.isEmpty(number)) {
                result.put("status", 500).put("msg", "no SIM number");
            } else {
                String processId = UUID.randomUUID().toString().replace("-", "");
                result.put("status", 200).put("process_id", processId).put("token", token(appId, processId, number));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        if (logEnable) {
            Log.d(logTag, "getToken " + phone + " " + result);
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(number)) {
                    listener.onTokenFail(result);
                } else {
                    listener.onTokenSuccess(result);
                }
            }
        });
    }

    public void cancel() {
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * The carrier's token: the app id it was asked for, the SIM number, and a digest that binds both to the process id.
     */
    public static String token(String appId, String processId, String number) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((appId + "|" + processId + "|" + number).getBytes(StandardCharsets.UTF_8));
            return appId + "." + number + "." + String.format("%064x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
