/*
 * Sends JSON POST requests over HTTPS to the verification backend and wraps each response in a
 * Result. postJson adds the shared headers and writes the body. On 200 it reads and URL-decodes
 * the whole response; on other codes it keeps up to 500 characters of the error body as the
 * message, and on 400 it also stores the server's Date header, as milliseconds, in the body. Each
 * public call builds its parameters, calls postJson on the calling thread, and parses the body
 * into a JSONObject. startSmsVerify also signs its request and, on 400, merges the server time
 * into the error JSON so a caller can retry with it.
 */
package com.welronia.yp.onepass;

import android.content.Context;
import android.support.annotation.WorkerThread;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class YunpianApi {

    /**
     * Filled by QPOnePass.init; while it is null, no shared headers are sent.
     */
    public static Map<String, String> commonHeaders;
    /**
     * Action paths are appended directly to this base, so it must end with a slash.
     */
    public static String serviceUrl = "https://mobileauth.service.example/";

    private static void applyHeaders(URLConnection conn) {
        if (commonHeaders != null) {
            Iterator<String> it = commonHeaders.keySet().iterator();
            while (it.hasNext()) {
                String key = it.next();
                conn.setRequestProperty(key, commonHeaders.get(key));
            }
        }
    }

    @WorkerThread
    private static Result<String> postJson(String action, JSONObject param) {
        final Result<String> result = new Result<>();
        HttpsURLConnection conn = null;
        OutputStream out;
        InputStream in = null;
        try {
            final URL url = new URL(serviceUrl + action);
            conn = (HttpsURLConnection) url.openConnection();
            applyHeaders(conn);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setConnectTimeout(5000);
            out = conn.getOutputStream();
            out.write(param.toString().getBytes());
            out.flush();
            out.close();
            int responseCode = conn.getResponseCode();
            if (HttpURLConnection.HTTP_OK == responseCode) {
                in = conn.getInputStream();
                // The success body is read with no length cap and then URL-decoded as UTF-8, so a
                // literal plus sign in the response becomes a space.
                String body = readStream(in, Integer.MAX_VALUE);
                body = URLDecoder.decode(body, "UTF-8");
                result.setCode(HttpURLConnection.HTTP_OK);
                result.setBody(body);
            } else {
                in = conn.getErrorStream();
                // Error bodies are cut to 500 characters before becoming the message.
                String body = readStream(in, 500);
                result.setCode(conn.getResponseCode());
                result.setMsg(body);
                if (result.getCode() == HttpURLConnection.HTTP_BAD_REQUEST) {
                    // the server time from the Date header is passed on as the body
                    Map<String, String> headers = readHeaders(conn);
                    if (headers.containsKey("Date")) {
                        // Date.parse gives epoch milliseconds, stored as a decimal string.
                        // startSmsVerify relies on this to fill its timestamp field.
                        result.setBody(String.valueOf(Date.parse(headers.get("Date"))));
                    }
                    // If the error body parses as JSON, it is re-serialised as the message;
                    // otherwise the raw text is kept.
                    try {
                        JSONObject jsonBody = new JSONObject(body);
                        result.setMsg(jsonBody.toString());
                    } catch (Exception e) {
                    }
                }
                OnePassLogger.error(url.getPath() + " " + result.toString());
            }

        } catch (Exception e) {
            result.setCode(-1);
            result.setMsg(e.getMessage());
            return result;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
        return result;
    }

    /**
     * Walks header fields by index until getHeaderField returns null. A field without a key is
     * stored under a null key, which LinkedHashMap allows, and a repeated name keeps its last
     * value.
     */
    private static Map<String, String> readHeaders(HttpURLConnection conn) {
        final Map<String, String> headers = new LinkedHashMap<>();
        for (int i = 0; ; i++) {
            String value = conn.getHeaderField(i);
            if (value == null) {
                break;
            }
            headers.put(conn.getHeaderFieldKey(i), value);
        }
        return headers;
    }

    @WorkerThread
    public static Result<JSONObject> startOneVerify(Context context, String appId) {
        Map<String, Object> params = new HashMap<>();
        params.put("appId", appId);
        params.put("clientType", "Android");
        Result<String> httpResult = postJson("api/oneverify/start",
                OnePassJson.toJson(params));
        final Result<JSONObject> result = new Result<>();
        result.setCode(httpResult.getCode());
        result.setMsg(httpResult.getMsg());
        if (httpResult.getCode() == HttpURLConnection.HTTP_OK) {
            try {
                result.setBody(new JSONObject(httpResult.getBody()));
            } catch (JSONException e) {

            }
        }
        return result;
    }

    @WorkerThread
    public static Result<JSONObject> submitToken(Map<String, Object> params) {
        Result<String> httpResult = postJson("api/oneverify/submitToken",
                OnePassJson.toJson(params));
        Result<JSONObject> result = new Result<>();
        result.setCode(httpResult.getCode());
        result.setMsg(httpResult.getMsg());
        if (httpResult.getCode() == HttpURLConnection.HTTP_OK) {
            try {
                result.setBody(new JSONObject(httpResult.getBody()));
            } catch (JSONException e) {

            }
        }
        return result;
    }

    @WorkerThread
    public static Result<JSONObject> startSmsVerify(String packageName, String appId, String phone, long timestamp) {
        String key = "{" + UUID.randomUUID().toString().trim().replaceAll("-", "") + "}";
        String s = appId + "|" + packageName + "|" + phone + "|" + timestamp + key;
        String sign = AppInfoUtils.sign(key + AppInfoUtils.hash(s));
        Map<String, Object> params = new HashMap<>();
        params.put("appId", appId);
        params.put("phone", phone);
        params.put("timestamp", timestamp);
        params.put("sign", sign);
        params.put("clientType", "Android");
        Result<String> httpResult = postJson("api/smsverify/start",
                OnePassJson.toJson(params));
        final Result<JSONObject> result = new Result<>();
        result.setCode(httpResult.getCode());
        result.setMsg(httpResult.getMsg());
        if (httpResult.getCode() == HttpURLConnection.HTTP_OK) {
            try {
                result.setBody(new JSONObject(httpResult.getBody()));
            } catch (JSONException e) {
                // Unlike the other calls, a 200 whose body does not parse is turned into code -1.
                result.setCode(-1);
                result.setMsg(e.toString());
            }
        } else if (httpResult.getCode() == HttpURLConnection.HTTP_BAD_REQUEST) {
            try {
                JSONObject body = new JSONObject(result.getMsg());
                body.put("timestamp", httpResult.getBody());
                result.setBody(body);
            } catch (JSONException e) {
                // A non-JSON error message gives code -1 and an empty body, so requestSmsCode's
                // 400 retry check no longer matches.
                result.setCode(-1);
                result.setBody(new JSONObject());
            }
        }
        return result;
    }

    @WorkerThread
    public static Result<JSONObject> verifySmsCode(Context context, String cid, String verificationCode) {
        Map<String, Object> params = new HashMap<>();
        params.put("cid", cid);
        params.put("verificationCode", verificationCode);
        Result<String> httpResult = postJson("api/smsverify/verify", OnePassJson.toJson(params));
        final Result<JSONObject> result = new Result<>();
        result.setCode(httpResult.getCode());
        result.setMsg(httpResult.getMsg());
        if (httpResult.getCode() == HttpURLConnection.HTTP_OK) {
            try {
                result.setBody(new JSONObject(httpResult.getBody()));

            } catch (JSONException e) {

            }
        }
        return result;
    }

    /**
     * Reads at most count characters, in chunks of up to 1024. For example, with count 500 the
     * buffer holds 500 chars, so a 700-char body yields 500 and the loop ends once count reaches
     * 0.
     */
    private static String readStream(InputStream in, int count) throws IOException {
        Reader reader = new InputStreamReader(in, "UTF-8");
        char[] chars = new char[Math.min(count, 1024)];
        int length;
        StringBuffer buffer = new StringBuffer();
        while ((length = reader.read(chars)) != -1 && count > 0) {
            int min = length > count ? count : length;
            buffer.append(chars, 0, min);
            count -= min;
        }
        return buffer.toString();
    }

    /**
     * Holds an HTTP status (or -1 for a local failure), a message used mostly for errors, and a
     * typed body. isSuccess is true only for code 200, and toString is used in the logs.
     */
    static public class Result<T> {
        private int code;
        private String msg;
        private T body;

        public int getCode() {
            return code;
        }

        public void setCode(int code) {
            this.code = code;
        }

        public String getMsg() {
            return msg;
        }

        public void setMsg(String msg) {
            this.msg = msg;
        }

        public T getBody() {
            return body;
        }

        public void setBody(T body) {
            this.body = body;
        }

        public boolean isSuccess() {
            return this.code == HttpURLConnection.HTTP_OK;
        }

        @Override
        public String toString() {
            return new StringBuilder("code = ")
                    .append(getCode())
                    .append(" msg = ")
                    .append(msg)
                    .append(" body = ")
                    .append(getBody())
                    .toString();
        }
    }
}
