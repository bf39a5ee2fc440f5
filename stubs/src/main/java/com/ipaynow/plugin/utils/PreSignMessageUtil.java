// Stand-in for the ipaynow payment SDK (billing, not served by any registry): the order fields XqtPay fills.
package com.ipaynow.plugin.utils;

public class PreSignMessageUtil {
    public String consumerId;
    public String mhtOrderNo;
    public String payChannelType;
    public String mhtOrderName;
    public String mhtOrderType;
    public String mhtCurrencyType;
    public String mhtOrderAmt;
    public String mhtOrderDetail;
    public String mhtOrderTimeOut;
    public String mhtOrderStartTime;
    public String notifyUrl;
    public String mhtCharset;
    public String mhtReserved;
}
