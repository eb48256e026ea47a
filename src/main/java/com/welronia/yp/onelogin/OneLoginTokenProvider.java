/*
 * Gets a one-tap login token for the current SIM through OneLoginHelper and registers it with the
 * backend through YunpianApi. preGetToken calls startOneVerify on a new thread, stores the encoded
 * result as the helper's app id along with a timestamp, keeps the returned cid, and then asks the
 * helper to pre-fetch. requestToken starts a session and initialises the helper if needed. When a
 * valid pre-fetch exists it goes straight to requestTokenInternal; otherwise it runs preGetToken
 * first. requestTokenInternal shows the auth screen, submits the resulting token with the shared
 * cid, and posts the submit outcome through the handler. The other methods pass straight through
 * to the helper.
 */
package com.welronia.yp.onelogin;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.webkit.WebViewClient;

import com.geetest.onelogin.OneLoginHelper;
import com.geetest.onelogin.config.OneLoginThemeConfig;
import com.geetest.onelogin.listener.AbstractOneLoginListener;
import com.welronia.yp.onelogin.callback.AbsQPResultCallback;
import com.welronia.yp.onelogin.callback.QPResultCallback;
import com.welronia.yp.onepass.YunpianApi;
import com.welronia.yp.onepass.YunpianApi.Result;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class OneLoginTokenProvider implements OneLoginApi {

    private Context context;
    /**
     * Failure and submit results are posted here, so those callbacks run on whichever thread owns
     * this handler's looper.
     */
    private Handler handler;
    private String appId;
    /**
     * Set only when a preGetToken start call succeeds, and overwritten by each later success.
     * requestTokenInternal reads it for the submit request and for the JSON returned to the
     * caller, so it stays null until the first successful start.
     */
    private String cid;

    OneLoginTokenProvider(Context context, Handler handler, String appId) {
        this.context = context;
        this.handler = handler;
        this.appId = appId;
    }

    /**
     * Returns at once because all work runs on a new thread. A failed start call is posted through
     * the handler. The helper's pre-fetch result, by contrast, is delivered from inside its
     * listener without posting, so the callback may run on different threads. The callback may be
     * null, which is why every use is guarded.
     */
    @Override
    public void preGetToken(@Nullable final QPResultCallback callback) {
        OneLoginLogger.debug("preGetToken start");
        QPOneLogin.getInstance().prepare();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // This is a blocking network call, which is why it runs off the calling thread.
                final Result<JSONObject> result = YunpianApi.startOneVerify(context, appId);
                OneLoginLogger.debug("preGetToken start result = " + result.toString());
                if (result.isSuccess()) {
                    // The encoded start body becomes the helper's app id. It is saved with the
                    // current time under KEY_LAST_UPDATE_JY_APP_ID_TIME so its age can be checked
                    // later.
                    final String jyAppId = OneLoginResults.encode(result.getBody());
                    OneLoginPrefs.getInstance(context).saveJyAppId(jyAppId);
                    OneLoginPrefs.getInstance(context).putLong("KEY_LAST_UPDATE_JY_APP_ID_TIME", System.currentTimeMillis());
                    cid = result.getBody().optString("cid");
                    OneLoginLogger.debug("preGetToken wait for result");
                    // 15000 is the time limit handed to the helper for the pre-fetch.
                    OneLoginHelper.with().preGetToken(jyAppId, 15000, new AbstractOneLoginListener() {
                        @Override
                        public void onResult(JSONObject jsonObject) {
                            try {
                                OneLoginLogger.debug("preGetToken result = " + jsonObject.toString());
                                // getInt throws if status is missing, which sends the flow to the
                                // JSONException branch and fails with code -1.
                                int status = jsonObject.getInt("status");
                                // Status 200 builds a success JSON that adds msg, operatorType,
                                // status and the cid from the start call. Any other status fails
                                // with -4 and the helper's raw result.
                                if (status == 200) {
                                    JSONObject body = new JSONObject(OneLoginResults.success());
                                    body.put("msg", jsonObject.optString("msg"));
                                    body.put("operatorType", jsonObject.optString("operatorType"));
                                    body.put("status", status);
                                    body.put("cid", cid);
                                    if (callback != null) {
                                        callback.onSuccess(body.toString());
                                    }
                                } else {
                                    if (callback != null) {
                                        callback.onFail(OneLoginResults.fail(-4, jsonObject));
                                    }
                                }
                            } catch (JSONException e) {
                                OneLoginLogger.error("preGetToken JSONException " + e.toString());
                                if (callback != null) {
                                    callback.onFail(OneLoginResults.fail(-1, "preGetToken JSONException " + e.toString()));
                                }
                            }
                        }
                    });

                } else {
                    OneLoginLogger.error("preGetToken start error " + result.toString());
                    if(callback != null) {
                        // Posted so that the start failure reaches the callback on the handler's
                        // thread rather than on this worker thread.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onFail(OneLoginResults.fail(result.getCode(), "preGetToken start", result.getMsg()));
                            }
                        });
                    }
                }

            }
        }).start();

    }

    /**
     * Expects a prior successful preGetToken so that cid is set. Session steps run in a fixed
     * order: beginAuth before the auth screen opens, markAuthResult when the helper answers, then
     * markSubmitted and finish only after the backend accepts the token.
     */
    private void requestTokenInternal(@NonNull final OneLoginThemeConfig config, final OneLoginSession session, @NonNull final AbsQPResultCallback callback) {
        try {
            session.beginAuth();
            OneLoginLogger.debug("requestToken wait for result");
            QPOneLogin.getInstance().prepare();
            // Apart from onResult, the listener only forwards the auth screen's privacy, activity
            // and login-button events to the caller's callback unchanged.
            OneLoginHelper.with().requestToken(config, new AbstractOneLoginListener() {
                @Override
                public void onResult(final JSONObject jsonObject) {
                    try {
                        session.markAuthResult();
                        OneLoginLogger.debug("requestToken result = " + jsonObject.toString());
                        int status = jsonObject.getInt("status");
                        if (status == 200) {
                            // submitToken does blocking network I/O, so it runs on its own thread
                            // instead of inside the helper's listener.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // The request carries the cid from the start call, the token
                                    // and process_id from the helper, the whole helper result as
                                    // pparams, and the session's extension.
                                    Map<String, Object> map = new HashMap<String, Object>();
                                    map.put("cid", cid);
                                    map.put("token", jsonObject.optString("token"));
                                    map.put("process_id", jsonObject.optString("process_id"));
                                    map.put("provider", "geetest");
                                    map.put("pparams", jsonObject);
                                    map.put("extension", session.getExtension());
                                    final Result<JSONObject> submitTokenResult = YunpianApi.submitToken(map);
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (submitTokenResult.isSuccess()) {
                                                // Before the helper result goes back to the caller,
                                                // cid is added and app_id, process_id and token are
                                                // removed, so the callback never sees the token; an
                                                // SDK version tag is added as well.
                                                try {
                                                    jsonObject.put("cid", cid);
                                                    jsonObject.remove("app_id");
                                                    jsonObject.remove("process_id");
                                                    jsonObject.remove("token");
                                                    jsonObject.put("sdk", "v2.0.2");
                                                } catch (JSONException e) {
                                                    // A failed edit is only logged. The session still
                                                    // finishes and the callback gets the JSON as far as
                                                    // it was edited.
                                                    OneLoginLogger.error("requestToken submitToken put cid error " + jsonObject);
                                                }
                                                session.markSubmitted();
                                                session.finish();
                                                callback.onSuccess(jsonObject.toString());
                                            } else {
                                                // On a submit failure the session is neither marked
                                                // submitted nor finished, and only the backend
                                                // message is passed on.
                                                callback.onFail(submitTokenResult.getMsg());
                                                OneLoginLogger.error("requestToken submitToken fail result = " + jsonObject.toString());
                                            }

                                        }
                                    });
                                }
                            }).start();
                        } else {
                            // The auth screen is closed before failing with -5, so a rejected
                            // token request does not leave it on screen.
                            OneLoginHelper.with().dismissAuthActivity();
                            callback.onFail(OneLoginResults.fail(-5, jsonObject));
                        }
                    } catch (JSONException e) {
                        OneLoginLogger.error("requestToken JSONException " + e.toString());
                        callback.onFail(OneLoginResults.fail(-1, "requestToken JSONException"));
                    }

                }

                @Override
                public void onPrivacyClick(String privacyName, String privacyUrl) {
                    callback.onPrivacyClick(privacyName, privacyUrl);
                }

                @Override
                public void onPrivacyCheckBoxClick(boolean isCheck) {
                    callback.onPrivacyCheckBoxClick(isCheck);
                }

                @Override
                public void onAuthWebActivityCreate(Activity webActivity) {
                    callback.onAuthWebActivityCreate(webActivity);
                }

                @Override
                public void onAuthActivityCreate(Activity activity) {
                    callback.onAuthActivityCreate(activity);
                }

                @Override
                public void onLoginButtonClick() {
                    callback.onLoginButtonClick();
                }

            });
        } catch (final NullPointerException e) {
            OneLoginLogger.error("requestToken NullPointerException = " + e.toString());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onFail(OneLoginResults.fail(-1, e.toString()));
                }
            });
        }
    }


    /**
     * This and the following methods delegate directly to OneLoginHelper and keep no state of
     * their own.
     */
    @Override
    public void cancel() {
        OneLoginHelper.with().cancel();
    }

    @Override
    public void dismissAuthActivity() {
        OneLoginHelper.with().dismissAuthActivity();
    }

    @Override
    public void setWebViewClient(WebViewClient client) {
        OneLoginHelper.with().setWebViewClient(client);
    }

    @Override
    public String getSecurityPhone() {
        return OneLoginHelper.with().getSecurityPhone();
    }

    @Override
    public String getSimOperator(Context context) {
        return OneLoginHelper.with().getSimOperator(context);
    }

    @Override
    public boolean isPrivacyChecked() {
        return OneLoginHelper.with().isPrivacyChecked();
    }

    /**
     * Each call gets a fresh session. If the helper is not initialised and a context exists, it is
     * initialised here on the calling thread; the rest runs on a new thread.
     */
    @Override
    public void requestToken(@NonNull final OneLoginThemeConfig config, @NonNull final AbsQPResultCallback callback) {

        final OneLoginSession session = new OneLoginSession();
        session.start();

        if (!OneLoginHelper.with().isInitSuccess() && context != null) {
            OneLoginHelper.with().init(context);
            OneLoginLogger.debug("requestToken auto init sdk");
        }
        OneLoginLogger.debug("requestToken start");
        new Thread(new Runnable() {
            @Override
            public void run() {
                session.beginTokenRequest();
                // The stored pre-fetch is reused only while the helper reports success and an
                // unexpired access code; otherwise preGetToken runs again.
                if (OneLoginHelper.with().isPreGetTokenSuccess() && !OneLoginHelper.with().isAccessCodeExpired()) {
                    session.markTokenReady();
                    OneLoginLogger.debug("requestToken valid then request");
                    requestTokenInternal(config, session, callback);
                } else {
                    OneLoginLogger.debug("requestToken auto getToken isPreGetToken Success = " + OneLoginHelper.with().isPreGetTokenSuccess() + " isExpired " + OneLoginHelper.with().isAccessCodeExpired());
                    // This nested preGetToken starts yet another thread. Its success continues
                    // from the helper listener's thread, and its failure message reaches the
                    // caller unchanged.
                    preGetToken(new QPResultCallback() {
                        @Override
                        public void onSuccess(String response) {
                            OneLoginLogger.debug("requestToken auto getToken suc");
                            session.markTokenReady();
                            requestTokenInternal(config, session, callback);
                        }

                        @Override
                        public void onFail(String msg) {
                            OneLoginLogger.error("requestToken auto getToken fail: message = " + msg);
                            callback.onFail(msg);
                        }

                    });
                }
            }
        }).start();
    }
}
