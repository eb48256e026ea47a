/*
 * Static helpers that describe the host app for requests: its label, a package/version string, and
 * two identifying headers. It also provides sign, which RSA-encrypts a string under the embedded
 * public key, and hash, which returns a SHA-256 hex digest. Both crypto helpers log the problem
 * and return an empty string on any security exception instead of throwing.
 */
package com.welronia.yp.onepass;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Base64;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.spec.X509EncodedKeySpec;
import java.util.Map;

import javax.crypto.Cipher;

class AppInfoUtils {
    // 服务端的 RSA 公钥,sign 用它加密,只有服务端能解开
    private static final String PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA2QIbEnNXRaru1iNMd3xCv/jlKTEo2w1RXy0F4WSz9Q58wGE+DmhxlpM+ko6AbtdEZbInLXX8xLvlp8VQqDzuiK3BixuvCRq+kNk71oSTXvHdOwFKUxUKP+VqHuCyAJUbGZg/iX/u7rr2SYXCCLzGj/r4YNXfx2VPoghupvRCaw5RM53sHRl9Snkvh3I6IaE/WqdmTpibHtHLMsjzHcM8peutANv7FUOpgjuo/bbf0oImNSFAFKKJ34v4rkg9k2q8qfihtW8ntpM9aubKVmQa7zRd+fECr2TSdacW5vxXW069JcEJ0ucehNDUrfa2xJmbA4ExfpQbPTJs3+JO3YYyxQIDAQAB";

    static String getAppName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    static String getAppInfo(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // Gives, for example, "com.example.app/1.2.0". A null versionName is written out as
            // "null".
            return context.getPackageName() + "/" + info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // If the lookup of the app's own package fails, only the package name is returned.
            return context.getPackageName();
        }
    }

    static void initHeaders(Context context, Map<String, String> headers) {
        headers.put("x-package-name", context.getPackageName());
        // Produces, for example, "Android 13".
        headers.put("x-os", "Android " + Build.VERSION.RELEASE);
    }

    static String sign(String s) {
        try {
            // PKCS#1 v1.5 padding limits the input to the key's modulus length in bytes minus 11.
            // A longer string makes doFinal throw, which is caught here and yields "".
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(PUBLIC_KEY, Base64.DEFAULT))));
            // NO_WRAP keeps the Base64 output on one line with no line breaks.
            return Base64.encodeToString(cipher.doFinal(s.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            OnePassLogger.error("sign fail " + e.toString());
            return "";
        }
    }

    static String hash(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
            // BigInteger with signum 1 reads the bytes as unsigned, and %064x pads with leading
            // zeros, so a digest that starts with zero bytes still gives exactly 64 hex
            // characters.
            return String.format("%064x", new BigInteger(1, digest));
        } catch (GeneralSecurityException e) {
            OnePassLogger.error("hash fail " + e.toString());
            return "";
        }
    }
}
