/*
 * Checks QPOneLogin end to end against the service stub with a shadowed SIM, re-running init on
 * the shared singleton before each test. A login counts as successful when the service has
 * recorded the SIM number under the cid that requestToken returns, and the carrier token and
 * process id are kept out of the result. Other tests cover requestToken prefetching on its own, a
 * missing SIM number, and an unknown app id.
 */
package com.welronia.yp;

import static com.welronia.yp.HostApp.CAPTCHA_ID;
import static com.welronia.yp.HostApp.app;
import static com.welronia.yp.HostApp.service;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.geetest.onelogin.config.OneLoginThemeConfig;
import com.welronia.yp.HostApp.Answer;
import com.welronia.yp.onelogin.QPOneLogin;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QPOneLoginTest {
    private static final String SIM = "13800001234";
    private final QPOneLogin oneLogin = QPOneLogin.getInstance();

    @Before
    public void setUp() {
        HostApp.setSim(SIM);
        oneLogin.init(app(), CAPTCHA_ID);
    }

    @Test
    public void requestTokenAfterPreGetTokenSubmitsTheSimsNumber() throws Exception {
        Answer preGet = new Answer();
        oneLogin.preGetToken(preGet);
        JSONObject body = new JSONObject(preGet.await().success);
        assertEquals("46000", body.getString("operatorType"));
        // The security phone masks the fourth to seventh digits, so 13800001234 becomes
        // 138****1234.
        assertEquals("138****1234", oneLogin.getSecurityPhone());
        assertLoggedIn(body.getString("cid"));
    }

    @Test
    public void requestTokenPreFetchesByItself() throws Exception {
        // A null cid skips the comparison with a preGetToken cid, because no preGetToken ran in
        // this test.
        assertLoggedIn(null);
    }

    @Test
    public void requestTokenFailsWithoutASimNumber() {
        // The number is removed after setUp's init, so it goes missing only by the time the token
        // is fetched.
        HostApp.setSim(null);
        Answer answer = new Answer();
        oneLogin.requestToken(new OneLoginThemeConfig(), answer);
        assertTrue(answer.await().fail, answer.fail.contains("no SIM number"));
    }

    @Test
    public void preGetTokenFailsWithTheServicesMessageForAnUnknownAppId() {
        // Re-initialises with an app id the service stub never registered. The next setUp's init
        // restores CAPTCHA_ID.
        oneLogin.init(app(), "captcha-unknown");
        Answer answer = new Answer();
        oneLogin.preGetToken(answer);
        assertTrue(answer.await().fail, answer.fail.contains("unknown appId captcha-unknown"));
    }

    private void assertLoggedIn(String preGetCid) throws Exception {
        Answer answer = new Answer();
        oneLogin.requestToken(new OneLoginThemeConfig(), answer);
        JSONObject result = new JSONObject(answer.await().success);
        String cid = result.getString("cid");
        if (preGetCid != null) {
            assertEquals(preGetCid, cid);
        }
        assertEquals("v2.0.2", result.getString("sdk"));
        // The caller must receive neither the carrier's token nor its process id.
        assertFalse(result.has("token") || result.has("process_id"));
        // service.numbers maps each cid to the number that a token proved, which shows the service
        // itself saw the SIM number.
        assertEquals(SIM, service.numbers.get(cid));
    }
}
