/*
 * Asks the held pay activity to finish on every broadcast it receives, whatever the intent or its
 * action.
 */
package com.mellario.pay;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.mellario.pay.sdk.SkyPayActivity;

public class ActivityReceiver extends BroadcastReceiver {

	final SkyPayActivity activity;

	public ActivityReceiver(SkyPayActivity activity) {
		super();

		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		SkyPayActivity.triggerFinish(activity);
	}
}
