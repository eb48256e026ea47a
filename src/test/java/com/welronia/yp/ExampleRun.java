/*
 * Runs a host app's use of both SDKs under Robolectric and prints each result instead of asserting
 * it. It sets a SIM number, inits QPOnePass and asks getToken about the SIM's own number and about
 * another number. It then opens the SMS screen, requests a code for the SIM number, reads that
 * code from the service stub's outbox and enters it. Last, it inits QPOneLogin and runs
 * preGetToken and requestToken. Each result comes from an Answer whose await runs the main looper
 * until the callback arrives.
 */
package com.welronia.yp;

import static com.welronia.yp.HostApp.CAPTCHA_ID;
import static com.welronia.yp.HostApp.app;
import static com.welronia.yp.HostApp.enter;
import static com.welronia.yp.HostApp.service;

import android.app.Activity;

import com.geetest.onelogin.config.OneLoginThemeConfig;
import com.welronia.yp.HostApp.Answer;
import com.welronia.yp.onelogin.QPOneLogin;
import com.welronia.yp.onepass.QPOnePass;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The README's example: a host app's calls to both SDKs, against the service stub. Run with -Dtest=ExampleRun. */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        HostApp.setSim("13800001234");
        System.out.println("SIM 13800001234, service stub at " + service.url());

        QPOnePass onePass = QPOnePass.getInstance();
        System.out.println("QPOnePass.init: " + HostApp.initOnePass(CAPTCHA_ID));
        for (String phone : new String[] {"13800001234", "13900005678"}) {
            Answer answer = new Answer();
            onePass.getToken(phone, answer);
            System.out.println("QPOnePass.getToken(" + phone + "): " + answer.await());
        }

        Answer sms = new Answer();
        Activity screen = HostApp.openSmsScreen(sms).get();
        System.out.println("SMS screen, get code for 13800001234: " + enter(screen, 0, "13800001234"));
        String code = service.outbox.get("13800001234");
        // Index 2 is the code field. Tapping the button below it verifies the code and, on
        // success, finishes the screen, which the next line prints.
        enter(screen, 2, code);
        System.out.println("SMS screen, verify the code " + code + " from the outbox: screen finishing = " + screen.isFinishing());
        System.out.println("QPOnePass.requestSmsToken: " + sms);

        QPOneLogin oneLogin = QPOneLogin.getInstance();
        oneLogin.init(app(), CAPTCHA_ID);
        Answer preGet = new Answer();
        oneLogin.preGetToken(preGet);
        System.out.println("QPOneLogin.preGetToken: " + preGet.await() + ", security phone " + oneLogin.getSecurityPhone());
        Answer token = new Answer();
        oneLogin.requestToken(new OneLoginThemeConfig(), token);
        System.out.println("QPOneLogin.requestToken: " + token.await());
    }
}
