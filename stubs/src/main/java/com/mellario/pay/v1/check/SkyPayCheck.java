package com.mellario.pay.v1.check;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

/**
 * Stand-in for the pay plugin's check class, which the SDK runs through PluginManager.runPlugin.
 * It posts what 200 with the outcome: 101 (not paid) unless a test has called setPaid(true),
 * then 102.
 */
public class SkyPayCheck {

	private static boolean paid = false;

	public static void setPaid(boolean paid) {
		SkyPayCheck.paid = paid;
	}

	public Integer check(Activity activity, Handler handler, String order) {
		Message msg = new Message();
		msg.what = 200;
		msg.arg1 = 200;
		msg.arg2 = paid ? 102 : 101;
		msg.obj = order;
		handler.sendMessage(msg);
		return 0;
	}
}
