/*
 * Package-private contract behind QPOneLogin, which forwards each of its public calls to the
 * matching method here on the OneLoginTokenProvider that its init builds.
 */
package com.welronia.yp.onelogin;

import android.content.Context;
import android.webkit.WebViewClient;

import com.geetest.onelogin.config.OneLoginThemeConfig;
import com.welronia.yp.onelogin.callback.AbsQPResultCallback;
import com.welronia.yp.onelogin.callback.QPResultCallback;

interface OneLoginApi {
    void preGetToken(QPResultCallback callback);

    void requestToken(OneLoginThemeConfig config, AbsQPResultCallback callback);

    void cancel();

    void dismissAuthActivity();

    void setWebViewClient(WebViewClient client);

    String getSecurityPhone();

    String getSimOperator(Context context);

    boolean isPrivacyChecked();
}
