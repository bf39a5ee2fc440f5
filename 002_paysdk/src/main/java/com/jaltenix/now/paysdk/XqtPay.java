/*
 * Runs a two-step payment request for an Activity: it validates the order fields set on the public
 * statics, fetches a gateway address, then sends the order query and hands the returned fields to
 * WechatPayPlugin. Transit starts the chain, GetUrlAsyncTask's result decides which STANDBY_URL
 * RequestPay uses, and GetOrderAsyncTask's result is parsed by parseTransit before paying. All
 * state is static and shared (activity, transit, STANDBY_URL, paydata), so concurrent calls
 * overwrite one another. Both HTTP calls go through ServerToClient, which returns an empty string
 * on any failure.
 */
package com.jaltenix.now.paysdk;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.ipaynow.wechatpay.plugin.api.WechatPayPlugin;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class XqtPay {
		/**
		 * Not final: GetUrlAsyncTask replaces it when the address lookup reports state "1", and
		 * the new value stays for later calls in the same process.
		 */
		private static String STANDBY_URL="http://www.paygateway.example/gateway/mbphonepay/mbphonepay.asp?";
		
		private static final String GET_URL="http://app.paygateway.example/gateway/mbphonepay/GetAppUrl.asp?version=1&type=wx&source=android";
		private static final String NOW = "nowpay";
		/**
		 * Kept from Transit until the order response arrives, when it is passed to the plugin as
		 * both the init and the result activity.
		 */
		private static Activity activity;
		
	
		
		/**
		 * These public order fields must all be set before Transit; a single null aborts the call.
		 */
		public static  String consumerId;
		public static  String mhtOrderNo;
		public static String mhtOrderName;
		public static String mhtOrderAmt;
		public static String mhtOrderDetail;
		public static String notifyUrl;
		public static String sign;
		public static String superid;
		
		private static String mhtOrderType="01";
		private static String paydata;
		private static String mhtCurrencyType="156";
		/**
		 * The class-load value is never used for a request, because Transit overwrites it on every
		 * call.
		 */
		private static String mhtOrderStartTime=(new SimpleDateFormat( "yyyyMMddHHmmss",Locale.CHINA)).format(new Date()); 
		private static String mhtOrderTimeOut="3600";
		private static String mhtCharset="UTF-8";
		private static String mhtReserved="cps";

		public  static String payChannelType="13";
		private static final String LOG_TAG ="XQT_PAY"; 
		/**
		 * When true, the full payment message, signature included, is written to the error log.
		 */
		public static boolean log_mark=false;
public static	void Transit(Activity a){
	activity=a;
	mhtOrderStartTime=(new SimpleDateFormat( "yyyyMMddHHmmss",Locale.CHINA)).format(new Date());
	// The non-short-circuit | evaluates every check; any null only logs an error and returns, so
	// no network request is made.
	if((a==null)||(consumerId==null)|(mhtOrderNo==null)
			|(mhtOrderName==null)|(mhtOrderAmt==null)
			|(mhtOrderDetail==null)|(notifyUrl==null)|(sign==null)|(superid==null)|(mhtOrderType==null)
			|(mhtCurrencyType==null)|(mhtOrderStartTime==null)|(mhtOrderTimeOut==null)|(mhtCharset==null)
			|(mhtReserved==null))
	{	
		Log.e(LOG_TAG, "{\"msg\":\"参数不完整\"}");
		return;
	}
	
	// The lookup runs off the main thread, and its result is handled on the main thread in
	// onPostExecute.
	GetUrlAsyncTask task=new GetUrlAsyncTask();
	task.execute(GET_URL);
	
}
private static void RequestPay(){
	
	GetOrderAsyncTask task=new GetOrderAsyncTask();
	
// Only the order name and detail are escaped and encoded; the other values go in raw, so they must
// already be safe for a query string.
task.execute(STANDBY_URL+"customerid="+consumerId.trim()+"&superid="+superid.trim()+"&sdcustomno="+mhtOrderNo.trim()+"&orderAmount="+mhtOrderAmt.trim()+"&noticeurl="+
			notifyUrl.trim()+"&mhtOrderName="+escapeCjkAndUrlEncode(mhtOrderName)+"&mhtOrderType="+mhtOrderType+"&mhtOrderDetail="+escapeCjkAndUrlEncode(mhtOrderDetail)+"&mhtOrderTimeOut="+mhtOrderTimeOut+
			"&mhtOrderStartTime="+mhtOrderStartTime+"&mhtCharset="+mhtCharset+"&payChannelType="+payChannelType+"&mhtReserved="+mhtReserved+"&version=2"+"&sign="+sign);
}
/**
 * Shared by both tasks and also assigned inside parseTransit.
 */
private static Transit transit;
static class  GetUrlAsyncTask extends AsyncTask<String, Void, String> {

	
	@Override
	protected String doInBackground(String... params) {
		// a failed lookup falls back to the standby address in onPostExecute alone
		return ServerToClient(params[0], false);
		
	}
	
	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		try {
			// A null from parseAppUrl makes getState throw, which lands in the catch below.
			transit=parseAppUrl(result);
			if (transit.getState().equals("1")){	 
				STANDBY_URL=transit.getUrl();
			}  
			// Any other state keeps the current STANDBY_URL, but the order request is still sent.
			RequestPay();		
		} catch (Exception e) {
			e.printStackTrace();
			// Even on a parse failure the order request is made, against the unchanged
			// STANDBY_URL.
			RequestPay();	
			Log.e(LOG_TAG, e.toString());
			Log.e(LOG_TAG, "{\"msg\":\"地址获取错误\",\"result\":"+result+"}");
		}
	}
}

static class GetOrderAsyncTask extends AsyncTask<String, Void, String> {

	
	@Override
	protected String doInBackground(String... params) {
		return ServerToClient(params[0], false);
		
	}
	
	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		
	
		try {
			transit=parseTransit(result);
			if (transit.getState().equals("1")){
				
				// Only the sdk value "nowpay" starts a payment; a state of "1" with any other sdk
				// value does nothing.
				if(transit.getSdk().equals(NOW)) {
					paydata ="appId="+ transit.getAppId()+
							"&mhtCharset="+ transit.getMhtCharset()+
							"&mhtCurrencyType="+ transit.getMhtCurrencyType()+
							"&mhtOrderAmt="+ transit.getMhtOrderAmt()+
							"&mhtOrderDetail="+ transit.getMhtOrderDetail()+
							"&mhtOrderName="+ transit.getMhtOrderName()+
							"&mhtOrderNo="+ transit.getMhtOrderNo()+
							"&mhtOrderStartTime="+ transit.getMhtOrderStartTime()+
							"&mhtOrderTimeOut="+ transit.getMhtOrderTimeOut()+
							"&mhtOrderType="+ transit.getMhtOrderType()+
							"&mhtReserved="+ transit.getMhtReserved()+
							"&notifyUrl="+ transit.getNotifyUrl()+
							"&payChannelType="+ transit.getPayChannelType();

						// The signature and sign type are appended after the other fields, so
						// paydata keeps the field list without them.
						String data=paydata+"&mhtSignature="+ transit.getMhtSignature()+
							"&mhtSignType="+ transit.getMhtSignType();
					if(log_mark)Log.e(LOG_TAG,"报文："+ data);
                     
					// Needs the activity stored by Transit; it is the only place the payment is
					// started.
					WechatPayPlugin.getInstance().init(activity).setCallResultActivity(activity).pay(data);
				}
				
			}else {
				Log.e(LOG_TAG, "{\"msg\":\""+transit.getMsg()+"\",\"result\":"+result+"}");
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(LOG_TAG,e.toString());
			Log.e(LOG_TAG, "{\"msg\":\"服务器内部错误\",\"result\":"+result+"}");
		}
	}
}


	
	// The server response is a single JSON object; it is wrapped in an array for parsing.
	private static Transit parseAppUrl(String json){
		Transit transit=new Transit();
		
		String s="{\"Transit\":["+json+"]}";
		try {
			JSONObject root = new JSONObject(s);
			JSONArray array = root.getJSONArray("Transit");
			// The wrapped array holds whatever objects the response contained, so for a response
			// like {"state":"0","url":"a"},{"state":"1","url":"b"} the last one wins and the
			// result is state "1" with url "b".
			for (int i = 0; i < array.length(); i++) {
				JSONObject temp = (JSONObject) array.get(i);
				transit.setState(temp.getString("state"));
				transit.setUrl(temp.getString("url"));
				

			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return transit;
	}
	/**
	 * With recursion false, a non-200 status or an exception simply yields the empty string, which
	 * the callers' parsing then rejects.
	 */
	public static String ServerToClient(String path,boolean recursion){
		
		String re="";
		try {
			URL url=new URL(path);
			HttpURLConnection conn=(HttpURLConnection)url.openConnection();
			conn.setRequestMethod("GET");
			if(conn.getResponseCode()==HttpURLConnection.HTTP_OK){
				InputStream is=conn.getInputStream();
				// The body is decoded as GBK whatever charset the server declares.
				re=readData(is,"GBK");
				
				
				conn.disconnect();
			}else{
				// With recursion true, a failure resends the order request through RequestPay.
				if(recursion) RequestPay();
			}
		} catch (Exception e) {
			if(recursion) RequestPay();
			
			e.printStackTrace();
			
		}
		return re;
		
	}
	/**
	 * Copies the stream in 1024-byte chunks until read returns -1, then decodes all bytes at once.
	 */
	public static String readData(InputStream inStream, String charsetName) throws Exception {
	    ByteArrayOutputStream outStream = new ByteArrayOutputStream();
	    byte[] buffer = new byte[1024];
	    int len = -1;
	    while ((len = inStream.read(buffer)) != -1) {
	        outStream.write(buffer, 0, len);
	    }
	    byte[] data = outStream.toByteArray();
	    outStream.close();
	    inStream.close();
	    return new String(data, charsetName);
	}
	private static  Transit parseTransit(String json){
		// Assigns the shared static field as well as returning it.
		transit=new Transit();
		
		String s="{\"Transit\":["+json+"]}";
		try {
			JSONObject root = new JSONObject(s);
			JSONArray array = root.getJSONArray("Transit");
			for (int i = 0; i < array.length(); i++) {
				JSONObject temp = (JSONObject) array.get(i);
				transit.setState(temp.getString("state"));
				// The sdk fields are optional: a missing key stops the copy at that field, but the
				// already-read state is kept.
				try {			
					transit.setSdk(temp.getString("sdk"));
					if (temp.getString("sdk").equals(NOW)){
		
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

	}
					
					
					
				} catch (Exception e) {					
					e.printStackTrace();}
				// msg is read separately, so its absence never affects the other fields; it is
				// logged when state is not "1".
				try {					
					transit.setMsg(temp.getString("msg"));							
				} catch (Exception e) {					
					e.printStackTrace();}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Unparsable JSON or a missing state gives null, which makes the caller's getState
			// throw into its catch.
			return null;
		}
		return transit;
	}
	
	// Replaces CJK characters with literal \\u escapes, then URL-encodes the result.
	private static String escapeCjkAndUrlEncode(String text){
		String escaped="";
		for(int i=0;i<text.length();i++){
	        int chr1=text.charAt(i);
	        // Characters whose code falls between 19968 and 171941 become a backslash, "u" and the
	        // lowercase hex code; all others are copied unchanged.
	        if(chr1>=19968&&chr1<=171941){
	        escaped+="\\u"+Integer.toHexString(chr1);
	            }else{
	           

	        	escaped+=text.charAt(i);
	             }
	 }
		// The single-argument encode converts the inserted backslashes to %5C, so "ab" becomes
		// "ab" while an escaped character becomes %5Cu followed by its hex digits.
		return URLEncoder.encode(escaped);
	 }
}
