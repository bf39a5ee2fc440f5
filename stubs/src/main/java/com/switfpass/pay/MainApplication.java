// Stand-in for the SwiftPass payment SDK (billing, not served by any registry): the trade type XqtPay names.
package com.switfpass.pay;

public class MainApplication {
    public static final String PAY_WX_WAP = "pay.weixin.wap";
}
