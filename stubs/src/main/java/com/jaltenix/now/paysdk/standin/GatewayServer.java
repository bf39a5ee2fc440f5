// Stand-in for the pay servers that paysdk calls (billing servers, not to be had here), on JDK's
// com.sun.net.httpserver at 127.0.0.1: the order gateway mbphonepay.asp, the address lookup GetAppUrl.asp and
// the SwiftPass gateway /pay/gateway. It answers from each request; nothing is paid.
// XqtPay's http addresses reach it through -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>, the SwiftPass
// address through -Dswiftpass.gateway=http://127.0.0.1:<port>/pay/gateway.
package com.jaltenix.now.paysdk.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.switfpass.pay.utils.XmlUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

/**
 * Answers each order, address lookup and SwiftPass prepay request from that request's own fields
 * and keeps no orders between calls. It checks only that each required field, the sign included,
 * is present and not empty. It does not verify any signature, where a real pay gateway rejects a
 * request whose signature does not match the merchant's key.
 */
public class GatewayServer {

    private static final String[] ORDER_FIELDS = {"customerid", "superid", "sdcustomno", "orderAmount", "noticeurl",
            "mhtOrderName", "mhtOrderType", "mhtOrderDetail", "mhtOrderTimeOut", "mhtOrderStartTime", "mhtCharset",
            "payChannelType", "mhtReserved", "sign"};
    private static final String[] LOOKUP_FIELDS = {"version", "type", "source"};
    private static final String[] PREPAY_FIELDS = {"body", "service", "version", "mch_id", "notify_url", "nonce_str",
            "out_trade_no", "mch_create_ip", "total_fee", "sign"};
    // the order gateway's protocol sends CJK characters as \\uXXXX text
    private static final Pattern UNICODE_ESCAPE = Pattern.compile("\\\\u([0-9a-fA-F]{4})");

    /** Host and path of each request, in the order they came. */
    public final List<String> requests = new CopyOnWriteArrayList<String>();
    private final HttpServer server;
    private final String sdk;

    /** Starts the stand-in on the given port (0: any free one); the order gateway answers with this sdk. */
    public GatewayServer(int port, String sdk) throws IOException {
        this.sdk = sdk;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/gateway/mbphonepay/mbphonepay.asp", ex -> answer(ex, json(order(ex))));
        server.createContext("/gateway/mbphonepay/GetAppUrl.asp", ex -> answer(ex, json(lookup(ex))));
        server.createContext("/pay/gateway", ex -> answer(ex, XmlUtils.toXml(prepay(ex))));
        server.start();
    }

    /** java GatewayServer [port] [nowpay|wftpay] */
    public static void main(String[] args) throws IOException {
        GatewayServer server = new GatewayServer(args.length > 0 ? Integer.parseInt(args[0]) : 0,
                args.length > 1 ? args[1] : "nowpay");
        System.out.println("gateway stand-in on 127.0.0.1:" + server.port());
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private Map<String, String> order(HttpExchange ex) {
        Map<String, String> q = query(ex);
        String missing = missing(q, ORDER_FIELDS);
        if (missing != null) {
            return refused(missing);
        }
        Map<String, String> a = new LinkedHashMap<String, String>();
        a.put("state", "1");
        a.put("sdk", sdk);
        if (sdk.equals("wftpay")) {
            a.put("body", q.get("mhtOrderName"));
            a.put("service", "pay.weixin.wappay");
            a.put("version", "2.0");
            a.put("mch_id", q.get("customerid"));
            a.put("notify_url", q.get("noticeurl"));
            a.put("nonce_str", UUID.randomUUID().toString().replace("-", ""));
            a.put("out_trade_no", q.get("sdcustomno"));
            a.put("mch_create_ip", ex.getRemoteAddress().getAddress().getHostAddress());
            a.put("total_fee", q.get("orderAmount"));
            a.put("device_info", "AND_WAP");
            a.put("limit_credit_pay", "0");
            a.put("sign", md5(a));
            return a;
        }
        a.put("appId", q.get("superid"));
        a.put("mhtCharset", q.get("mhtCharset"));
        a.put("mhtCurrencyType", "156");
        a.put("mhtOrderAmt", q.get("orderAmount"));
        a.put("mhtOrderDetail", q.get("mhtOrderDetail"));
        a.put("mhtOrderName", q.get("mhtOrderName"));
        a.put("mhtOrderNo", q.get("sdcustomno"));
        a.put("mhtOrderStartTime", q.get("mhtOrderStartTime"));
        a.put("mhtOrderTimeOut", q.get("mhtOrderTimeOut"));
        a.put("mhtOrderType", q.get("mhtOrderType"));
        a.put("mhtReserved", q.get("mhtReserved"));
        a.put("notifyUrl", q.get("noticeurl"));
        a.put("payChannelType", q.get("payChannelType"));
        a.put("mhtSignature", md5(a));
        a.put("mhtSignType", "MD5");
        return a;
    }

    /** The address lookup names the order gateway on the host it was asked at. */
    private Map<String, String> lookup(HttpExchange ex) {
        String missing = missing(query(ex), LOOKUP_FIELDS);
        if (missing != null) {
            return refused(missing);
        }
        Map<String, String> a = new LinkedHashMap<String, String>();
        a.put("state", "1");
        a.put("url", "http://" + ex.getRequestHeaders().getFirst("Host") + "/gateway/mbphonepay/mbphonepay.asp?");
        return a;
    }

    /** The order gateway's and the address lookup's answer to a request that lacks a field. */
    private static Map<String, String> refused(String missing) {
        Map<String, String> a = new LinkedHashMap<String, String>();
        a.put("state", "0");
        a.put("msg", "缺少参数 " + missing);
        return a;
    }

    /** SwiftPass: status 0 and a token for an order that has all its fields, another status when not. */
    private Map<String, String> prepay(HttpExchange ex) throws IOException {
        Map<String, String> p;
        try {
            p = XmlUtils.parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            p = new HashMap<String, String>();
        }
        Map<String, String> a = new LinkedHashMap<String, String>();
        String missing = missing(p, PREPAY_FIELDS);
        if (missing != null) {
            a.put("status", "400");
            a.put("message", "missing " + missing);
        } else {
            a.put("status", "0");
            // Unlike a real SwiftPass gateway, which issues its own token, this token is the MD5
            // of the parsed request fields in their XML order, so the same request always gets the
            // same token_id.
            a.put("token_id", md5(p));
        }
        return a;
    }

    private static String missing(Map<String, String> params, String[] fields) {
        for (String field : fields) {
            String value = params.get(field);
            if (value == null || value.isEmpty()) {
                return field;
            }
        }
        return null;
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new HashMap<String, String>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                String value = URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                q.put(pair.substring(0, eq), UNICODE_ESCAPE.matcher(value)
                        .replaceAll(m -> String.valueOf((char) Integer.parseInt(m.group(1), 16))));
            }
        }
        return q;
    }

    /** MD5 over the fields as key=value&amp;... in their order. */
    private static String md5(Map<String, String> fields) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : fields.entrySet()) {
            sb.append(sb.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(e.getValue());
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(sb.toString().getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** JSON kept ASCII: every other character as \\uXXXX. */
    private static String json(Map<String, String> fields) {
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<String, String> e : fields.entrySet()) {
            sb.append(sb.length() == 1 ? "" : ",").append('"').append(e.getKey()).append("\":\"");
            for (char c : e.getValue().toCharArray()) {
                sb.append(c < 0x20 || c > 0x7e || c == '"' || c == '\\' ? String.format("\\u%04x", (int) c) : c);
            }
            sb.append('"');
        }
        return sb.append('}').toString();
    }

    private void answer(HttpExchange ex, String body) throws IOException {
        requests.add(ex.getRequestHeaders().getFirst("Host") + ex.getRequestURI().getPath());
        byte[] bytes = body.getBytes(StandardCharsets.US_ASCII);
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
