/*
 * Installs the native libraries while the application starts, then sets initialized, which the pay
 * entry point checks before it accepts a payment.
 */
package com.mellario.pay.app;

import android.app.Application;

import com.mellario.pay.PluginInstaller;

/**
 * 游戏的Application：加载so库后才能支付
 */
public class PayApplication extends Application {

	/**
	 * Public and static, so it can be read or reset from outside; it stays false until onCreate
	 * finishes.
	 */
	public static boolean initialized = false;

	@Override
	public void onCreate() {
		super.onCreate();

		PluginInstaller.installLibs(this);

		initialized = true;
	}
}
