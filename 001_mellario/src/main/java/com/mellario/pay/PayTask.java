/*
 * Runs ApkDownloader.downloadApk with the activity's context and handler, so the downloader can
 * post to that same handler while it works. The final result message is sent only after
 * downloadApk returns or throws PayException.
 */
package com.mellario.pay;

import android.os.Handler;
import android.os.Message;

import com.mellario.pay.sdk.SkyPayActivity;

/**
 * 后台下载插件：成功发送消息2，失败发送消息3（arg1为错误码，obj为错误信息）
 */
public class PayTask implements Runnable {

	final SkyPayActivity activity;

	/**
	 * Passed unchanged to downloadApk.
	 */
	private final boolean ignoreIfFileExist;

	public PayTask(SkyPayActivity activity, boolean ignoreIfFileExist) {
		super();

		this.activity = activity;
		this.ignoreIfFileExist = ignoreIfFileExist;
	}

	@Override
	public void run() {
		Handler handler = SkyPayActivity.getActivityHandler(activity);
		try {
			ApkDownloader.downloadApk(SkyPayActivity.getAppContext(activity), handler, ignoreIfFileExist);
			handler.sendEmptyMessage(2);
		} catch (PayException e) {
			Message msg = new Message();
			msg.what = 3;
			msg.arg1 = e.getErrorCode();
			msg.obj = e.getMessage();
			handler.sendMessage(msg);
		}
	}
}
