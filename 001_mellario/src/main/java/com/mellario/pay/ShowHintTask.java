/*
 * Puts the pay screen into its downloading state by changing the progress bar, both buttons and
 * the hint text. Because it touches views, it has to run on the UI thread.
 */
package com.mellario.pay;

import android.view.View;

import com.mellario.pay.sdk.SkyPayActivity;

/**
 * 开始下载插件：显示进度条，隐藏按钮
 */
public class ShowHintTask implements Runnable {

	final SkyPayActivity activity;

	public ShowHintTask(SkyPayActivity activity) {
		super();

		this.activity = activity;
	}

	@Override
	public void run() {
		// Resetting to 0 before the bar is shown stops a value of 100 left by an earlier download
		// from showing as a full bar.
		SkyPayActivity.getProgressBar(activity).setProgress(0);

		SkyPayActivity.getProgressBar(activity).setVisibility(View.VISIBLE);

		SkyPayActivity.getConfirmButton(activity).setVisibility(View.GONE);

		SkyPayActivity.getCancelButton(activity).setVisibility(View.GONE);

		SkyPayActivity.getHintTextView(activity).setText("正在下载支付插件，请稍候…");
	}
}
