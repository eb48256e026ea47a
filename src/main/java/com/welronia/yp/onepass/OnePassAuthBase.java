/*
 * Abstract token-based number check. The subclass records the phone passed to getToken in phone,
 * and getPhone returns it.
 */
package com.welronia.yp.onepass;

import com.welronia.yp.onepass.callback.QPResultCallback;

abstract class OnePassAuthBase {
    protected String phone;

    abstract void getToken(String phone, QPResultCallback callback);

    abstract void cancel();

    String getPhone() {
        return phone;
    }
}
