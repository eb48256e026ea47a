/*
 * Stand-in for the mobile-auth service that YunpianApi talks to: a small HTTPS server on localhost,
 * keyed from the PKCS12 file that the run names as javax.net.ssl.keyStore (stubs/localhost.p12, whose
 * RSA key pair also serves AppInfoUtils.sign). It issues cids and carrier app ids for the captcha ids
 * registered with it, reads SIM numbers back from carrier tokens, checks signed SMS requests against
 * its own clock (and says that clock in the Date header), and sends SMS codes to an outbox that a run
 * reads, standing in for the SMS gateway. Tests and the example start it in their own JVM.
 */
package mobileauth;

import com.geetest.onepassv2.OnePassHelper;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.net.ssl.SSLServerSocketFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class MobileAuthStub {
    /** cid -> the number that a carrier token or an SMS code proved */
    public final Map<String, String> numbers = new ConcurrentHashMap<>();
    /** phone -> the last SMS code sent to it */
    public final Map<String, String> outbox = new ConcurrentHashMap<>();
    /** how far the service's clock runs ahead of this machine's, in ms */
    public volatile long clockOffset;
    private final Map<String, String> packages = new ConcurrentHashMap<>();
    private final Map<String, String> jyAppIds = new ConcurrentHashMap<>();
    private final Map<String, String[]> smsCodes = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final ServerSocket socket;
    private final PrivateKey key;

    private MobileAuthStub() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.keyStorePassword").toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.keyStore"))) {
            store.load(in, password);
        }
        key = (PrivateKey) store.getKey("localhost", password);
        socket = SSLServerSocketFactory.getDefault().createServerSocket(0, 50, InetAddress.getLoopbackAddress());
    }

    public static MobileAuthStub start() throws Exception {
        final MobileAuthStub stub = new MobileAuthStub();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!stub.socket.isClosed()) {
                    stub.serve();
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
        return stub;
    }

    public String url() {
        return "https://localhost:" + socket.getLocalPort() + "/";
    }

    /** Registers an app: its captcha id (the appId of the requests) and its package name. */
    public void register(String captchaId, String packageName) {
        packages.put(captchaId, packageName);
        jyAppIds.put(captchaId, newId());
    }

    private void serve() {
        try (Socket connection = socket.accept()) {
            // the requests are ASCII JSON, so Content-Length counts chars here
            BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
            String action = in.readLine().split(" ")[1].substring(1);
            int length = 0;
            for (String line = in.readLine(); !line.isEmpty(); line = in.readLine()) {
                if (line.toLowerCase().startsWith("content-length:")) {
                    length = Integer.parseInt(line.substring(15).trim());
                }
            }
            char[] body = new char[length];
            for (int read = 0; read < length; ) {
                read += in.read(body, read, length - read);
            }
            String status = "200 OK";
            String answer;
            try {
                answer = answer(action, new JSONObject(new String(body))).toString();
            } catch (Refusal e) {
                status = "400 Bad Request";
                answer = e.getMessage();
            }
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            String date = DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.ofEpochMilli(now()).atZone(ZoneOffset.UTC));
            OutputStream out = connection.getOutputStream();
            out.write(("HTTP/1.1 " + status + "\r\nDate: " + date + "\r\nContent-Type: application/json\r\nContent-Length: "
                    + bytes.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            out.write(bytes);
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private JSONObject answer(String action, JSONObject in) throws Exception {
        String captchaId = in.optString("appId");
        if (action.equals("api/oneverify/start")) {
            if (!jyAppIds.containsKey(captchaId)) {
                throw new Refusal(40001, "unknown appId " + captchaId);
            }
            return new JSONObject().put("cid", newId()).put("jyAppId", jyAppIds.get(captchaId));
        }
        if (action.equals("api/oneverify/submitToken")) {
            String token = in.optString("token");
            String[] parts = token.split("\\.");
            if (parts.length != 3 || !jyAppIds.containsValue(parts[0])
                    || !token.equals(OnePassHelper.token(parts[0], in.optString("process_id"), parts[1]))) {
                throw new Refusal(40010, "invalid token");
            }
            JSONObject out = new JSONObject();
            if (in.has("phone")) {
                out.put("phone", in.getString("phone")).put("verified", parts[1].equals(in.getString("phone")));
            }
            if (in.has("cid")) {
                numbers.put(in.getString("cid"), parts[1]);
            }
            return out;
        }
        if (action.equals("api/smsverify/start")) {
            String phone = in.optString("phone");
            long timestamp = in.optLong("timestamp");
            if (!packages.containsKey(captchaId)) {
                throw new Refusal(40001, "unknown appId " + captchaId);
            }
            if (!phone.matches("1\\d{10}")) {
                throw new Refusal(40002, "invalid phone number");
            }
            String signed = decrypt(in.optString("sign"));
            String signKey = signed.substring(0, signed.indexOf('}') + 1);
            String s = captchaId + "|" + packages.get(captchaId) + "|" + phone + "|" + timestamp + signKey;
            if (signKey.isEmpty() || !signed.equals(signKey + sha256(s))) {
                throw new Refusal(40003, "bad sign");
            }
            if (Math.abs(timestamp - now()) > 5 * 60 * 1000) {
                throw new Refusal(40020, "timestamp out of range");
            }
            String cid = newId();
            String code = String.format("%06d", random.nextInt(1000000));
            smsCodes.put(cid, new String[] {phone, code});
            outbox.put(phone, code);
            return new JSONObject().put("cid", cid);
        }
        if (action.equals("api/smsverify/verify")) {
            String cid = in.optString("cid");
            String[] sms = smsCodes.get(cid);
            if (sms == null || !sms[1].equals(in.optString("verificationCode"))) {
                throw new Refusal(40004, "wrong verification code");
            }
            smsCodes.remove(cid);
            numbers.put(cid, sms[0]);
            return new JSONObject().put("cid", cid).put("phone", sms[0]);
        }
        throw new Refusal(40400, "unknown action " + action);
    }

    private String decrypt(String sign) {
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, key);
            return new String(cipher.doFinal(Base64.getDecoder().decode(sign)), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return "";
        }
    }

    private static String sha256(String s) throws GeneralSecurityException {
        return String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8))));
    }

    private long now() {
        return System.currentTimeMillis() + clockOffset;
    }

    private static String newId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /** A refusal, sent with 400 as {"code":..,"msg":..}. */
    private static class Refusal extends Exception {
        Refusal(int code, String msg) throws JSONException {
            super(new JSONObject().put("code", code).put("msg", msg).toString());
        }
    }
}
