/*
 * Builds its whole UI in code as one vertical column. The send button asks QPOnePass for a code
 * and stores the returned cid. The verify button sends that cid with the typed code; on success it
 * passes the response to QPOnePass's SMS callback and closes the page. Each lifecycle method
 * forwards its event to the lifecycle callbacks that QPOnePass supplied when the activity was
 * created.
 */
package com.welronia.yp.onepass;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welronia.yp.onepass.callback.QPResultCallback;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 短信验证码页:输入手机号获取验证码,输入验证码完成校验。
 */
public class ActivityYunpianSMSVerification extends Activity {
    private Application.ActivityLifecycleCallbacks lifecycleCallbacks;
    private EditText phoneEdit;
    private EditText codeEdit;
    private TextView messageView;
    /**
     * Stays null until a send succeeds, and each verify call passes whatever value it holds. A
     * later successful send replaces it.
     */
    private String cid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read only once, here, so callbacks set on QPOnePass after this activity is created are
        // not seen by its later lifecycle methods.
        lifecycleCallbacks = QPOnePass.getInstance().getLifecycleCallbacks();
        phoneEdit = new EditText(this);
        phoneEdit.setHint("手机号");
        phoneEdit.setInputType(InputType.TYPE_CLASS_PHONE);
        Button sendButton = new Button(this);
        sendButton.setText("获取验证码");
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The phone text is trimmed but not otherwise checked before the request.
                QPOnePass.getInstance().requestSmsCode(phoneEdit.getText().toString().trim(), new QPResultCallback() {
                    @Override
                    public void onSuccess(String response) {
                        try {
                            // If the response is not JSON or has no cid, the catch shows the raw
                            // response and the earlier cid stays in place.
                            cid = new JSONObject(response).getString("cid");
                            messageView.setText("验证码已发送");
                        } catch (JSONException e) {
                            messageView.setText(response);
                        }
                    }

                    @Override
                    public void onFail(String msg) {
                        // messageOf unwraps nested code/msg JSON, so the user sees only the
                        // innermost message.
                        messageView.setText(messageOf(msg));
                    }
                });
            }
        });
        codeEdit = new EditText(this);
        codeEdit.setHint("验证码");
        codeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        Button verifyButton = new Button(this);
        verifyButton.setText("验证");
        verifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                QPOnePass.getInstance().verifySmsCode(cid, codeEdit.getText().toString().trim(), new QPResultCallback() {
                    @Override
                    public void onSuccess(String response) {
                        // The caller's SMS callback is read at success time. If none is set, the
                        // response is dropped but the page still closes.
                        QPResultCallback callback = QPOnePass.getInstance().getSmsCallback();
                        if (callback != null) {
                            callback.onSuccess(response);
                        }
                        // The page closes only on success; a failure keeps it open and shows the
                        // message.
                        finish();
                    }

                    @Override
                    public void onFail(String msg) {
                        messageView.setText(messageOf(msg));
                    }
                });
            }
        });
        // The listeners above use messageView before this assignment. That works because they read
        // it only when clicked, which happens after onCreate has finished.
        messageView = new TextView(this);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(phoneEdit);
        layout.addView(sendButton);
        layout.addView(codeEdit);
        layout.addView(verifyButton);
        layout.addView(messageView);
        setContentView(layout);
        // Reported after setContentView, so the layout is already in place when a listener sees
        // the created activity.
        if (lifecycleCallbacks != null) {
            lifecycleCallbacks.onActivityCreated(this, savedInstanceState);
        }
    }

    /**
     * 服务端的 msg 可能又是一层 {"code":..,"msg":..},取最里面的 msg。
     */
    private static String messageOf(String result) {
        try {
            // Recurses while the text parses as a JSON object with msg. Example:
            // {"code":1,"msg":"{\"code\":2,\"msg\":\"bad code\"}"} becomes the inner object and
            // then "bad code"; that text does not parse, so it is returned.
            return messageOf(new JSONObject(result).getString("msg"));
        } catch (JSONException e) {
            // Text that is not a JSON object, or that has no msg, ends the recursion and is
            // returned unchanged.
            return result;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Each lifecycle override calls super first and then reports the event only when callbacks
        // were supplied.
        if (lifecycleCallbacks != null) {
            lifecycleCallbacks.onActivityStarted(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (lifecycleCallbacks != null) {
            lifecycleCallbacks.onActivityResumed(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (lifecycleCallbacks != null) {
            lifecycleCallbacks.onActivityPaused(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (lifecycleCallbacks != null) {
            lifecycleCallbacks.onActivityStopped(this);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (lifecycleCallbacks != null) {
            // Passes the same outState bundle, so a callback can add its own entries to what is
            // saved.
            lifecycleCallbacks.onActivitySaveInstanceState(this, outState);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (lifecycleCallbacks != null) {
            lifecycleCallbacks.onActivityDestroyed(this);
        }
    }
}
