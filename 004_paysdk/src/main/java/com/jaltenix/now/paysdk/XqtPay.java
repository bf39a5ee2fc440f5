/*
 * Starts a payment order from static order fields that the caller must fill before calling
 * Transit. Transit stamps the start time and checks that every field is non-null. It then builds a
 * GET query and has GetOrderAsyncTask fetch the gateway's JSON reply through ServerToClient on a
 * background thread. parseTransit turns the reply into a Transit. On success the signed parameter
 * string goes to the listener's success; every failure path goes to error as a small JSON errmsg
 * object. All state is static, so concurrent orders share the same fields and listener.
 */
package com.jaltenix.now.paysdk;

import android.app.Activity;
import android.os.AsyncTask;

import com.ipaynow.plugin.utils.PreSignMessageUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class XqtPay {
	// 获取订单信息地址
	private static final String GETORDERMESSAGE_URL = "http://www.paygateway.example/gateway/mbphonepay/mbphonepay.asp?";
	// 回调对象
	private static XqtPayListener listener;
	// 下单必填信息
	// 商户用户号
	public static String consumerId;
	// 商家唯一凭证号
	public static String mhtOrderNo;
	// 商品名称
	public static String mhtOrderName;
	// 交易金额
	public static String mhtOrderAmt;
	// 商品描述
	public static String mhtOrderDetail;
	// 异步响应地址
	public static String notifyUrl;
	//商户代码
	public static String superid;
	// 渠道类型
	public static String payChannelType;
	// 签名
	public static String sign;
	// 下单非必填信息
	// 交易类型 默认为01
	private static String mhtOrderType = "01";

	// 交易币种
	private static String mhtCurrencyType = "156";

	// 订单开始时间
	private static String mhtOrderStartTime = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA)
			.format(new Date());

	// 订单超时时间 默认为1小时
	private static String mhtOrderTimeOut = "3600";

	// 编码 必填 默认为UTF-8
	private static String mhtCharset = "UTF-8";

	// 保留域 非必填 默认为cps
	private static String mhtReserved = "cps";

	// 发起支付接口
	public static void Transit(Activity activity, XqtPayListener listener) {
		// 接口回调
		XqtPay.listener = listener;
		// 订单开始时间取下单时刻
		mhtOrderStartTime = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA).format(new Date());
		// 准备签名信息
		prePayMessage();
		// Only null is rejected here; empty strings pass and are sent as empty query values.
		if (consumerId != null && mhtOrderNo != null && mhtOrderName != null && mhtOrderAmt != null
				&& mhtOrderDetail != null && notifyUrl != null && payChannelType != null && sign != null&&superid != null && mhtOrderType != null
				&& mhtCurrencyType != null && mhtOrderStartTime != null && mhtOrderTimeOut != null && mhtCharset != null
				&& mhtReserved != null) {
			// A fresh task is created on every call because an AsyncTask instance may be executed
			// only once.
			GetOrderAsyncTask task = new GetOrderAsyncTask();
			// 多异步传参进 doInBackground
			task.execute(GETORDERMESSAGE_URL + "customerid=" + consumerId + "&superid="+superid+"&sdcustomno=" + mhtOrderNo
					+ "&orderAmount=" + mhtOrderAmt + "&noticeurl=" + notifyUrl + "&mhtOrderName="
					+ escapeCjkAndUrlEncode(mhtOrderName) + "&mhtOrderType=" + mhtOrderType + "&mhtOrderDetail="
					+ escapeCjkAndUrlEncode(mhtOrderDetail) + "&mhtOrderTimeOut=" + mhtOrderTimeOut + "&mhtOrderStartTime="
					+ mhtOrderStartTime + "&mhtCharset=" + mhtCharset + "&payChannelType="
					+ payChannelType + "&mhtReserved=" + mhtReserved + "&sign=" + sign);
		} else {
			// The listener has just been assigned above, so the caller's listener gets this error
			// synchronously, before Transit returns.
			XqtPay.listener.error("{\"errmsg\":\"" + "参数不完整" + "\"}");
		}
	}

	// 异步调用
	static class GetOrderAsyncTask extends AsyncTask<String, Void, String> {
		/**
		 * Runs off the main thread, so the blocking network read in ServerToClient does not stall
		 * the UI.
		 */
		@Override
		protected String doInBackground(String... params) {
			// 获得服务器签名
			return ServerToClient(params[0]);
		}

		/**
		 * Runs on the main thread, so both listener callbacks are delivered there.
		 */
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try {
				// If the read or the parse failed, transit is null, and getState throws; the catch
				// below turns that into the generic server error.
				Transit transit = parseTransit(result);
				// Only a state of exactly "1" counts as success; any other value reports the
				// server's msg.
				if (transit.getState().equals("1")) {
					// Keys are joined in alphabetical order, appId through payChannelType, with
					// the server's values inserted unencoded; mhtSignature and mhtSignType are
					// appended afterwards.
					paydata = "appId=" + transit.getAppId() + "&" + "mhtCharset" + "=" + transit.getMhtCharset()
							+ "&" + "mhtCurrencyType" + "=" + transit.getMhtCurrencyType() + "&" + "mhtOrderAmt" + "="
							+ transit.getMhtOrderAmt() + "&" + "mhtOrderDetail" + "=" + transit.getMhtOrderDetail() + "&"
							+ "mhtOrderName" + "=" + transit.getMhtOrderName() + "&" + "mhtOrderNo" + "="
							+ transit.getMhtOrderNo() + "&" + "mhtOrderStartTime" + "=" + transit.getMhtOrderStartTime()
							+ "&" + "mhtOrderTimeOut" + "=" + transit.getMhtOrderTimeOut() + "&" + "mhtOrderType" + "="
							+ transit.getMhtOrderType() + "&" + "mhtReserved" + "=" + transit.getMhtReserved() 
							+"&"+"notifyUrl" + "=" + transit.getNotifyUrl()+"&"
							+"payChannelType" + "=" + transit.getPayChannelType();
					listener.success(paydata + "&" + "mhtSignature" + "=" + transit.getMhtSignature() + "&"
							+ "mhtSignType" + "=" + transit.getMhtSignType());
				} else {
					// If the reply had no msg field, getMsg may be unset, giving "null" as the
					// errmsg text.
					listener.error("{\"errmsg\":\"" + transit.getMsg() + "\"}");
				}
			} catch (Exception e) {
				listener.error("{\"errmsg\":\"" + "服务器内部错误" + "\"}");
			}
		}
	}

	// json解析
	private static Transit parseTransit(String result) {
		Transit transit = new Transit();
		JSONObject root;
		// Wrapping the reply in an array lets one object be read through the loop; with several
		// elements, later values overwrite earlier ones.
		result = "{\"Transit\":[" + result + "]}";
		try {
			root = new JSONObject(result);
			JSONArray array = root.getJSONArray("Transit");
			for (int i = 0; i < array.length(); i++) {
				JSONObject temp = (JSONObject) array.get(i);
				// A missing state throws to the outer catch, so the whole parse returns null.
				transit.setState(temp.getString("state"));
				// One try covers all these fields, so the first missing key leaves that field and
				// every later one unset while state is kept.
				try {
					transit.setAppId(temp.getString("appId"));
					transit.setMhtCharset(temp.getString("mhtCharset"));
					transit.setMhtCurrencyType(temp.getString("mhtCurrencyType"));
					transit.setMhtOrderAmt(temp.getString("mhtOrderAmt"));
					transit.setMhtOrderDetail(temp.getString("mhtOrderDetail"));
					transit.setMhtOrderName(temp.getString("mhtOrderName"));
					transit.setMhtOrderNo(temp.getString("mhtOrderNo"));
					transit.setMhtOrderStartTime(temp.getString("mhtOrderStartTime"));
					transit.setMhtOrderTimeOut(temp.getString("mhtOrderTimeOut"));
					transit.setMhtOrderType(temp.getString("mhtOrderType"));
					transit.setMhtReserved(temp.getString("mhtReserved"));
					transit.setMhtSignature(temp.getString("mhtSignature"));
					transit.setMhtSignType(temp.getString("mhtSignType"));
					transit.setNotifyUrl(temp.getString("notifyUrl"));
					transit.setPayChannelType(temp.getString("payChannelType"));
				} catch (Exception e) {
					e.printStackTrace();
				}
				// msg is read separately so that an error reply lacking the order fields still
				// carries its message.
				try {
					transit.setMsg(temp.getString("msg"));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return transit;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	// 开始准备传入签名数据
	private static void prePayMessage() {
		// Copies the order fields, including the start time just refreshed in Transit, into a
		// PreSignMessageUtil instance.
		PreSignMessageUtil preSign = new PreSignMessageUtil();
		// 传入必填信息
		preSign.consumerId = consumerId;
		preSign.mhtOrderNo = mhtOrderNo;
		preSign.payChannelType = payChannelType;
		preSign.mhtOrderName = mhtOrderName;
		preSign.mhtOrderType = mhtOrderType;
		preSign.mhtCurrencyType = mhtCurrencyType;
		preSign.mhtOrderAmt = mhtOrderAmt;
		preSign.mhtOrderDetail = mhtOrderDetail;
		preSign.mhtOrderTimeOut = mhtOrderTimeOut;
		preSign.mhtOrderStartTime = mhtOrderStartTime;
		preSign.notifyUrl = notifyUrl;
		preSign.mhtCharset = mhtCharset;
		preSign.mhtReserved = mhtReserved;
	}

	/**
	 * Holds the unsigned part of the last successful reply; it is shared by all calls.
	 */
	private static String paydata; // 付款数据

	// 预处理 将汉字变成 \\u 转义后再URL编码
	private static String escapeCjkAndUrlEncode(String text) {
		String s = "";
		for (int i = 0; i < text.length(); i++) {
			int ch = text.charAt(i);
			if (ch >= 0x4e00 && ch <= 0x29FA5) {
				s += "\\u" + Integer.toHexString(ch);
			} else {
				s += text.charAt(i);
			}
		}
		// The one-argument URLEncoder.encode uses the platform default charset.
		return URLEncoder.encode(s);
	}

	// 从网络读取数据
	public static String ServerToClient(String path) {
		StringBuffer sb = new StringBuffer();
		try {
			URL url = new URL(path);
			// Lines are appended without their terminators, so a multi-line reply arrives as a
			// single line.
			BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
			String p = "";
			while ((p = in.readLine()) != null) {
				sb.append(p);
			}
			in.close();
			return new String(sb.toString().getBytes(), "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Any failure in opening or reading the stream is printed and turned into a null result.
		return null;
	}

	// 获得支付服务器回调
	public interface XqtPayListener {
		
		/**
		 * 支付服务器返回成功信息
		 * 
		 * @param serverMessageToSign
		 *            服务器返回的签名数据
		 */
		void success(String serverMessageToSign);

		/**
		 * 支付服务器返回失败信息
		 * 
		 * @param errorMessage
		 *            错误信息
		 */
		void error(String errorMessage);
	}
}
