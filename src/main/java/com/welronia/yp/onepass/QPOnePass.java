/*
 * Keeps process-wide one-pass state: an auth helper built once an app id is available, a
 * main-thread handler, the captcha id, and callbacks for the SMS flow. init creates a client id
 * once, fills YunpianApi.commonHeaders on first use, and either builds the auth helper from a
 * cached app id younger than five minutes or fetches a new id on a background thread. getToken,
 * requestSmsCode and verifySmsCode all pass through ensureInitialized, which re-runs init with the
 * stored values when the helper or the stored app id is missing. Network results are posted to the
 * main thread before callbacks run.
 */
package com.welronia.yp.onepass;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.geetest.onepassv2.OnePassHelper;
import com.welronia.yp.onepass.YunpianApi.Result;
import com.welronia.yp.onepass.callback.QPResultCallback;

import java.util.HashMap;
import java.util.UUID;

import org.json.JSONObject;

public class QPOnePass {
    /**
     * Read by init when it enables SDK logging; setLogEnable updates both this flag and the SDK.
     */
    public static boolean debugLog = false;

    private static QPOnePass instance = null;
    private OnePassAuthBase authHelper = null;
    private Handler mainHandler = null;
    /**
     * True while a background app-id fetch is running. In that state further init calls chain
     * their callback onto initCallback instead of starting another fetch.
     */
    private boolean initializing;
    private Context appContext;
    private Application.ActivityLifecycleCallbacks lifecycleCallbacks;
    private QPResultCallback smsCallback;
    /**
     * Holds the callback for the fetch in flight. The posted runnables read this field when they
     * run, so callers chained onto it before then are notified too.
     */
    private QPResultCallback initCallback;
    private String captchaId;

    private QPOnePass() {

    }

    /**
     * Double-checked lazy creation: the lock is taken only while instance is still null.
     */
    public static QPOnePass getInstance() {
        if (instance == null) {
            synchronized (QPOnePass.class) {
                if (instance == null) {
                    instance = new QPOnePass();
                }
            }
        }
        return instance;
    }

    /**
     * Must run before the other methods, because it sets appContext, captchaId and mainHandler.
     * When the cached app id is fresh, the callback runs synchronously; after a fetch, it runs on
     * the main thread.
     */
    public void init(final Context context, final String captchaId, @NonNull final QPResultCallback callback) {
        OnePassHelper.with().setLogEnable(debugLog, "sdk_log");
        this.appContext = context.getApplicationContext();
        this.captchaId = captchaId;
        mainHandler = new Handler(Looper.getMainLooper());
        OnePassHelper.with().init(context);
        OnePassPrefs prefs = OnePassPrefs.getInstance(context);
        //Client ID
        String clientId = prefs.getString("KEY_STRING_CLIENT_ID", "");
        // The client id is created once and then reused from prefs. For example, a random UUID
        // with its four dashes removed gives 32 hex characters.
        if (TextUtils.isEmpty(clientId)) {
            clientId = UUID.randomUUID().toString().replace("-", "");
            prefs.putString("KEY_STRING_CLIENT_ID", clientId);
        }

        // The header map is built only on the first init, so later calls keep the first captcha id
        // and client id, although initHeaders still runs on the same map every time.
        if (YunpianApi.commonHeaders == null) {
            YunpianApi.commonHeaders = new HashMap<>();
            String ua = AppInfoUtils.getAppName(context) + "/ExampleOneLoginSDK/" + "v2.0.2";
            YunpianApi.commonHeaders.put("User-Agent", ua);
            YunpianApi.commonHeaders.put("x-client-id", clientId);
            YunpianApi.commonHeaders.put("x-app-info", AppInfoUtils.getAppInfo(context));
            YunpianApi.commonHeaders.put("x-captcha-id", captchaId);
        }
        AppInfoUtils.initHeaders(context, YunpianApi.commonHeaders);

        String jyAppId = prefs.getString("KEY_JY_APP_ID", "");
        long jyAppIdTime = prefs.getLong("KEY_LAST_UPDATE_JY_APP_ID_TIME", 0L);
        // A cached app id expires after 5 * 60 * 1000 = 300000 ms. A missing timestamp reads as 0,
        // so an id without one always counts as stale.
        if (System.currentTimeMillis() - jyAppIdTime >= 5 * 60 * 1000) {
            jyAppId = "";  //jyAppId的过期时间为5分钟
        }
        // A fresh cached id skips the network, builds the helper at once and reports success
        // synchronously.
        if (!TextUtils.isEmpty(jyAppId)) {
            authHelper = new OnePassAuthImpl(context, mainHandler, captchaId);
            initializing = false;
            callback.onSuccess(OnePassJson.success());
        } else if (!initializing) {
            initializing = true;
            initCallback = callback;
            // The fetch runs off the calling thread because startOneVerify blocks; every outcome
            // clears initializing on the main thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final Result<JSONObject> result = YunpianApi.startOneVerify(context, captchaId);
                    if (!result.isSuccess()) {
                        OnePassLogger.error("init fail result = " + result.toString());
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                QPOnePass.this.initializing = false;
                                QPOnePass.this.initCallback.onFail(result.getMsg());
                            }
                        });
                    } else {
                        final String jyAppId = OnePassJson.encode(result.getBody());
                        OnePassPrefs.getInstance(context).saveJyAppId(jyAppId);
                        OnePassPrefs.getInstance(context).putLong("KEY_LAST_UPDATE_JY_APP_ID_TIME", System.currentTimeMillis());
                        // Even after HTTP success, an empty encoded id counts as a failure and is
                        // reported with -1.
                        if (!TextUtils.isEmpty(jyAppId)) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    QPOnePass.this.initializing = false;
                                    QPOnePass.this.authHelper = new OnePassAuthImpl(context, mainHandler, captchaId);
                                    QPOnePass.this.initCallback.onSuccess(OnePassJson.success());
                                }
                            });
                        } else {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    QPOnePass.this.initializing = false;
                                    QPOnePass.this.initCallback.onFail(OnePassJson.fail(-1, "init error " + result.getMsg()));
                                }
                            });
                        }
                    }
                }
            }).start();
        } else {
            // 正在初始化:等这次请求的结果一并回调
            final QPResultCallback first = initCallback;
            // Wraps the pending callback so that the first caller and this one receive the same
            // outcome. Each further call nests another wrapper, and callers are notified in call
            // order.
            initCallback = new QPResultCallback() {
                @Override
                public void onSuccess(String response) {
                    first.onSuccess(response);
                    callback.onSuccess(response);
                }

                @Override
                public void onFail(String msg) {
                    first.onFail(msg);
                    callback.onFail(msg);
                }
            };
        }

    }

    /**
     * Delegates to the auth helper only after ensureInitialized succeeds; any init failure reaches
     * the caller as ensureInitialized reports it.
     */
    public void getToken(final String phone, @NonNull final QPResultCallback callback) {
        ensureInitialized(new QPResultCallback() {
            @Override
            public void onSuccess(String response) {
                authHelper.getToken(phone, callback);
            }

            @Override
            public void onFail(String msg) {
                callback.onFail(msg);
            }
        });

    }

    public void cancel() {
        if (authHelper != null) {
            authHelper.cancel();
        }
        // Also drops the lifecycle callbacks registered for the SMS screen.
        lifecycleCallbacks = null;
    }


    /**
     * 获取用户手机号。
     */
    public String getPhone() {
        return authHelper == null ? null : authHelper.getPhone();
    }

    /**
     * Only the latest callback is kept. FLAG_ACTIVITY_NEW_TASK is needed because the activity is
     * started from the application context rather than from an activity, and that context comes
     * from init.
     */
    public void requestSmsToken(@NonNull QPResultCallback callback) {
        this.smsCallback = callback;
        Intent intent = new Intent(appContext, ActivityYunpianSMSVerification.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        appContext.startActivity(intent);
    }

    public void registerSmsAuthActivityLifecycleCallback(Application.ActivityLifecycleCallbacks callbacks) {
        this.lifecycleCallbacks = callbacks;
    }

    /**
     * These getters are package-private, so the stored lifecycle and SMS callbacks can be read
     * back only from within this package.
     */
    Application.ActivityLifecycleCallbacks getLifecycleCallbacks() {
        return lifecycleCallbacks;
    }

    QPResultCallback getSmsCallback() {
        return smsCallback;
    }

    /**
     * Network work runs on a new thread and the result is posted to the main thread. Only HTTP 200
     * counts as success, and the body is passed on as a JSON string.
     */
    void requestSmsCode(final String phone, final @NonNull QPResultCallback callback) {
        ensureInitialized(new QPResultCallback() {
            @Override
            public void onSuccess(String response) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final long currentTime = System.currentTimeMillis();
                        final Result<JSONObject> result = YunpianApi.startSmsVerify(appContext.getPackageName(), captchaId, phone, currentTime);
                        // On HTTP 400 with body code 40020, the request is sent once more. The
                        // retry uses the timestamp that startSmsVerify copied from the server's
                        // Date header in place of the device time, and its code, message and body
                        // replace the first result.
                        if (result.getCode() == java.net.HttpURLConnection.HTTP_BAD_REQUEST && result.getBody().optInt("code") == 40020) {
                            long timestamp = result.getBody().optLong("timestamp");
                            Result<JSONObject> newResult = YunpianApi.startSmsVerify(appContext.getPackageName(), captchaId, phone, timestamp);
                            result.setBody(newResult.getBody());
                            result.setMsg(newResult.getMsg());
                            result.setCode(newResult.getCode());
                        }
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (result.getCode() == java.net.HttpURLConnection.HTTP_OK) {
                                    callback.onSuccess(result.getBody().toString());
                                } else {
                                    callback.onFail(OnePassJson.fail(result.getCode(), result.getMsg()));
                                }
                            }
                        });
                    }
                }).start();
            }

            @Override
            public void onFail(String msg) {
                callback.onFail(msg);
            }
        });

    }

    /**
     * Follows the same pattern as requestSmsCode: a blocking verify call on a new thread, with the
     * result posted to the main thread. There is no retry step.
     */
    void verifySmsCode(final String cid, final String code, final @NonNull QPResultCallback callback) {
        ensureInitialized(new QPResultCallback() {
            @Override
            public void onSuccess(String response) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final Result<JSONObject> result = YunpianApi.verifySmsCode(appContext, cid, code);
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (result.getCode() == java.net.HttpURLConnection.HTTP_OK) {
                                    callback.onSuccess(result.getBody().toString());
                                } else {
                                    callback.onFail(OnePassJson.fail(result.getCode(), result.getMsg()));
                                }
                            }
                        });
                    }
                }).start();
            }

            @Override
            public void onFail(String msg) {
                callback.onFail(msg);
            }
        });

    }

    /**
     * Fails with -2 at once if no captcha id has been set, for example before init was ever
     * called. If the helper is missing or the stored app id is empty, init runs again and any init
     * failure becomes code -3, discarding the original message. Success passes an empty string,
     * which every caller here ignores.
     */
    private void ensureInitialized(@NonNull final QPResultCallback callback) {
        if (TextUtils.isEmpty(captchaId)) {
            callback.onFail(OnePassJson.fail(-2));
            return;
        }
        if (authHelper == null || TextUtils.isEmpty(OnePassPrefs.getInstance(appContext).getJyAppId())) {
            init(appContext, captchaId, new QPResultCallback() {
                @Override
                public void onSuccess(String response) {
                    callback.onSuccess("");
                }

                @Override
                public void onFail(String msg) {
                    callback.onFail(OnePassJson.fail(-3));
                }
            });
            return;
        }
        callback.onSuccess("");
    }

    /**
     * Changes the static flag used by later init calls and also switches SDK logging immediately.
     */
    public void setLogEnable(boolean debugLog) {
        QPOnePass.debugLog = debugLog;
        OnePassHelper.with().setLogEnable(debugLog, "sdk_log");
    }

    public String getSDKVersion() {
        return "v2.0.2";
    }
}
