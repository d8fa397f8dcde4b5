/*
 * Handles pay requests sent with what 500. arg2 packs a force flag and a state, arg1 picks the
 * action, and obj holds the pay parameters. Code 510 starts the app UI with new click listeners,
 * 511 runs the plugin with the force flag, and any other arg1 counts as success. On failure it
 * reinitialises the views when the state's low bit is set, then reports result 300 with arg1 as
 * the code.
 */
package com.mellario.pay;

import android.os.Handler;
import android.os.Message;

import com.mellario.pay.sdk.SkyPayActivity;

public class PayMessageHandler extends Handler {

	private int requestWhat =  500;
	private int retryWhat   =  510;
	private int checkWhat   =  511;

	final SkyPayActivity activity;

	public PayMessageHandler(SkyPayActivity activity) {
		super();

		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		if (msg.what == requestWhat) {

			boolean success = true;
			String[] payParams;
			int state;
			int retry;
			boolean force;

			retry = msg.arg1;

			// arg2 的第 2 位为强制标志，低 2 位为状态
			state = msg.arg2;
			// For arg2 = 5 (binary 101), force is true and state becomes 1.
			force = ((state >> 2) & 0x01) == 1;

			state = state & 0x03;

			SkyPayActivity.setState(activity, state);

			payParams = (String[]) msg.obj;

			if (retryWhat == retry) {
				// 重试
				success = SkyPayActivity.getPluginManager(activity).startAppUi(
					SkyPayActivity.getActivity(activity),
                    SkyPayActivity.getAppContext(activity),
                    SkyPayActivity.getPayStatusListener(activity),
                    payParams,
                    new PayClickListener(activity), 
                    new ActionClickListener(activity));

			}
			else if (checkWhat == retry){
				// 校验
				success = SkyPayActivity.getPluginManager(activity).runPlugin(
						SkyPayActivity.getActivity(activity),
                        SkyPayActivity.getAppContext(activity),
                        SkyPayActivity.getPayStatusListener(activity),
                        payParams,
                        force);
			}
			else {
				success = true;
			}

			if (success == false) {
				if (1 == (SkyPayActivity.getState(activity) & 0x01)) {
					SkyPayActivity.triggerInitViews(activity);
				}

				SkyPayActivity.onApkResultFor(activity, PluginManager.RESULT_CODE_300, retry, "error");
			}
		}
	}
}
