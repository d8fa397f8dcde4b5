/*
 * Updates the download screen from progress messages. what 1 shows arg1 as a percentage. what 2
 * hides the bar, shows both buttons, sets PayUtil.enabled and force-reloads the plugin. what 3
 * marks the server status as a download error, shows obj in a dialog and reports arg1 and obj
 * asynchronously. Other values are ignored.
 */
package com.mellario.pay;

import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.mellario.pay.sdk.SkyPayActivity;
import com.mellario.pay.sdk.SkyPayServer;

public class ProgressHandler extends Handler {

	final SkyPayActivity activity;

	public ProgressHandler(SkyPayActivity activity) {
		super();

		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);

		switch (msg.what) {
		case 3:
			int errorCode = msg.arg1;
			String errorMsg = (String) msg.obj;

			SkyPayActivity.getServer(activity).setmPayStatus(SkyPayServer.PAY_STATUS_DOWNLOAD_APK_ERROR);

			SkyPayActivity.getProgressBar(activity).setVisibility(View.GONE);

			// With the status just set to download error, a confirm click reports
			// ERROR_CODE_SKYPAY_SERVER_DOWNLOAD_FAILED.
			SkyPayActivity.getConfirmButton(activity)
					.setOnClickListener(new PayClickListener(activity));

			SkyPayActivity.showDialogFor(activity, errorMsg, "确定",
					null);

			PayStartupHelper.reportErrorAsync(SkyPayActivity.getAppContext(activity),
													SkyPayActivity.getOrderInfo(activity),
													SkyPayActivity.getAppContext(activity).getPackageName(),
													errorCode,
													errorMsg);

			break;

		case 1:
			int progress = msg.arg1;

			SkyPayActivity.getProgressBar(activity).setProgress(progress);

			SkyPayActivity.getHintTextView(activity).setText("当前下载进度为"
					+ progress + "%");

			break;

		case 2:
			SkyPayActivity.getProgressBar(activity).setVisibility(View.GONE);

			SkyPayActivity.getConfirmButton(activity).setVisibility(View.VISIBLE);

			SkyPayActivity.getCancelButton(activity).setVisibility(View.VISIBLE);

			PayUtil.enabled = true;

			SkyPayActivity.loadPluginFor(activity, SkyPayActivity.getAppContext(activity), true);

			break;
		}
	}
}
