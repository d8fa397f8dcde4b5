/*
 * Routes confirm clicks by the server's pay status. With no network or after a failed APK download
 * it reports the matching server error code. While paying, and in any status not listed, it asks
 * the activity to confirm.
 */
package com.mellario.pay;

import android.view.View;
import android.view.View.OnClickListener;

import com.mellario.pay.sdk.SkyPayActivity;
import com.mellario.pay.sdk.SkyPayServer;

public class PayClickListener implements OnClickListener {

	final SkyPayActivity activity;

	public PayClickListener(SkyPayActivity activity) {
		super();

		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		switch (SkyPayActivity.getServer(activity).getmPayStatus()) {
		case SkyPayServer.PAY_STATUS_IS_PAYING:
			// 正常的支付信息确认
			SkyPayActivity.triggerConfirm(activity);
			break;

		case SkyPayServer.PAY_STATUS_NETWORK_NOT_AVAIL:
			SkyPayActivity.notifyErrorFor(activity, SkyPayServer.ERROR_CODE_SKYPAY_SERVER_NO_NETWORK);
			break;

		case SkyPayServer.PAY_STATUS_DOWNLOAD_APK_ERROR:
			SkyPayActivity.notifyErrorFor(activity, SkyPayServer.ERROR_CODE_SKYPAY_SERVER_DOWNLOAD_FAILED);
			break;

		default:
			// 正常的支付信息确认
			SkyPayActivity.triggerConfirm(activity);
			break;
		}
	}
}
