/*
 * Holds the pay gateway's answer as a mutable bean of thirty-one String fields, each with a plain
 * getter and setter that neither checks, trims nor converts what it is given. Every field starts
 * null and stays null until its setter runs, so a field the answer lacked reads back as null, not
 * as an empty string. No field depends on another and the class keeps no rule between them, so
 * setters may run in any order and the ipaynow and SwiftPass groups can both be filled on one
 * object.
 */
package com.jaltenix.now.paysdk;

/**
 * The pay gateway's answer, as each variant's XqtPay reads it from the gateway's JSON:
 * state and msg, the sdk to pay with, the address lookup's url, the ipaynow order (appId to payChannelType)
 * and the SwiftPass order (body to sign).
 */
public class Transit {

    /**
     * state and msg are kept exactly as set; nothing in this class decides from state whether the
     * answer succeeded.
     */
    private String state;
    private String msg;
    /**
     * sdk is a free string with no check against a known set, so an unknown value is stored as
     * readily as an expected one.
     */
    private String sdk;
    /**
     * url is its own property, apart from notifyUrl and notify_url; setting any one of the three
     * leaves the other two as they were.
     */
    private String url;
    /**
     * appId through payChannelType use camelCase names, so the bean property taken from each
     * getter matches its field, for example getMhtOrderAmt gives the property mhtOrderAmt.
     */
    private String appId;
    private String mhtCharset;
    private String mhtCurrencyType;
    /**
     * Amounts stay text here and in total_fee: a value of "100" is stored and returned as the
     * string "100", never parsed, so its unit and format are whatever the setter was given.
     */
    private String mhtOrderAmt;
    private String mhtOrderDetail;
    private String mhtOrderName;
    private String mhtOrderNo;
    private String mhtOrderStartTime;
    private String mhtOrderTimeOut;
    private String mhtOrderType;
    private String mhtReserved;
    /**
     * mhtSignature, like sign below, is only carried; nothing here computes or checks it, so
     * editing another field afterwards does not change the stored signature.
     */
    private String mhtSignature;
    private String mhtSignType;
    /**
     * notifyUrl belongs to the ipaynow group and notify_url to the SwiftPass group; they are two
     * separate properties, and filling one never fills the other.
     */
    private String notifyUrl;
    private String payChannelType;
    /**
     * body through sign keep the gateway's snake_case key names; with getters such as getMch_id,
     * bean introspection decapitalizes Mch_id to the property mch_id, so property names match
     * those keys exactly.
     */
    private String body;
    private String service;
    private String version;
    private String mch_id;
    private String notify_url;
    private String nonce_str;
    private String out_trade_no;
    private String mch_create_ip;
    private String total_fee;
    private String device_info;
    /**
     * limit_credit_pay is a String like every other field, so any flag it holds is compared as
     * text by whoever reads it; this class gives it no boolean meaning.
     */
    private String limit_credit_pay;
    private String sign;

    public String getState() { return state; }
    public void setState(String state) { this.state = state; }

    public String getMsg() { return msg; }
    public void setMsg(String msg) { this.msg = msg; }

    public String getSdk() { return sdk; }
    public void setSdk(String sdk) { this.sdk = sdk; }

    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }

    public String getAppId() { return appId; }
    public void setAppId(String appId) { this.appId = appId; }

    public String getMhtCharset() { return mhtCharset; }
    public void setMhtCharset(String mhtCharset) { this.mhtCharset = mhtCharset; }

    public String getMhtCurrencyType() { return mhtCurrencyType; }
    public void setMhtCurrencyType(String mhtCurrencyType) { this.mhtCurrencyType = mhtCurrencyType; }

    public String getMhtOrderAmt() { return mhtOrderAmt; }
    public void setMhtOrderAmt(String mhtOrderAmt) { this.mhtOrderAmt = mhtOrderAmt; }

    public String getMhtOrderDetail() { return mhtOrderDetail; }
    public void setMhtOrderDetail(String mhtOrderDetail) { this.mhtOrderDetail = mhtOrderDetail; }

    public String getMhtOrderName() { return mhtOrderName; }
    public void setMhtOrderName(String mhtOrderName) { this.mhtOrderName = mhtOrderName; }

    public String getMhtOrderNo() { return mhtOrderNo; }
    public void setMhtOrderNo(String mhtOrderNo) { this.mhtOrderNo = mhtOrderNo; }

    public String getMhtOrderStartTime() { return mhtOrderStartTime; }
    public void setMhtOrderStartTime(String mhtOrderStartTime) { this.mhtOrderStartTime = mhtOrderStartTime; }

    public String getMhtOrderTimeOut() { return mhtOrderTimeOut; }
    public void setMhtOrderTimeOut(String mhtOrderTimeOut) { this.mhtOrderTimeOut = mhtOrderTimeOut; }

    public String getMhtOrderType() { return mhtOrderType; }
    public void setMhtOrderType(String mhtOrderType) { this.mhtOrderType = mhtOrderType; }

    public String getMhtReserved() { return mhtReserved; }
    public void setMhtReserved(String mhtReserved) { this.mhtReserved = mhtReserved; }

    public String getMhtSignature() { return mhtSignature; }
    public void setMhtSignature(String mhtSignature) { this.mhtSignature = mhtSignature; }

    public String getMhtSignType() { return mhtSignType; }
    public void setMhtSignType(String mhtSignType) { this.mhtSignType = mhtSignType; }

    public String getNotifyUrl() { return notifyUrl; }
    public void setNotifyUrl(String notifyUrl) { this.notifyUrl = notifyUrl; }

    public String getPayChannelType() { return payChannelType; }
    public void setPayChannelType(String payChannelType) { this.payChannelType = payChannelType; }

    public String getBody() { return body; }
    public void setBody(String body) { this.body = body; }

    public String getService() { return service; }
    public void setService(String service) { this.service = service; }

    public String getVersion() { return version; }
    public void setVersion(String version) { this.version = version; }

    public String getMch_id() { return mch_id; }
    public void setMch_id(String mch_id) { this.mch_id = mch_id; }

    public String getNotify_url() { return notify_url; }
    public void setNotify_url(String notify_url) { this.notify_url = notify_url; }

    public String getNonce_str() { return nonce_str; }
    public void setNonce_str(String nonce_str) { this.nonce_str = nonce_str; }

    public String getOut_trade_no() { return out_trade_no; }
    public void setOut_trade_no(String out_trade_no) { this.out_trade_no = out_trade_no; }

    public String getMch_create_ip() { return mch_create_ip; }
    public void setMch_create_ip(String mch_create_ip) { this.mch_create_ip = mch_create_ip; }

    public String getTotal_fee() { return total_fee; }
    public void setTotal_fee(String total_fee) { this.total_fee = total_fee; }

    public String getDevice_info() { return device_info; }
    public void setDevice_info(String device_info) { this.device_info = device_info; }

    public String getLimit_credit_pay() { return limit_credit_pay; }
    public void setLimit_credit_pay(String limit_credit_pay) { this.limit_credit_pay = limit_credit_pay; }

    public String getSign() { return sign; }
    public void setSign(String sign) { this.sign = sign; }
}
