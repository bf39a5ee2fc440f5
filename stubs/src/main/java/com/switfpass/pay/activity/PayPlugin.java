// Stand-in for the SwiftPass payment SDK (billing, not served by any registry): unifiedH5Pay only asks for the
// H5 pay screen with an Intent carrying the request; nothing is paid and nothing answers "paid".
package com.switfpass.pay.activity;

import android.app.Activity;
import android.content.Intent;

import com.switfpass.pay.bean.RequestMsg;

public class PayPlugin {

    public static final String ACTION_H5_PAY = "com.switfpass.pay.H5_PAY";

    public static void unifiedH5Pay(Activity activity, RequestMsg msg) {
        activity.startActivity(new Intent(ACTION_H5_PAY).setPackage(activity.getPackageName())
                .putExtra("money", msg.getMoney())
                .putExtra("token_id", msg.getTokenId())
                .putExtra("out_trade_no", msg.getOutTradeNo())
                .putExtra("trade_type", msg.getTradeType()));
    }
}
