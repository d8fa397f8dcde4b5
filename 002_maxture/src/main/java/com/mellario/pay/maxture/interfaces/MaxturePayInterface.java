/*
 * Abstract base that a third-party payment plugin extends to supply initialization, a capability
 * string, pay-point checking, the payment and app exit; startPay is handed an Activity, a pay
 * point and a Handler.
 */
package com.mellario.pay.maxture.interfaces;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

/**
 * 
 * 需要第三方插件实现的支付接口
 * 
 */
public abstract class MaxturePayInterface {
    
    public abstract void initPay(final Context con);

    public abstract String getAbility(final Context con);

    public abstract boolean checkPayInfo(String payPoint);

    public abstract void startPay(final Activity con, final String payPoint, Handler pHandler);

    public abstract void exitApp(Activity con, MaxturePayExit paySkyExit);

    /**
     * Public and starting at -1; nothing in this class assigns it, so any other value must be set
     * from outside.
     */
    public int operators = -1;

}
