/*
 * Starts a mobile payment from static order fields: Transit checks that every field is set, builds
 * a GET query and runs GetOrderAsyncTask, which fetches the gateway's JSON reply off the main
 * thread. Its onPostExecute parses the reply with parseTransit into the shared static transit, and
 * when state is "1" the sdk value picks the route: either a signed query string goes to
 * XqtPayListener.success, or GetPrepayIdTask posts an XML request built from transit and opens the
 * H5 payment page. All state is static, so callers set the order fields before Transit, and one
 * payment at a time shares listener, activity and transit.
 */
package com.jaltenix.now.paysdk;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.ipaynow.plugin.utils.PreSignMessageUtil;
import com.switfpass.pay.MainApplication;
import com.switfpass.pay.activity.PayPlugin;
import com.switfpass.pay.bean.RequestMsg;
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

public class XqtPay{
	/**
	 * Set by Transit and read by both tasks' callbacks; a later Transit call replaces it for any
	 * request still running.
	 */
	private static XqtPayListener listener;
	/**
	 * 接口地址
	 */
	
	private final static String GETORDERMESSAGE_URL="http://www.paygate.example/gateway/mbphonepay/mbphonepay.asp?";
	

	/**
	 * 数据包
	 */
	private static String paydata;
	/**
	 *  商户订单号(必填)
	 */
	public static String mhtOrderNo;
	/**
	 *  商品名称(必填)
	 */
	public static String mhtOrderName;
	/**
	 *  交易金额(必填)
	 */
	public static String mhtOrderAmt;
	/**
	 *  商品详情(必填)
	 */
	public static String mhtOrderDetail;
	/**
	 *  superid(必填)
	 */
	public static String superid;
	/**
	 *  商户号(必填)
	 */
	public static String consumerId;
	/**
	 *  交易结果通知URL(必填)
	 */
	public static String notifyUrl;
	/**
	 *  渠道类型
	 */
	public static String payChannelType;
	/**
	 *  签名(必填)
	 */
	public static String sign;
	/**
	 *  交易类型
	 */
	private static String mhtOrderType="01";
	/**
	 *  币种
	 */
	private static String mhtCurrencyType="156";
	/**
	 *  订单交易开始时间
	 */
	private static String mhtOrderStartTime=new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA).format(new Date());
	/**
	 *  订单超时时间
	 */
	private static String mhtOrderTimeOut="3600";
	/**
	 *  字符集
	 */
	private static String mhtCharset="UTF-8";
	/**
	 *  保留域
	 */
	private static String mhtReserved="cps";
	//回调函数
	public static WXForDHListener dh_listener;

	/**
	 * Written on the main thread in GetOrderAsyncTask.onPostExecute and read by
	 * GetPrepayIdTask.getParams on its worker thread, so it must hold the parsed reply before that
	 * task starts.
	 */
	private static Transit transit;
	//活动
	private static Activity activity;
	/**
	 * Values of the reply's sdk field; they choose both which keys parseTransit reads and which
	 * route onPostExecute takes. With state "1" and any other sdk value, no callback is made at
	 * all.
	 */
	private  static final String NOW="nowpay";
	private  static final String WFT="wftpay";
	
	/**
	 * 支付请求
	 */
	public static void Transit(Activity activity,XqtPayListener listener){
		XqtPay.listener=listener;
		XqtPay.activity=activity;
		// Refreshed on every call so the start time, year through second as 14 digits, belongs to
		// this request and not to class loading.
		mhtOrderStartTime=new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA).format(new Date());
		prePayMessage();
		// The caller must set the public fields; the private ones have defaults. If any is null
		// the error callback fires at once and no request is sent.
		if(consumerId!=null&&mhtOrderNo!=null&&mhtOrderName!=null&&mhtOrderAmt!=null&&mhtOrderDetail!=null&&notifyUrl!=null&&payChannelType!=null&&sign!=null&&superid!=null&&mhtOrderType!=null&&mhtCurrencyType!=null&&mhtOrderStartTime!=null&&mhtOrderTimeOut!=null&&mhtCharset!=null&&mhtReserved!=null){
			GetOrderAsyncTask task=new GetOrderAsyncTask();
			// Only the free-text name and detail pass through escapeCjkAndUrlEncode; the other
			// values are trimmed and appended as they stand.
			task.execute(GETORDERMESSAGE_URL+"customerid="+consumerId.trim()+"&superid="+superid.trim()+"&sdcustomno="+mhtOrderNo.trim()+"&orderAmount="+mhtOrderAmt.trim()+"&noticeurl="+notifyUrl.trim()+"&mhtOrderName="+escapeCjkAndUrlEncode(mhtOrderName)+"&mhtOrderType="+mhtOrderType.trim()+"&mhtOrderDetail="+escapeCjkAndUrlEncode(mhtOrderDetail)+"&mhtOrderTimeOut="+mhtOrderTimeOut.trim()+"&mhtOrderStartTime="+mhtOrderStartTime.trim()+"&mhtCharset="+mhtCharset.trim()+"&payChannelType="+payChannelType.trim()+"&mhtReserved="+mhtReserved+"&version=2"+"&sign="+sign);
		}else{
			listener.error("{\"msg\":\"参数不完整\"}");
		}
	}
	/**
	 * 请求异步类
	 */
	static class GetOrderAsyncTask extends AsyncTask<String, Void, String>{
		@Override
		protected String doInBackground(String... params) {
			// Runs on a worker thread. A failed request returns null, which ends in the
			// internal-error callback: parseTransit cannot read "[null]" as an object and returns
			// null, and reading its state then throws inside the try.
			return ServerToClient(params[0]);
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try {
				transit=parseTransit(result);
				// Any state other than "1" forwards the reply's msg together with the raw reply,
				// placed as a nested JSON value.
				if(transit.getState().equals("1")){
					if (transit.getSdk().equals(NOW)) {
						// Keys are in alphabetical order; the signature and its type are appended
						// after paydata when success is called.
						paydata="appId="+transit.getAppId()
								+"&mhtCharset="+transit.getMhtCharset()
								+"&mhtCurrencyType="+transit.getMhtCurrencyType()
								+"&mhtOrderAmt="+transit.getMhtOrderAmt()
								+"&mhtOrderDetail="+transit.getMhtOrderDetail()
								+"&mhtOrderName="+transit.getMhtOrderName()
								+"&mhtOrderNo="+transit.getMhtOrderNo()
								+"&mhtOrderStartTime="+transit.getMhtOrderStartTime()
							 	+"&mhtOrderTimeOut="+transit.getMhtOrderTimeOut()
							 	+"&mhtOrderType="+transit.getMhtOrderType()
							 	+"&mhtReserved="+transit.getMhtReserved()
							 	+"&notifyUrl="+transit.getNotifyUrl()
							 	+"&payChannelType="+transit.getPayChannelType();
						listener.success(paydata+"&mhtSignature="+transit.getMhtSignature()+"&mhtSignType="+transit.getMhtSignType());
					}else if (transit.getSdk().equals(WFT)) {
						// Uses the no-argument constructor, so accessToken stays null.
						new GetPrepayIdTask().execute();
					}
				}else{
					listener.error("{\"msg\":\""+transit.getMsg()+"\",\"result\":"+result+"}");
				}
			} catch (Exception e) {
				e.printStackTrace();
				listener.error("{\"msg\":\"服务器内部错误\",\"result\":"+result+"}");
			}
		}
	}
	/**
	 * 获取预支付订单并发起微信H5支付
	 */
	 private static class GetPrepayIdTask extends AsyncTask<Void, Void, Map<String,String>> {
	        /**
	         * Shown in onPreExecute on the main thread using the static activity, and dismissed in
	         * onPostExecute.
	         */
	        private ProgressDialog dialog;
	        private String accessToken;
	        public GetPrepayIdTask(String accessToken){
	        	this.accessToken=accessToken;
	        }
	        public GetPrepayIdTask(){
	        }
			@Override
	        protected void onPreExecute() {
	        	dialog = ProgressDialog.show(activity, "提示", "正在获取预支付订单...");
	        }

			@Override
	        protected void onPostExecute(Map<String,String> ret) {
	        	if(dialog != null){
	        		dialog.dismiss();
	        	}
	        	if(ret==null){
	        		listener.error("{\"msg\":\"获取prepayid失败\"}");
	        	}else{
	        		// A status of "0", compared ignoring case, means the prepay request was
	        		// accepted; its token_id then starts the wap-type H5 payment, and no success
	        		// callback is made on this route.
	        		if(ret.get("status").equalsIgnoreCase("0")) {
	        			RequestMsg requestMsg = new RequestMsg();
	            		requestMsg.setTokenId(ret.get("token_id"));
	            		requestMsg.setTradeType(MainApplication.PAY_WX_WAP);
	            		PayPlugin.unifiedH5Pay(activity, requestMsg);
					}else{
						listener.error("{\"msg\":\"获取prepayid失败\"}");
					}
	        	}
	        }

	        @Override
	        protected void onCancelled() {
	            super.onCancelled();
	        }

	        @Override
	        protected Map<String,String> doInBackground(Void... params) {
	        	String url="https://pay.swiftpass.cn/pay/gateway";
	        	String entity=getParams();
	            // An empty or null reply yields null, which onPostExecute reports as a prepay
	            // failure.
	            byte[] buf = Util.httpPost(url, entity);
	            if (buf == null || buf.length == 0) {
	            	return null;
	            }
	            // Decoded with the platform's default charset.
	            String content = new String(buf);
	            Map<String,String> xml=null;
	            try {
	            	// A parse failure is only logged, so null is returned and reported the same
	            	// way as an empty reply.
	            	xml=XmlUtils.parse(content);
				} catch (Exception e) {
					e.printStackTrace();
				}
	            return xml;
	        }
	        
	        /**
	         * Every value, including sign, comes unchanged from the gateway's reply in transit;
	         * nothing is signed on the device.
	         */
	        private String getParams(){
				Map<String,String> map = new HashMap<String,String>();
				map.put("body", transit.getBody());
				map.put("service", transit.getService());
				map.put("version", transit.getVersion());
				map.put("mch_id", transit.getMch_id());
				map.put("notify_url", transit.getNotify_url());
				map.put("nonce_str", transit.getNonce_str());
				map.put("out_trade_no", transit.getOut_trade_no());
				map.put("mch_create_ip", transit.getMch_create_ip());
				map.put("total_fee", transit.getTotal_fee());
				map.put("device_info", transit.getDevice_info());
				map.put("limit_credit_pay", transit.getLimit_credit_pay());
				map.put("sign", transit.getSign());
				return XmlUtils.toXml(map);
			}
	    }
	/**
	 * 解析json数据
	 */
	private static Transit parseTransit(String json){
		transit = new Transit();
		// Wrapping the reply in an array lets one object be read, e.g. {"state":"1"} becomes
		// {"Transit":[{"state":"1"}]}. Several comma-separated objects would each overwrite the
		// same Transit, so the last wins.
		String trans="{\"Transit\":["+json+"]}";
		try {
			JSONObject root = new JSONObject(trans);
			JSONArray array = root.getJSONArray("Transit");
			for(int i=0;i<array.length();i++){
				JSONObject temp = (JSONObject) array.get(i);
				transit.setState(temp.getString("state"));
				// A missing key stops this block at that setter: fields set before it keep their
				// values and the rest stay unset.
				try {
					transit.setSdk(temp.getString("sdk"));
					if (temp.getString("sdk").equals(NOW)) {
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
					}else if (temp.getString("sdk").equals(WFT)){
						transit.setBody(temp.getString("body"));
						transit.setService(temp.getString("service"));
						transit.setVersion(temp.getString("version"));
						transit.setMch_id(temp.getString("mch_id"));
						transit.setNotify_url(temp.getString("notify_url"));
						transit.setNonce_str(temp.getString("nonce_str"));
						transit.setOut_trade_no(temp.getString("out_trade_no"));
						transit.setMch_create_ip(temp.getString("mch_create_ip"));
						transit.setTotal_fee(temp.getString("total_fee"));
						transit.setDevice_info(temp.getString("device_info"));
						transit.setLimit_credit_pay(temp.getString("limit_credit_pay"));
						transit.setSign(temp.getString("sign"));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					transit.setMsg(temp.getString("msg"));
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
	/**
	 * Copies the current order fields into a new PreSignMessageUtil instance.
	 */
	private static void prePayMessage() {
		PreSignMessageUtil preSign=new PreSignMessageUtil();
		preSign.consumerId=consumerId;
		preSign.mhtOrderNo=mhtOrderNo;
		preSign.payChannelType=payChannelType;
		preSign.mhtOrderName=mhtOrderName;
		preSign.mhtOrderType=mhtOrderType;
		preSign.mhtCurrencyType=mhtCurrencyType;
		preSign.mhtOrderAmt=mhtOrderAmt;
		preSign.mhtOrderDetail=mhtOrderDetail;
		preSign.mhtOrderTimeOut=mhtOrderTimeOut;
		preSign.mhtOrderStartTime=mhtOrderStartTime;
		preSign.notifyUrl=notifyUrl;
		preSign.mhtCharset=mhtCharset;
		preSign.mhtReserved=mhtReserved;
	}
	// 将汉字转为\\u转义形式后再进行URL编码
	private static String escapeCjkAndUrlEncode(String str){
		String strUnicode = "";
        for (int i = 0; i < str.length(); i++) {
            int chr1 = str.charAt(i);
            if (chr1 >= 19968 && chr1 <= 171941) {
                strUnicode += "\\u" + Integer.toHexString(chr1);
            } else {
                strUnicode += str.charAt(i);
            }
        }
		// The one-argument encode uses the platform's default charset; ASCII letters pass
		// unchanged and spaces become "+".
		return URLEncoder.encode(strUnicode);
	}
	public static String ServerToClient(String path){
		StringBuffer sb=new StringBuffer();
		try {
			URL url=new URL(path);
			// Lines are read with the default charset and joined without line breaks.
			BufferedReader in=new BufferedReader(new InputStreamReader(url.openStream()));
			String temp;
			while((temp=in.readLine())!=null){
				sb.append(temp);
			}
			in.close();
			// Re-decodes the default-charset bytes as UTF-8, which leaves the text unchanged when
			// the default is UTF-8. Any failure while connecting or reading returns null.
			return new String(sb.toString().getBytes(), "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	/**
	 * 记录回调并启动支付界面
	 */
	public static void Pay(Context context,Intent intent,WXForDHListener listener){
		// Stored before the activity starts so dh_listener is in place when the started screen
		// runs.
		XqtPay.dh_listener=listener;
		context.startActivity(intent);
	}
	/**
	 * 微信回调接口
	 */
	public interface WXForDHListener{
		public void result(String state);
	}
	/**
	 * error receives JSON text with msg, plus result when a server reply exists; success receives
	 * the signed query string and is only called on the nowpay route.
	 */
	public interface XqtPayListener{
		public void success(String result);
		public void error(String result);
	}
}
