package com.mellario.pay;

import android.view.View;
import android.view.View.OnClickListener;

import com.mellario.pay.sdk.SkyPayActivity;

public class PayClickListener implements OnClickListener {

	final SkyPayActivity activity;

	private PayClickListener(SkyPayActivity activity) {
		super();

		this.activity = activity;
	}

	public PayClickListener(SkyPayActivity activity, PayClickListener listener) {
		this(activity);
	}

	@Override
	public void onClick(View v) {
		switch (SkyPayActivity.getServer(activity).getmPayStatus()) {
		case 1:
			// 正常的支付信息确认
			SkyPayActivity.triggerConfirm(activity);
			break;

		case 2:
			SkyPayActivity.notifyErrorFor(activity, 200);
			break;

		case 3:
			SkyPayActivity.notifyErrorFor(activity, 202);
			break;

		default:
			// 正常的支付信息确认
			SkyPayActivity.triggerConfirm(activity);
			break;
		}
	}
}
