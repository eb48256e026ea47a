/*
 * Tests QPOnePass against the service stub and a shadowed SIM. The cases are: getToken's verified
 * flag for the SIM's own number and for another number; init failing for an unknown captcha id;
 * getToken failing without a SIM number; calls made while the first init is still running; and the
 * SMS screen, driven by view position, sending a code, rejecting a wrong one, accepting the right
 * one and reporting its lifecycle. Two more cases cover an empty number on the screen and a
 * service clock running ten minutes ahead.
 */
package com.welronia.yp;

import static com.welronia.yp.HostApp.CAPTCHA_ID;
import static com.welronia.yp.HostApp.app;
import static com.welronia.yp.HostApp.enter;
import static com.welronia.yp.HostApp.initOnePass;
import static com.welronia.yp.HostApp.openSmsScreen;
import static com.welronia.yp.HostApp.service;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.welronia.yp.HostApp.Answer;
import com.welronia.yp.onepass.ActivityYunpianSMSVerification;
import com.welronia.yp.onepass.OnePassPrefs;
import com.welronia.yp.onepass.QPOnePass;

import java.lang.reflect.Field;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class QPOnePassTest {
    private static final String SIM = "13800001234";
    private final QPOnePass onePass = QPOnePass.getInstance();

    @Before
    public void setUp() {
        HostApp.setSim(SIM);
    }

    @Test
    public void getTokenTellsWhetherTheNumberIsTheSims() throws Exception {
        assertNotNull(initOnePass(CAPTCHA_ID).success);
        Answer own = new Answer();
        onePass.getToken(SIM, own);
        assertTrue(new JSONObject(own.await().success).getBoolean("verified"));
        Answer other = new Answer();
        onePass.getToken("13900005678", other);
        assertFalse(new JSONObject(other.await().success).getBoolean("verified"));
        // The test expects getPhone to give the last number passed to getToken, here the second
        // one.
        assertEquals("13900005678", onePass.getPhone());
    }

    @Test
    public void callsMadeBeforeTheFirstInitEndsAreAnswered() throws Exception {
        // Clears the private singleton by reflection so that getInstance builds a fresh QPOnePass,
        // as on a new app start.
        Field instance = QPOnePass.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null); // the app starts anew, with an expired app id kept from its last run
        // The service knows no carrier app id "expired", and it refuses tokens made with an
        // unknown id. A verified token below therefore shows getToken did not use this stored id.
        OnePassPrefs.getInstance(app()).saveJyAppId("expired");
        QPOnePass onePass = QPOnePass.getInstance();
        // cancel and getPhone run before init and must not fail. No number has been kept yet, so
        // getPhone gives null.
        onePass.cancel();
        assertNull(onePass.getPhone());
        Answer init = new Answer();
        onePass.init(app(), CAPTCHA_ID, init);
        Answer token = new Answer();
        // getToken is called before init's answer is awaited, so it is made while init is still in
        // flight.
        onePass.getToken(SIM, token);
        assertNotNull(init.await().success);
        assertTrue(new JSONObject(token.await().success).getBoolean("verified"));
    }

    @Test
    public void initFailsWithTheServicesMessageForAnUnknownCaptchaId() {
        String fail = initOnePass("captcha-unknown").fail;
        assertTrue(fail, fail.contains("unknown appId captcha-unknown"));
    }

    @Test
    public void getTokenFailsWithoutASimNumber() {
        HostApp.setSim(null);
        initOnePass(CAPTCHA_ID);
        Answer answer = new Answer();
        onePass.getToken(SIM, answer);
        assertTrue(answer.await().fail, answer.fail.contains("no SIM number"));
    }

    @Test
    public void smsScreenVerifiesTheCodeAndReportsItsLifecycle() throws Exception {
        initOnePass(CAPTCHA_ID);
        List<String> calls = new ArrayList<>();
        onePass.registerSmsAuthActivityLifecycleCallback(HostApp.recorder(calls));
        Answer answer = new Answer();
        ActivityController<Activity> controller = openSmsScreen(answer);
        Activity screen = controller.get();
        assertTrue(screen instanceof ActivityYunpianSMSVerification);
        // Clears any code left by an earlier test, so the read below gets the code this request
        // sends.
        service.outbox.remove(SIM);
        assertEquals("验证码已发送", enter(screen, 0, SIM));
        String code = service.outbox.get(SIM);
        // The wrong code is any code that differs from the real one: 000000, or 111111 when 000000
        // is the real code. The screen shows the service's refusal, and neither the callback nor
        // finish may happen.
        assertEquals("wrong verification code", enter(screen, 2, code.equals("000000") ? "111111" : "000000"));
        assertNull(answer.success);
        assertFalse(screen.isFinishing());
        enter(screen, 2, code);
        assertEquals(SIM, new JSONObject(answer.success).getString("phone"));
        assertTrue(screen.isFinishing());
        // Drives the rest of the lifecycle so the recorder also sees onActivityDestroyed.
        controller.pause().stop().destroy();
        assertTrue(calls.toString(), calls.contains("onActivityCreated") && calls.contains("onActivityDestroyed"));
    }

    @Test
    public void smsScreenShowsTheRefusalOfAnEmptyNumber() throws Exception {
        initOnePass(CAPTCHA_ID);
        // The expected text is the service stub's refusal for a number that is not a 1 followed by
        // ten digits.
        assertEquals("invalid phone number", enter(openSmsScreen(new Answer()).get(), 0, ""));
    }

    @Test
    public void smsCodeArrivesWhenTheServicesClockIsTenMinutesAhead() throws Exception {
        initOnePass(CAPTCHA_ID);
        // The offset is ten minutes, beyond the service's five-minute window around its own clock.
        // The code can arrive only if the request's timestamp follows the service's clock rather
        // than this machine's.
        service.clockOffset = 10 * 60 * 1000;
        try {
            service.outbox.remove(SIM);
            assertEquals("验证码已发送", enter(openSmsScreen(new Answer()).get(), 0, SIM));
            assertNotNull(service.outbox.get(SIM));
        } finally {
            // The offset is reset in finally so that a failure here leaves the shared service
            // clock correct for later tests.
            service.clockOffset = 0;
        }
    }
}
