/*
 * Robolectric tests of XqtPay.Transit where errors reach the listener as a bare errmsg object and
 * a null payChannelType is refused. Each test gets a fresh nowpay GatewayServer behind the http
 * proxy in order, which stop shuts down again. await polls while idling the main looper until the
 * listener has been called.
 */
package com.jaltenix.now.paysdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.jaltenix.now.paysdk.standin.GatewayServer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class XqtPayTest {

    private final List<String> successes = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();
    private final XqtPay.XqtPayListener listener = new XqtPay.XqtPayListener() {
        public void success(String result) { successes.add(result); }
        public void error(String result) { errors.add(result); }
    };
    private Activity activity;
    private GatewayServer server;
    private String orderNo;

    @Before
    public void order() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        orderNo = "T" + System.nanoTime();
        XqtPay.consumerId = "c1001";
        XqtPay.superid = "s2002";
        XqtPay.mhtOrderNo = orderNo;
        XqtPay.mhtOrderName = "会员VIP";
        XqtPay.mhtOrderAmt = "128";
        XqtPay.mhtOrderDetail = "月卡";
        XqtPay.notifyUrl = "http://shop.example/notify";
        XqtPay.payChannelType = "13";
        XqtPay.sign = "0a1b2c";
        // The server is started before every test, which is why stop needs no null check.
        server = new GatewayServer(0, "nowpay");
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
    }

    @After
    public void stop() {
        server.stop();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /**
     * Sleeps 20 ms per round and runs the main looper so callbacks queued there are delivered;
     * fails with "timed out" after 10 s.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void orderWithoutChannelIsRefusedWithoutRequest() {
        // A null payChannelType is refused before any request, and this is checked right after
        // Transit with no looper run.
        XqtPay.payChannelType = null;
        XqtPay.Transit(activity, listener);
        assertEquals(List.of("{\"errmsg\":\"参数不完整\"}"), errors);
    }

    @Test
    public void orderGivesPaymentString() throws Exception {
        Thread.sleep(1000); // an order placed after the class was loaded starts when it is placed
        // Fixed-width yyyyMMddHHmmss strings sort in time order, which the compareTo check on
        // mhtOrderStartTime relies on.
        String start = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA).format(new Date());
        XqtPay.Transit(activity, listener);
        await(() -> !successes.isEmpty());
        String paydata = successes.get(0);
        assertTrue(paydata, paydata.startsWith("appId=s2002&mhtCharset=UTF-8&mhtCurrencyType=156&mhtOrderAmt=128"
                + "&mhtOrderDetail=月卡&mhtOrderName=会员VIP&mhtOrderNo=" + orderNo + "&"));
        assertTrue(paydata, paydata.replaceFirst(".*&mhtOrderStartTime=(\\d{14})&.*", "$1").compareTo(start) >= 0);
        // mhtSignature is GatewayServer.md5 over the preceding fields, so it is 32 lowercase hex
        // digits.
        assertTrue(paydata, paydata.matches(".*&payChannelType=13&mhtSignature=[0-9a-f]{32}&mhtSignType=MD5"));
        assertTrue(errors.isEmpty());
    }

    @Test
    public void gatewayErrorsReachListener() throws Exception {
        // An empty amount passes the null check, but GatewayServer.missing treats it as absent and
        // calls it orderAmount. The error is expected to hold only errmsg, without the gateway's
        // state.
        XqtPay.mhtOrderAmt = "";
        XqtPay.Transit(activity, listener);
        await(() -> !errors.isEmpty());
        assertEquals("{\"errmsg\":\"缺少参数 orderAmount\"}", errors.get(0));

        // With the server stopped, the same order fails at connection and is expected to give a
        // fixed errmsg.
        server.stop();
        XqtPay.Transit(activity, listener);
        await(() -> errors.size() == 2);
        assertEquals("{\"errmsg\":\"服务器内部错误\"}", errors.get(1));
    }
}
