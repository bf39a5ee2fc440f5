/*
 * Robolectric tests for the listener-less Transit, which reports through error-level log lines
 * under the tag XQT_PAY instead of callbacks. Each test gets a fresh nowpay GatewayServer behind
 * the http proxy in order. The expected flow is an address lookup at GetAppUrl.asp, then the order
 * at the address that lookup names, then the WeChat pay screen with the payment string. Tests wait
 * in await, which idles the main looper, and read results through logged.
 */
package com.jaltenix.now.paysdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.ipaynow.wechatpay.plugin.api.WechatPayPlugin;
import com.jaltenix.now.paysdk.standin.GatewayServer;

import java.text.SimpleDateFormat;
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
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class XqtPayTest {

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
        XqtPay.sign = "0a1b2c";
        // The server is started here for every test, which is why stop can stop it without a null
        // check.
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

    private static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }

    /**
     * Uses a prefix match, since a logged line may continue past the part a test names; entries at
     * levels other than ERROR are ignored.
     */
    private static boolean logged(String msg) {
        return ShadowLog.getLogsForTag("XQT_PAY").stream().anyMatch(log -> log.type == Log.ERROR && log.msg.startsWith(msg));
    }

    @Test
    public void orderWithNullFieldIsLoggedWithoutRequest() {
        XqtPay.mhtOrderDetail = null;
        XqtPay.Transit(activity);
        assertTrue(logged("{\"msg\":\"参数不完整\"}"));
        // Runs anything still queued before asserting that not even the address lookup was sent.
        ShadowLooper.idleMainLooper();
        assertTrue(server.requests.isEmpty());
    }

    @Test
    public void orderAtLookedUpAddressOpensWechatPay() throws Exception {
        // The last assertion expects the 报文 log line carrying the payment string, which this flag
        // is set for.
        XqtPay.log_mark = true;
        Thread.sleep(1000); // an order placed after the class was loaded starts when it is placed
        String start = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA).format(new Date());
        XqtPay.Transit(activity);
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // Both requests are recorded at the host XqtPay asked for, because the lookup answers with
        // a URL on the Host header it was asked at and the proxied request keeps that header.
        assertEquals(List.of("app.paygateway.example/gateway/mbphonepay/GetAppUrl.asp",
                "app.paygateway.example/gateway/mbphonepay/mbphonepay.asp"), server.requests);
        Intent pay = shadowOf(activity).getNextStartedActivity();
        // The WechatPayPlugin.pay seen here starts ACTION_PAY with the payment string as the data
        // extra.
        assertEquals(WechatPayPlugin.ACTION_PAY, pay.getAction());
        String data = pay.getStringExtra("data");
        assertTrue(data, data.startsWith("appId=s2002&mhtCharset=UTF-8&mhtCurrencyType=156&mhtOrderAmt=128"
                + "&mhtOrderDetail=月卡&mhtOrderName=会员VIP&mhtOrderNo=" + orderNo + "&"));
        assertTrue(data, data.replaceFirst(".*&mhtOrderStartTime=(\\d{14})&.*", "$1").compareTo(start) >= 0);
        assertTrue(data, data.matches(".*&payChannelType=13&mhtSignature=[0-9a-f]{32}&mhtSignType=MD5"));
        assertTrue(logged("报文：" + data));
    }

    @Test
    public void failedLookupAsksForTheOrderOnce() throws Exception {
        // With nothing listening, both the lookup and the order fail. The extra 500 ms and the
        // looper run give any repeated order attempt time to be logged before the count must be
        // exactly one.
        server.stop();
        XqtPay.Transit(activity);
        await(() -> logged("{\"msg\":\"地址获取错误\"") && logged("{\"msg\":\"服务器内部错误\""));
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        assertEquals(1, ShadowLog.getLogsForTag("XQT_PAY").stream()
                .filter(log -> log.msg.startsWith("{\"msg\":\"服务器内部错误\"")).count());
    }

    @Test
    public void gatewayRefusalIsLogged() throws Exception {
        // GatewayServer refuses only null or empty values, so this refusal means the blank sign
        // reaches it empty while still passing XqtPay's own null check.
        XqtPay.sign = " ";
        XqtPay.Transit(activity);
        await(() -> logged("{\"msg\":\"缺少参数 sign\",\"result\":{\"state\":\"0\""));
        assertEquals(null, shadowOf(activity).peekNextStartedActivity());
    }
}
