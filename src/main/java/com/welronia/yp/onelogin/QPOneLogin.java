/*
 * A lazily created, process-wide singleton that fronts the Geetest OneLogin SDK for the host app.
 * init must run first. It sets the SDK's logging from debugLog, initialises OneLoginHelper with
 * the application context, and builds the OneLoginTokenProvider that every other public method
 * forwards to. Before init, api is null, so those calls fail with a NullPointerException. Calling
 * init again replaces the provider, as the tests do when they switch app ids.
 */
package com.welronia.yp.onelogin;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.webkit.WebViewClient;

import com.geetest.onelogin.OneLoginHelper;
import com.geetest.onelogin.config.OneLoginThemeConfig;
import com.welronia.yp.onelogin.callback.AbsQPResultCallback;
import com.welronia.yp.onelogin.callback.QPResultCallback;

public class QPOneLogin {
    /**
     * This flag is read when prepare runs, as init does, so setting it later has no effect until
     * prepare runs again.
     */
    public static boolean debugLog = false;

    private static QPOneLogin instance = null;
    private OneLoginApi api = null;

    private QPOneLogin() {

    }

    public static QPOneLogin getInstance() {
        if (instance == null) {
            synchronized (QPOneLogin.class) {
                // The second check inside the lock means a thread that waited on the lock finds
                // the instance the first thread made and does not create another.
                if (instance == null) {
                    instance = new QPOneLogin();
                }
            }
        }
        return instance;
    }

    public void init(Context context, String appId) {
        // Only the application context is passed on, so an Activity given as context is not held
        // by the SDK or the provider.
        Context appContext = context.getApplicationContext();
        // The log switch is set before OneLoginHelper.init, so the SDK starts with the chosen
        // logging.
        prepare();
        OneLoginHelper.with().init(appContext);
        // A new provider replaces any earlier one and carries the appId of this call.
        api = new OneLoginTokenProvider(appContext, new Handler(Looper.getMainLooper()), appId);
    }

    /**
     * 每次调用运营商 SDK 前同步日志开关。
     */
    void prepare() {
        OneLoginHelper.with().setLogEnable(debugLog, "sdk_log");
    }

    public void preGetToken(@Nullable QPResultCallback callback) {
        api.preGetToken(callback);
    }

    public void requestToken(@NonNull OneLoginThemeConfig config, @NonNull AbsQPResultCallback callback) {
        api.requestToken(config, callback);
    }

    public void cancel() {
        api.cancel();
    }

    public void dismissAuthActivity() {
        api.dismissAuthActivity();
    }

    public void setWebViewClient(WebViewClient client) {
        api.setWebViewClient(client);
    }

    public String getSecurityPhone() {
        return api.getSecurityPhone();
    }

    public String getSimOperator(Context context) {
        return api.getSimOperator(context);
    }

    public boolean isPrivacyChecked() {
        return api.isPrivacyChecked();
    }
}
