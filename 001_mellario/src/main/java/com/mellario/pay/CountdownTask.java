/*
 * Each run takes one from the activity's countdown. Once the network is connected or the count
 * reaches zero, it cancels the countdown and starts the pay flow, so a count of 1 starts the flow
 * on the next run even offline.
 */
package com.mellario.pay;

import com.mellario.pay.sdk.SkyPayActivity;

import java.util.TimerTask;

public class CountdownTask extends TimerTask {

	final SkyPayActivity activity;

	public CountdownTask(SkyPayActivity activity) {
		super();

		this.activity = activity;
	}

	@Override
	public void run() {
		SkyPayActivity.setCountdown(activity, SkyPayActivity.getCountdown(activity) - 1);

		if (ApkSignatureChecker.isNetworkConnected(SkyPayActivity.getAppContext(activity))
				|| SkyPayActivity.getCountdown(activity) <= 0) {
			SkyPayActivity.triggerCancelCountdown(activity);

			SkyPayActivity.triggerStartPayFlow(activity);
		}
	}
}
