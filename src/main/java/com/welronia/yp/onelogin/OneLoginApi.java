package com.welronia.yp.onelogin;

import android.content.Context;
import android.webkit.WebViewClient;

import com.geetest.onelogin.config.OneLoginThemeConfig;
import com.welronia.yp.onelogin.callback.AbsQPResultCallback;
import com.welronia.yp.onelogin.callback.QPResultCallback;

interface OneLoginApi {
    void preGetToken2(QPResultCallback callback);

    void requestToken2(OneLoginThemeConfig config, AbsQPResultCallback callback);

    void cancel2();

    void dismissAuthActivity2();

    void setWebViewClient2(WebViewClient client);

    String getSecurityPhone2();

    String getSimOperator2(Context context);

    boolean isPrivacyChecked2();
}
