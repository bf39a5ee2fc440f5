/*
 * Starts a payment for an order described by the public static fields, then hands it to one of two
 * payment SDKs that the server picks. Transit checks those fields, builds a GET query to the order
 * gateway and runs GetOrderAsyncTask. That task fetches the reply off the UI thread, parses it
 * into the shared static transit, and then either returns a signed query string through the
 * listener or runs GetPrepayIdTask, which posts XML and opens the H5 pay page. All state is
 * static, so only one payment can be in flight, and Transit must be called before either task.
 * PayResult later turns the pay activity's result Intent into a short code or message.
 */
package com.jaltenix.now.paysdk;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.ipaynow.plugin.api.IpaynowPlugin;
import com.ipaynow.plugin.utils.PreSignMessageUtil;
import com.switfpass.pay.MainApplication;
import com.switfpass.pay.activity.PayPlugin;
import com.switfpass.pay.bean.RequestMsg;
import com.switfpass.pay.service.GetPrepayIdResult;
import com.switfpass.pay.utils.Util;
import com.switfpass.pay.utils.XmlUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class XqtPay {

    /**
     * Set by Transit and read later by both async tasks' callbacks, so a second Transit call
     * before the first finishes redirects the earlier results to the new listener.
     */
    private static XqtPayListener listener;
    /**
     * Held statically so GetPrepayIdTask can show its dialog and launch the H5 pay page long after
     * Transit has returned.
     */
    private static Activity activity;

    public static String consumerId;                            //商户号
    public static String mhtOrderNo;                            //订单号
    public static String mhtOrderName;                          //订单名字
    public static String mhtOrderAmt;                          //金额
    public static String mhtOrderDetail;                        //详细信息
    public static String notifyUrl;                            //通知地址
    public static String sign;                                 //签名
    /**
     * Like the fields above, callers must assign this before calling Transit, or the null check
     * there sends a "parameters incomplete" error.
     */
    public static String superid;
    private static String mhtOrderType = "01";               // 消费类型
    private static String mhtCurrencyType = "156";           // 货币类型
    /**
     * This value is only the class-load time; Transit overwrites it on every call, so each order
     * carries the moment it was placed.
     */
    private static String mhtOrderStartTime = new SimpleDateFormat(           //订单起始时间
            "yyyyMMddHHmmss", Locale.CHINA).format(new Date());
    private static String mhtOrderTimeOut = "3600";          //失效时间
    private static String mhtCharset = "UTF-8";             // 字符集
    private static String mhtReserved = "cps";              //保留域

    /**
     * Public, so callers may change the channel before Transit, and the value goes into the
     * gateway query as-is.
     */
    public static String payChannelType = "13";              //支付方式

    /**
     * Ends with "?" because Transit appends the query parameters directly after it.
     */
    private static final String GETORDERMESSAGE_URL = "http://gateway.example/gateway/mbphonepay/mbphonepay.asp?";  //服务器

    /**
     * Filled from the gateway reply by parseTransit and later read by GetPrepayIdTask to build its
     * XML body; it is null after a reply that fails to parse.
     */
    private static Transit transit;
    private static String paydata;
    /**
     * Matched against the reply's "sdk" value; these two strings are the only SDK choices that get
     * handled.
     */
    private static final String WFT = "wftpay";
    private static final String NOW = "nowpay";


    /**
     * Entry point: the caller fills the static order fields, then calls this from the UI thread,
     * because the AsyncTask must be started there and its callbacks run there.
     */
    public static void Transit(Activity act,XqtPayListener ls) {
        listener = ls;
        activity = act;
        mhtOrderStartTime = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA).format(new Date()); //下单时刻
        prePayMessage();
        // The private defaults are never null, so in practice this checks the public fields the
        // caller supplies; one missing value skips the network call entirely.
        if (consumerId != null &&
                mhtOrderNo != null &&
                mhtOrderName != null &&
                mhtOrderAmt != null &&
                mhtOrderDetail != null &&
                notifyUrl != null &&
                sign != null &&
                superid != null &&
                mhtOrderType != null &&
                mhtCurrencyType != null &&
                mhtOrderStartTime != null &&
                mhtOrderTimeOut != null &&
                mhtCharset != null &&
                mhtReserved != null) {
            GetOrderAsyncTask task = new GetOrderAsyncTask();
            // Only the name and detail are escaped and encoded; every other value is concatenated
            // raw, so any of them that contains '&' or '=' would break the query.
            task.execute(GETORDERMESSAGE_URL
                    + "customerid=" + consumerId
                    + "&superid=" + superid
                    + "&sdcustomno=" + mhtOrderNo
                    + "&orderAmount=" + mhtOrderAmt
                    + "&noticeurl=" + notifyUrl
                    + "&mhtOrderName=" + escapeCjkAndUrlEncode(mhtOrderName)
                    + "&mhtOrderType=" + mhtOrderType
                    + "&mhtOrderDetail=" + escapeCjkAndUrlEncode(mhtOrderDetail)
                    + "&mhtOrderTimeOut=" + mhtOrderTimeOut
                    + "&mhtOrderStartTime=" + mhtOrderStartTime
                    + "&mhtCharset=" + mhtCharset
                    + "&payChannelType=" + payChannelType
                    + "&mhtReserved=" + mhtReserved
                    + "&version=2"
                    + "&sign=" + sign);
        } else {
            listener.error("{\"msg\":\"参数不完整\"}");
        }
    }

    static class GetOrderAsyncTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            // Runs on a worker thread; a null return means the request or read failed.
            return ServerToClient(params[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                // A null or unparsable reply makes parseTransit return null, so getState throws
                // and the catch below reports a server error with the raw reply attached.
                transit = parseTransit(result);
                if (transit.getState().equals("1")) {
                    // If state is "1" but sdk matches neither known value, neither listener method
                    // is called.
                    if (transit.getSdk().equals(NOW)) {
                        // Rebuilds the pay string in alphabetical key order from the server's
                        // values; the signature and sign type come from the server and are
                        // appended after it, not computed here.
                        paydata = "appId=" + transit.getAppId()
                                + "&mhtCharset=" + transit.getMhtCharset()
                                + "&mhtCurrencyType=" + transit.getMhtCurrencyType()
                                + "&mhtOrderAmt=" + transit.getMhtOrderAmt()
                                + "&mhtOrderDetail=" + transit.getMhtOrderDetail()
                                + "&mhtOrderName=" + transit.getMhtOrderName()
                                + "&mhtOrderNo=" + transit.getMhtOrderNo()
                                + "&mhtOrderStartTime=" + transit.getMhtOrderStartTime()
                                + "&mhtOrderTimeOut=" + transit.getMhtOrderTimeOut()
                                + "&mhtOrderType=" + transit.getMhtOrderType()
                                + "&mhtReserved=" + transit.getMhtReserved()
                                + "&notifyUrl=" + transit.getNotifyUrl()
                                + "&payChannelType=" + transit.getPayChannelType();
                        IpaynowPlugin.setShowConfirmDialog(false);
                        listener.success(paydata + "&mhtSignature=" + transit.getMhtSignature() + "&mhtSignType=" + transit.getMhtSignType());
                    } else if (transit.getSdk().equals(WFT)) {
                        // The WFT path always fires this error callback first, so callers must
                        // ignore this message rather than treat it as a failure.
                        listener.error("{\"msg\":\"(忽略此提示)\"}");
                        new GetPrepayIdTask().execute();
                    }

                } else {
                    // The raw reply is embedded unquoted as the "result" value, so this string is
                    // valid JSON only when the reply itself is a JSON object.
                    listener.error("{\"msg\":\"" + transit.getMsg() + "\",\"result\":" + result + "}");
                }
            } catch (Exception e) {
                e.printStackTrace();
                listener.error("{\"msg\":\"服务器内部错误\",\"result\":" + result + "}");
            }
        }
    }


    //返回结果jsonresult
    public static interface XqtPayListener {
        public void success(String result);

        public void error(String result);

    }

    /**
     * Wraps the reply in an array so it parses as a one-element "Transit" list; if there were
     * several objects, later ones would overwrite earlier fields. A missing "state" key or a body
     * that is not a JSON object makes it return null.
     */
    private static Transit parseTransit(String result) {
        transit = new Transit();
        String wrapped = "{\"Transit\":[" + result + "]}";
        try {
            JSONObject root = new JSONObject(wrapped);
            JSONArray array = root.getJSONArray("Transit");
            for (int x = 0; x < array.length(); x++) {
                JSONObject temp_json = (JSONObject) array.get(x);
                transit.setState(temp_json.getString("state"));
                // Failures in this block are swallowed: fields read before a missing key stay set,
                // and the rest stay unset, so a partial Transit can still be returned.
                try {
                    transit.setSdk(temp_json.getString("sdk"));
                    if (temp_json.getString("sdk").equals(NOW)) {
                        transit.setAppId(temp_json.getString("appId"));
                        transit.setMhtCharset(temp_json.getString("mhtCharset"));
                        transit.setMhtCurrencyType(temp_json.getString("mhtCurrencyType"));
                        transit.setMhtOrderAmt(temp_json.getString("mhtOrderAmt"));
                        transit.setMhtOrderDetail(temp_json.getString("mhtOrderDetail"));
                        transit.setMhtOrderName(temp_json.getString("mhtOrderName"));
                        transit.setMhtOrderNo(temp_json.getString("mhtOrderNo"));
                        transit.setMhtOrderStartTime(temp_json.getString("mhtOrderStartTime"));
                        transit.setMhtOrderTimeOut(temp_json.getString("mhtOrderTimeOut"));
                        transit.setMhtOrderType(temp_json.getString("mhtOrderType"));
                        transit.setMhtReserved(temp_json.getString("mhtReserved"));
                        transit.setMhtSignature(temp_json.getString("mhtSignature"));
                        transit.setMhtSignType(temp_json.getString("mhtSignType"));
                        transit.setNotifyUrl(temp_json.getString("notifyUrl"));
                        transit.setPayChannelType(temp_json.getString("payChannelType"));
                    } else if (temp_json.getString("sdk").equals(WFT)) {
                        transit.setBody(temp_json.getString("body"));
                        transit.setService(temp_json.getString("service"));
                        transit.setVersion(temp_json.getString("version"));
                        transit.setMch_id(temp_json.getString("mch_id"));
                        transit.setNotify_url(temp_json.getString("notify_url"));
                        transit.setNonce_str(temp_json.getString("nonce_str"));
                        transit.setOut_trade_no(temp_json.getString("out_trade_no"));
                        transit.setMch_create_ip(temp_json.getString("mch_create_ip"));
                        transit.setTotal_fee(temp_json.getString("total_fee"));
                        transit.setDevice_info(temp_json.getString("device_info"));
                        transit.setLimit_credit_pay(temp_json.getString("limit_credit_pay"));
                        transit.setSign(temp_json.getString("sign"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // "msg" is optional; when it is absent the object keeps whatever message it
                // already had.
                try {
                    transit.setMsg(temp_json.getString("msg"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return transit;
    }

    private static void prePayMessage() {
        PreSignMessageUtil psm = new PreSignMessageUtil();
        psm.consumerId = consumerId;
        psm.mhtOrderNo = mhtOrderNo;
        psm.payChannelType = payChannelType;
        psm.mhtOrderName = mhtOrderName;
        psm.mhtOrderType = mhtOrderType;
        psm.mhtCurrencyType = mhtCurrencyType;
        psm.mhtOrderAmt = mhtOrderAmt;
        psm.mhtOrderDetail = mhtOrderDetail;
        psm.mhtOrderTimeOut = mhtOrderTimeOut;
        psm.mhtOrderStartTime = mhtOrderStartTime;
        psm.notifyUrl = notifyUrl;
        psm.mhtCharset = mhtCharset;
        psm.mhtReserved = mhtReserved;
    }

    // Escapes CJK characters as \\uXXXX, then URL-encodes the result
    private static String escapeCjkAndUrlEncode(String st) {
        String t = "";
        for (int i = 0; i < st.length(); i++) {
            int ic = st.charAt(i);
            if (ic >= 19968 && ic <= 171941) {
                t += "\\u" + Integer.toHexString(ic);
            } else {
                t += st.charAt(i);
            }
        }
        return URLEncoder.encode(t);
    }


    /**
     * Reads the whole response body and joins its lines with no separators. It returns null on any
     * exception, including a bad URL or a network error, and callers treat null as a failed
     * request.
     */
    public static String ServerToClient(String path) {
        StringBuffer sb = new StringBuffer();
        try {
            URL url = new URL(path);
            BufferedReader in = new BufferedReader(new InputStreamReader(
                    url.openStream()));
            String temp = null;
            while ((temp = in.readLine()) != null) {
                sb.append(temp);
            }
            in.close();
            return new String(sb.toString().getBytes(), "UTF-8");

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Expects an Intent that carries extras, and tells the SDK apart by which key is present:
     * "respCode" for the nowpay result and "resultCode" for the wftpay result.
     */
    public static String PayResult(Intent data) {
        String respCode_now = data.getExtras().getString("respCode");
        String respCode_wft = data.getExtras().getString("resultCode");
        Log.e("HH", String.valueOf(respCode_now));
        // Codes "00" and "02" come back unchanged, while "01" and "03" become a readable status
        // line followed by respMsg. Any other code, or both keys or neither key present, falls
        // through to "NULL".
        if (respCode_now != null && respCode_wft == null) {
            String respMsg = data.getExtras().getString("respMsg");
            if (respCode_now.equals("00")) {
                return "00";
            } else if (respCode_now.equals("02")) {
                return "02";
            } else if (respCode_now.equals("01")) {
                return "交易状态:失败" + "\n" + "原因:" + respMsg;
            } else if (respCode_now.equals("03")) {
                return "交易状态:未知" + "\n" + "原因:" + respMsg;
            }
        } else if (respCode_now == null && respCode_wft != null) {
            // Any wftpay result other than "success", ignoring case, is reported as "02".
            if (!TextUtils.isEmpty(respCode_wft) && respCode_wft.equalsIgnoreCase("success")) {
                return "00";
            } else {
                return "02";
            }
        }
        return "NULL";
    }

    private static class GetPrepayIdTask extends AsyncTask<Void, Void, Map<String, String>> {

        private ProgressDialog dialog;
        private String accessToken;

        public GetPrepayIdTask(String accessToken) {
            this.accessToken = accessToken;
        }

        public GetPrepayIdTask() {
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the request and needs the static activity set by
            // Transit.
            dialog = ProgressDialog.show(activity, "提示", "正在获取预支付订单...");
        }

        @Override
        protected void onPostExecute(Map<String, String> result) {
            if (dialog != null) {
                dialog.dismiss();
            }
            // A "status" of "0" in the parsed XML means a token was issued; a null map covers an
            // empty reply or one that could not be parsed.
            if (result != null && result.get("status").equalsIgnoreCase("0")) {
                RequestMsg msg = new RequestMsg();
                // Parses total_fee from the server as a double, so a non-numeric value throws here
                // on the UI thread.
                msg.setMoney(Double.parseDouble(transit.getTotal_fee()));
                msg.setTokenId(result.get("token_id"));
                msg.setOutTradeNo(transit.getOut_trade_no());
                msg.setTradeType(MainApplication.PAY_WX_WAP);
                PayPlugin.unifiedH5Pay(activity, msg);
            } else
                listener.error("{\"msg\":\"获取prepayid失败\"}");
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        /**
         * Posts the XML from getParams and returns the reply parsed into a map, or null when the
         * body is empty or XmlUtils.parse throws.
         */
        @Override
        protected Map<String, String> doInBackground(Void... params) {
            // 此处的doInBackground方法将会在调用execute方法后被执行，在新开的一个线程中执行
            String url = "https://paya.swiftpass.cn/pay/gateway";
            String entity = getParams();
            GetPrepayIdResult result = new GetPrepayIdResult();
            byte[] buf = Util.httpPost(url, entity);

            if (buf == null || buf.length == 0) {
                return null;
            }
            String content = new String(buf);
            result.parseFrom(content);
            try {
                return XmlUtils.parse(content);

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Copies the WFT fields from the server reply unchanged into an XML body, including the
         * server-computed sign; nothing is signed on the client.
         */
        private String getParams() {
            Map<String, String> params = new HashMap<String, String>();

            params.put("body", transit.getBody());
            params.put("service", transit.getService());
            params.put("version", transit.getVersion());
            params.put("mch_id", transit.getMch_id());
            params.put("notify_url", transit.getNotify_url());
            params.put("nonce_str", transit.getNonce_str());
            params.put("out_trade_no", transit.getOut_trade_no());
            params.put("mch_create_ip", transit.getMch_create_ip());
            params.put("total_fee", transit.getTotal_fee());
            params.put("device_info", transit.getDevice_info());
            params.put("limit_credit_pay", transit.getLimit_credit_pay());
            params.put("sign", transit.getSign());
            return XmlUtils.toXml(params);
        }

    }

}
