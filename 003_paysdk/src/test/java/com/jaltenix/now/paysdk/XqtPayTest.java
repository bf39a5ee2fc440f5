/*
 * Robolectric tests that fill XqtPay's static order fields, payChannelType included, and call
 * Transit with a recording listener. They check the answers of a local GatewayServer, which serve
 * starts and exposes through the http proxy and the swiftpass.gateway property; stop clears both,
 * since properties and static fields outlive a test. await polls while idling the main looper
 * until an answer has come. The last test checks that Pay stores the WeChat listener and starts
 * the given screen.
 */
package com.jaltenix.now.paysdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;

import com.jaltenix.now.paysdk.standin.GatewayServer;
import com.switfpass.pay.MainApplication;
import com.switfpass.pay.activity.PayPlugin;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class XqtPayTest {

    /**
     * Kept in arrival order, so a whole-list comparison also proves that no extra callback came.
     */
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
    public void order() {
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
    }

    @After
    public void stop() {
        if (server != null) server.stop();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        System.clearProperty("swiftpass.gateway");
    }

    private void serve(String sdk) throws Exception {
        server = new GatewayServer(0, sdk);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        System.setProperty("swiftpass.gateway", "http://127.0.0.1:" + server.port() + "/pay/gateway");
    }

    /**
     * Sleeps 20 ms per round and runs the main looper, so callbacks queued for the UI thread get
     * delivered; fails with "timed out" after 10 s.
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
    public void orderWithNullFieldIsRefusedWithoutRequest() {
        // One field is nulled per call and superid is restored between the calls, so each refusal
        // comes from a single field: first superid, then payChannelType.
        XqtPay.superid = null;
        XqtPay.Transit(activity, listener);
        XqtPay.superid = "s2002";
        XqtPay.payChannelType = null;
        XqtPay.Transit(activity, listener);
        assertEquals(List.of("{\"msg\":\"参数不完整\"}", "{\"msg\":\"参数不完整\"}"), errors);
    }

    @Test
    public void nowpayOrderGivesPaymentString() throws Exception {
        serve("nowpay");
        Thread.sleep(1000); // an order placed after the class was loaded starts when it is placed
        // Fixed-width yyyyMMddHHmmss strings compare in time order, so the compareTo check shows
        // that mhtOrderStartTime is not older than this moment.
        String start = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA).format(new Date());
        XqtPay.Transit(activity, listener);
        await(() -> !successes.isEmpty());
        String paydata = successes.get(0);
        assertTrue(paydata, paydata.startsWith("appId=s2002&mhtCharset=UTF-8&mhtCurrencyType=156&mhtOrderAmt=128"
                + "&mhtOrderDetail=月卡&mhtOrderName=会员VIP&mhtOrderNo=" + orderNo + "&"));
        assertTrue(paydata, paydata.replaceFirst(".*&mhtOrderStartTime=(\\d{14})&.*", "$1").compareTo(start) >= 0);
        // The signature is GatewayServer.md5 over the fields before it; the MD5 type is added
        // after signing, so it comes last.
        assertTrue(paydata, paydata.matches(".*&payChannelType=13&mhtSignature=[0-9a-f]{32}&mhtSignType=MD5"));
        assertTrue(errors.isEmpty());
    }

    @Test
    public void gatewayErrorsReachListener() throws Exception {
        serve("nowpay");
        // GatewayServer refuses only null or empty fields and calls the order number sdcustomno.
        // This refusal therefore means the blank number arrives empty while still passing XqtPay's
        // null check.
        XqtPay.mhtOrderNo = " ";
        XqtPay.Transit(activity, listener);
        await(() -> !errors.isEmpty());
        assertTrue(errors.get(0), errors.get(0).startsWith("{\"msg\":\"缺少参数 sdcustomno\",\"result\":{\"state\":\"0\""));

        // Stopping the server makes the same order fail at connection, which is expected to give a
        // fixed message with result null.
        server.stop();
        XqtPay.Transit(activity, listener);
        await(() -> errors.size() == 2);
        assertEquals("{\"msg\":\"服务器内部错误\",\"result\":null}", errors.get(1));
    }

    @Test
    public void wftpayOrderOpensH5Pay() throws Exception {
        serve("wftpay");
        XqtPay.Transit(activity, listener);
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ProgressDialog);
        assertFalse(dialog.isShowing());
        Intent pay = shadowOf(activity).getNextStartedActivity();
        assertEquals(PayPlugin.ACTION_H5_PAY, pay.getAction());
        // token_id is the MD5 hex that GatewayServer.prepay answers once all prepay fields have
        // arrived.
        assertTrue(pay.getStringExtra("token_id").matches("[0-9a-f]{32}"));
        assertEquals(MainApplication.PAY_WX_WAP, pay.getStringExtra("trade_type"));
        assertTrue(errors.isEmpty());
    }

    @Test
    public void prepayWithoutGoodAnswerFails() throws Exception {
        serve("wftpay");
        // The JDK server answers 404 on a path with no context, so no token_id comes back and
        // exactly one error is expected.
        System.setProperty("swiftpass.gateway", "http://127.0.0.1:" + server.port() + "/pay/none");
        XqtPay.Transit(activity, listener);
        await(() -> !errors.isEmpty());
        assertEquals(List.of("{\"msg\":\"获取prepayid失败\"}"), errors);
        assertEquals(null, shadowOf(activity).peekNextStartedActivity());
    }

    @Test
    public void payKeepsListenerAndStartsScreen() {
        // Pay must keep this exact listener in the static dh_listener and start the screen Intent
        // it was given; the order extra shows that it is that Intent.
        XqtPay.WXForDHListener dh = state -> { };
        Intent screen = new Intent("shop.example.WXPAY").putExtra("order", orderNo);
        XqtPay.Pay(activity, screen, dh);
        assertSame(dh, XqtPay.dh_listener);
        assertEquals(orderNo, shadowOf(activity).getNextStartedActivity().getStringExtra("order"));
    }
}
