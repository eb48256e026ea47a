/*
 * Shared scaffolding for the tests and the example. Loading the class starts the MobileAuthStub
 * service, registers the demo captcha id under the app's package name and points YunpianApi at the
 * service, so all test classes in the JVM share one service. The helpers set the shadowed SIM,
 * init QPOnePass, open the SMS screen and drive it by view position, and record lifecycle calls.
 * Answer collects either SDK's callback, and await pumps the main looper until a result lands, for
 * up to 1000 rounds of about 10 ms each.
 */
package com.welronia.yp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.welronia.yp.onelogin.callback.AbsQPResultCallback;
import com.welronia.yp.onepass.QPOnePass;
import com.welronia.yp.onepass.YunpianApi;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;

import mobileauth.MobileAuthStub;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The host app's side, for the tests and the example: the service stub, the SIM, the SMS screen, callbacks. */
public class HostApp {
    public static final String CAPTCHA_ID = "captcha-demo";
    /**
     * This is a static initialiser, so startService runs once per class loader, when code first
     * touches HostApp.
     */
    public static final MobileAuthStub service = startService();

    private static MobileAuthStub startService() {
        try {
            MobileAuthStub stub = MobileAuthStub.start();
            // The package name is registered with the captcha id because the service rebuilds the
            // signed string of an SMS request from it.
            stub.register(CAPTCHA_ID, RuntimeEnvironment.getApplication().getPackageName());
            YunpianApi.serviceUrl = stub.url();
            return stub;
        } catch (Exception e) {
            // Wrapping the exception as unchecked lets a failed start surface from the class's
            // static initialisation, which fails every test that uses HostApp.
            throw new IllegalStateException(e);
        }
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static void setSim(String number) {
        TelephonyManager telephony = (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
        // The tests pass null here to leave the SIM without a number, so that token calls answer
        // "no SIM number".
        shadowOf(telephony).setLine1Number(number);
        // The operator code is fixed. QPOneLoginTest expects this same value back as operatorType.
        shadowOf(telephony).setSimOperator("46000");
    }

    public static Answer initOnePass(String captchaId) {
        Answer answer = new Answer();
        QPOnePass.getInstance().init(app(), captchaId, answer);
        // Waits on the main looper until init answers, so callers can read success or fail at
        // once. If the wait times out, both are still null.
        return answer.await();
    }

    /** Asks QPOnePass for the SMS screen and opens the screen that it started. */
    @SuppressWarnings("unchecked")
    public static ActivityController<Activity> openSmsScreen(Answer answer) throws ClassNotFoundException {
        QPOnePass.getInstance().requestSmsToken(answer);
        // Robolectric records the Intent that QPOnePass starts instead of launching it. The screen
        // is taken from that Intent, built from its class name, and brought up by setup through
        // create, start and resume.
        Intent intent = shadowOf(app()).getNextStartedActivity();
        return Robolectric.buildActivity((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup();
    }

    /** Types text into the SMS screen's field at index, taps the button below it, and returns the new message. */
    public static String enter(Activity screen, int index, String text) {
        // Views are found by position, not by id. Child 0 of the content view is the screen's
        // layout, and its children are read as: number field (0), its button (1), code field (2),
        // its button (3) and the message text (4).
        ViewGroup layout = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        TextView message = (TextView) layout.getChildAt(4);
        // Clearing the message first makes an empty message mean "no answer yet", which the wait
        // loop below relies on.
        message.setText("");
        ((EditText) layout.getChildAt(index)).setText(text);
        layout.getChildAt(index + 1).performClick();
        // Pumps the looper until a message shows, the screen finishes, or 1000 rounds pass (about
        // ten seconds). In the last two cases the returned text is empty.
        for (int i = 0; i < 1000 && message.length() == 0 && !screen.isFinishing(); i++) {
            idle();
        }
        return message.getText().toString();
    }

    /** Lifecycle callbacks that note the name of each call. */
    public static Application.ActivityLifecycleCallbacks recorder(final List<String> calls) {
        // A dynamic proxy answers every ActivityLifecycleCallbacks method by recording the
        // method's name and returning null, which suits their void return types.
        return (Application.ActivityLifecycleCallbacks) Proxy.newProxyInstance(HostApp.class.getClassLoader(),
                new Class<?>[] {Application.ActivityLifecycleCallbacks.class}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        calls.add(method.getName());
                        return null;
                    }
                });
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        try {
            // The pause gives work on other threads, such as requests to the service stub, time to
            // post back to the main looper before the next idle.
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A callback of either SDK that keeps its answer; await() runs the main looper until it lands. */
    public static class Answer extends AbsQPResultCallback implements com.welronia.yp.onepass.callback.QPResultCallback {
        public String success;
        public String fail;

        @Override
        public void onSuccess(String response) {
            success = response;
        }

        @Override
        public void onFail(String msg) {
            fail = msg;
        }

        public Answer await() {
            // Stops at the first answer of either kind. After 1000 rounds both fields may still be
            // null, and toString then prints "onFail null".
            for (int i = 0; i < 1000 && success == null && fail == null; i++) {
                idle();
            }
            return this;
        }

        @Override
        public String toString() {
            return success != null ? "onSuccess " + success : "onFail " + fail;
        }
    }
}
