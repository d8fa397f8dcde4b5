/*
 * On any message, stores the message's string object as the activity's extra info. It then drops
 * the plugin class and instance, resets the shared PluginLoader state and forces the plugin to
 * load again.
 */
package com.mellario.pay;

import android.os.Handler;
import android.os.Message;

import com.mellario.pay.sdk.SkyPayActivity;

public class ErrorHandler extends Handler {

	final SkyPayActivity activity;

	public ErrorHandler(SkyPayActivity activity) {
		super();

		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		SkyPayActivity.setExtraInfo(activity, (String) msg.obj);
		super.handleMessage(msg);

		SkyPayActivity.setPluginClass(activity, null);
		SkyPayActivity.setPluginInstance(activity, null);
		PluginLoader.reset(); // 重置插件加载器

		// 强制重新加载
		SkyPayActivity.loadPluginFor(activity, SkyPayActivity.getAppContext(activity), true);
	}
}
