/*
 * Routes clicks on the pay screen's second button by the server's pay status. With no network it
 * shows a waiting dialog and opens the system settings screen so the user can turn on a
 * connection. In every other status, paying included, it asks the activity to cancel.
 */
package com.mellario.pay;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.view.View;

import com.mellario.pay.sdk.SkyPayActivity;
import com.mellario.pay.sdk.SkyPayServer;

public class ActionClickListener implements View.OnClickListener {

	final SkyPayActivity activity;

	public ActionClickListener(SkyPayActivity activity) {
		super();

		this.activity = activity;
	}

	public void onClick(View v) {
		switch (SkyPayActivity.getServer(activity).getmPayStatus()) {
		case SkyPayServer.PAY_STATUS_IS_PAYING:
			// 触发取消
			SkyPayActivity.triggerCancel(activity);
			break;

		case SkyPayServer.PAY_STATUS_NETWORK_NOT_AVAIL:
			SkyPayActivity.showDialogFor(activity, "正在启动，请稍候…", null, null);

			Intent intent = new Intent("/");
			ComponentName cm = null;
			// API levels above 10 open the main Settings screen, and 10 and below open
			// WirelessSettings directly; NEW_TASK is set because the start goes through the
			// application context.
			if (Build.VERSION.SDK_INT > 10) {
				cm = new ComponentName("com.android.settings",
						"com.android.settings.Settings");
			} else {
				cm = new ComponentName("com.android.settings",
						"com.android.settings.WirelessSettings");
			}

			intent.setComponent(cm);
			intent.setAction("android.intent.action.VIEW");
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			SkyPayActivity.getAppContext(activity).startActivity(intent);
			break;

		default:
			// 触发取消
			SkyPayActivity.triggerCancel(activity);
			break;
		}
	}
}
