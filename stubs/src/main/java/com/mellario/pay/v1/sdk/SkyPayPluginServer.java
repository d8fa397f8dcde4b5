package com.mellario.pay.v1.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.widget.Button;
import android.widget.TextView;

import com.mellario.pay.PayConverter;
import com.mellario.pay.PluginInstaller;
import com.mellario.pay.v1.check.SkyPayCheck;

/**
 * Stand-in for the pay plugin's entry class (a billing plugin, not rebuilt here). The SDK loads it
 * from com.mellario.pay_v1.apk and drives it by reflection: it shows the order's price, asks the
 * SDK to run SkyPayCheck on confirm, and tells the merchant's handler the outcome, which is unpaid
 * unless a test calls SkyPayCheck.setPaid(true).
 */
public class SkyPayPluginServer {

	private Handler merchantHandler;

	private Handler initPayHandler;

	private Activity activity;

	private String order;

	public Integer init(Handler merchantHandler, Handler errorHandler) {
		this.merchantHandler = merchantHandler;
		return 0;
	}

	public Integer initpay(Integer sdkVersion, Handler initPayHandler, String order) {
		this.initPayHandler = initPayHandler;
		return 1;
	}

	public Integer pay(Activity activity, String order, String extraInfo, TextView hint,
			Button confirm, TextView cancel) {
		this.activity = activity;
		this.order = order;
		hint.setText("支付金额：" + PayConverter.parseQuery(order).get("price"));
		confirm.setText("确认支付");
		cancel.setText("取消");
		return 0;
	}

	public void dealConfirmBtnOnClick() {
		// what 500, arg1 511: the SDK runs the check class from this plugin's apk
		Message msg = new Message();
		msg.what = 500;
		msg.arg1 = 511;
		msg.obj = new String[] { PluginInstaller.getLocalApkPath(activity),
				SkyPayCheck.class.getName(), "check", order };
		initPayHandler.sendMessage(msg);
	}

	public void dealCancelBtnOnClick() {
		tellMerchant("msg_code=100&pay_status=0");
	}

	public Integer loadApkResultCallBack(Integer requestCode, Integer resultCode, Object data,
			TextView hint, Button confirm, TextView cancel) {
		tellMerchant("msg_code=100&pay_status=" + resultCode);
		return 0;
	}

	private void tellMerchant(String result) {
		Message msg = new Message();
		msg.what = 1000;
		msg.obj = result;
		merchantHandler.sendMessage(msg);
		activity.finish();
	}
}
