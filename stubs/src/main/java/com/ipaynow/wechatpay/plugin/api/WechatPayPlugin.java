// Stand-in for the ipaynow WeChat pay SDK (billing, not served by any registry): pay() only asks for the
// pay screen with an Intent carrying the payment string; nothing is paid and nothing answers "paid".
package com.ipaynow.wechatpay.plugin.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class WechatPayPlugin {

    public static final String ACTION_PAY = "com.ipaynow.wechatpay.plugin.PAY";
    public static final int REQUEST_PAY = 1;

    private static final WechatPayPlugin INSTANCE = new WechatPayPlugin();
    private Context context;
    private Activity callResultActivity;

    public static WechatPayPlugin getInstance() {
        return INSTANCE;
    }

    public WechatPayPlugin init(Context context) {
        this.context = context;
        return this;
    }

    public WechatPayPlugin setCallResultActivity(Activity activity) {
        this.callResultActivity = activity;
        return this;
    }

    public void pay(String data) {
        Intent intent = new Intent(ACTION_PAY).setPackage(context.getPackageName()).putExtra("data", data);
        callResultActivity.startActivityForResult(intent, REQUEST_PAY);
    }
}
