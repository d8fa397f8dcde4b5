/*
 * Starts plugin classes from plugin APKs through reflection. Both entry points read params as base
 * package, class name, init method name and token, return false when fewer than four are given,
 * and turn exceptions into a false result. startAppUi uses PluginLoader's shared appui loader,
 * setting it up through checkLocalApk when absent, and keeps the created instance for
 * destroyPlugin. runPlugin keeps one LoadClassInfo per base package in loadedPlugins and reuses
 * its loader and instance across calls unless a reload is requested.
 */
package com.mellario.pay;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.View.OnClickListener;

import dalvik.system.DexClassLoader;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class PluginManager {

	private static Logger LOG = Logger.create("[SkyPayApkList]");

	public static String APP_UI_PACKAGE = "com.mellario.appui";
	public static String PLUGIN_SERVER_CLASS = ".sdk.SkyPayPluginServer";
	public static String START_APP_UI_METHOD = "startAppUI";

	public static int RESULT_CODE_300 = 300;
	public static int RESULT_CODE_510 = 510;
	public static int RESULT_CODE_200 = 200;
	public static int RESULT_CODE_210 = 210;
	public static int RESULT_CODE_211 = 211;

	private Class<?> pluginClass = null;
	private Object pluginObject = null;
	private Map<String, LoadClassInfo> loadedPlugins = null;


	// 版本检查，看是否需要重新加载dex文件
	public static void checkLocalApk(Context ctx, String callerPack) {
		try {
			// Only a validated APK path reaches the loader; the version is read from the file name
			// starting at the appui package name. Upgrading is requested only when that version is
			// above the loaded appui version, and every exception is swallowed.
			String newApk = ApkSignatureChecker.getValidLocalApk(ctx);
			if (newApk == null) {
				return;
			}

			boolean okToUpgrade = false;
			String apkFileName = newApk.substring(newApk.indexOf(PluginLoader.getAppuiPackageName()));
			if (apkFileName != null) {
				String apkVerStr = apkFileName.replaceAll(".*_", "").replaceAll("apk", "")
												.replaceAll("v|V", "").replaceAll("\\.", "");
				if (apkVerStr != null) {
					int apkVer = PayUtil.parseIntSafe(apkVerStr);
					if (apkVer > PluginLoader.getAppuiVersion()) {
						okToUpgrade = true;
					}
				}
			}
			PluginLoader.loadAppuiPlugin(ctx, newApk, okToUpgrade);
		} catch (Exception e) {

		}
	}

	/**
	 * Returns true only when the init method, taking an Activity, Handler, token and two click
	 * listeners, returns 0.
	 */
	public boolean startAppUi(Activity act, Context ctx, Handler handler, String[] params,
			OnClickListener restartClickListener, OnClickListener cancelClickListener) {

		if (params != null && params.length >= 4) {
			boolean result = false;
			String basePackageName = params[0];
			String pluginClassName = params[1];
			String initMethodName = params[2];
			String tokenStr = params[3];

			try {
				// 加载外部apk
				if (PluginLoader.getAppuiLoader() == null) {
					checkLocalApk(ctx, basePackageName);
				}
				if (PluginLoader.getAppuiLoader() == null) {
					return result;
				}

				try {
					// 创建接口对象
					int initResult = 0;
					// The class and instance stay in the fields even when init fails, so
					// destroyPlugin can still call onDestroy on them.
					pluginClass = PluginLoader.loadAppuiClass(pluginClassName);
					if (pluginClass != null) {
						pluginObject = pluginClass.newInstance();
						if (pluginObject != null) {
							Method initMethod = pluginClass.getMethod(initMethodName, Activity.class,
									Handler.class, String.class, OnClickListener.class, OnClickListener.class);
							initResult = (Integer) initMethod.invoke(pluginObject, act, handler, tokenStr,
									restartClickListener, cancelClickListener);
							if (initResult == 0) {
								result = true;
							}
						}
					}
				} catch (Exception e) {

				}
			} catch (Exception e) {
			}
			return result;
		}
		return false;
	}

	public boolean runPlugin(Activity act, Context ctx, Handler handler, String[] params, boolean reloadDex) {
		if (params != null && params.length >= 4) {
			boolean result = false;
			String basePackageName = params[0];
			String pluginClassName = params[1];
			String initMethodName = params[2];
			String tokenStr = params[3];

			LoadClassInfo loadClsInfo = null;
			if (loadedPlugins != null) {
				loadClsInfo = loadedPlugins.get(basePackageName);
				// reloadDex drops the cached entry, so a new loader is created and replaces it in
				// the map.
				if (reloadDex) {
					loadClsInfo = null;
				}
			} else {
				loadedPlugins = new HashMap<String, LoadClassInfo>();
			}

			if (loadClsInfo == null) {
				DexClassLoader dcl = PluginLoader.createLoader(ctx, basePackageName);
				if (dcl != null) {
					loadClsInfo = new LoadClassInfo();
					loadClsInfo.setLoader(dcl);
					loadClsInfo.setClassName(pluginClassName);
				}
			}

			if (loadClsInfo != null) {
				Class<?> loadedClass = null;
				Object loadedObject = null;
				try {
					DexClassLoader dcl = loadClsInfo.getLoader();
					// The cached class and object are reused only for the recorded class name; a
					// different class is loaded through the cached loader.
					if (loadClsInfo.getClassName().equals(pluginClassName)) {
						loadedClass = loadClsInfo.getPluginClass();
						loadedObject = loadClsInfo.getPluginObject();
					}
					if (loadedClass == null || loadedObject == null) {
						loadedClass = dcl.loadClass(pluginClassName);
						if (loadedClass != null) {
							loadedObject = loadedClass.newInstance();
						}
					}

					if (loadedClass != null && loadedObject != null) {
						Method initMethod = loadedClass.getMethod(initMethodName, Activity.class,
								Handler.class, String.class);
						// the returned code is not checked; a completed call counts as success
						((Integer) initMethod.invoke(loadedObject, act, handler, tokenStr)).intValue();
						result = true;
					}
				} catch (Exception e) {
				}
				// Stored even after a failure, so a null class or object is cached and loading is
				// retried on the next call.
				loadClsInfo.setPluginClass(loadedClass);
				loadClsInfo.setPluginObject(loadedObject);
				loadedPlugins.put(basePackageName, loadClsInfo);
			}
			return result;
		}
		return false;
	}

	public void resetLoader() {
		// Clearing the shared loader makes the next startAppUi go through checkLocalApk again.
		PluginLoader.setAppuiLoader(null);
	}

	public void destroyPlugin() {
		// Only the instance created by startAppUi gets onDestroy; instances cached by runPlugin
		// are not touched.
		if (pluginClass != null && pluginObject != null) {
			Method destroyMethod = null;
			try {
				destroyMethod = pluginClass.getMethod("onDestroy");
				if (destroyMethod != null) {
					destroyMethod.invoke(pluginObject);
				}
			} catch (Exception e) {
			}
		}
	}

	public void clearPlugins() {
		// Drops the references without calling onDestroy, so destroyPlugin has to run first if the
		// instance needs it.
		pluginClass = null;
		pluginObject = null;
		if (loadedPlugins != null) {
			loadedPlugins = null;
		}
	}

}
