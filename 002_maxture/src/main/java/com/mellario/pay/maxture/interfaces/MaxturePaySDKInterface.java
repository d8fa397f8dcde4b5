/*
 * Contract for a third-party SDK adapter: it is initialized with a pay point and reports an
 * ability string, and startPay takes a props string and a Handler and returns a boolean.
 */
package com.mellario.pay.maxture.interfaces;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

/**
 * 
 * 第三方接口，需要第三方接口处理来填充内容
 * 
 */
public interface MaxturePaySDKInterface {

    void initMaxturePay(Context con, String payPoint);

    String getMaxtureAbility(Context con);

    boolean startPay(Activity con, String szProps, Handler pHandler);
    
    void exitApp(Activity con, String szBillingIndex, MaxturePayExit paySkyExit);
}
