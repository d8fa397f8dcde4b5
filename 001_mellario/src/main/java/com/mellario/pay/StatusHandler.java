/*
 * Updates the pay screen from a what 100 message whose obj is a hint text, a confirm label and a
 * cancel label. A null label hides its button, and a non-null one sets and shows it. The message
 * is dropped if any of the three views is still null or the array isn't of length 3.
 */
package com.mellario.pay;

import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.mellario.pay.sdk.SkyPayActivity;

public class StatusHandler extends Handler {

	final SkyPayActivity activity;

	public StatusHandler(SkyPayActivity activity) {
		super();

		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);

		if (SkyPayActivity.getHintTextView(activity) == null || SkyPayActivity.getConfirmButton(activity) == null
				|| SkyPayActivity.getCancelButton(activity) == null) {
			return;
		}

		if (msg.what == 100) {
			String[] message = (String[]) msg.obj;

			if (message.length != 3) {
				return;
			}

			SkyPayActivity.getHintTextView(activity).setText(message[0]);

			if (message[1] != null) {
				SkyPayActivity.getConfirmButton(activity).setText(message[1]);
				SkyPayActivity.getConfirmButton(activity).setVisibility(View.VISIBLE);
			}
			else {
				SkyPayActivity.getConfirmButton(activity).setVisibility(View.GONE);
			}

			if (message[2] != null) {
				SkyPayActivity.getCancelButton(activity).setText(message[2]);
				SkyPayActivity.getCancelButton(activity).setVisibility(View.VISIBLE);
			}
			else {
				SkyPayActivity.getCancelButton(activity).setVisibility(View.GONE);
			}
		}

	}
}
