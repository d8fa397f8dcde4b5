/*
 * Forwards what 200 results (result arg1, error code arg2, object obj) to the activity once a
 * plugin class and instance are set. If the state's low bit is set, it first resets the state to 0
 * and reinitialises the views.
 */
package com.mellario.pay;

import android.os.Handler;
import android.os.Message;

import com.mellario.pay.sdk.SkyPayActivity;

public class ResultHandler extends Handler {

	final SkyPayActivity activity;

	public ResultHandler(SkyPayActivity activity) {
		super();

		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		if (msg.what == 200
				&& SkyPayActivity.getPluginClass(activity) != null && SkyPayActivity.getPluginInstance(activity) != null) {

			int result = msg.arg1;
			int errorCode = msg.arg2;
			Object resultMsg = msg.obj;

			if (1 == (SkyPayActivity.getState(activity) & 0x01)) {
				SkyPayActivity.setState(activity, 0);
				SkyPayActivity.triggerInitViews(activity);
			}

			SkyPayActivity.onApkResultFor(activity, result, errorCode, resultMsg);
		}
	}
}
