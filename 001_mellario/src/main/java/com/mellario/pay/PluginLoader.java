/*
 * Holds process-wide static state for two plugin APKs, pay and appui. For each it keeps a package
 * name taken from an asset name, a DexClassLoader and a version parsed from the APK path. The
 * package names must be resolved before loading, because version parsing and class naming both use
 * them. Classes load as package + ".v" + version + className. reset clears the loaders, versions
 * and loaded flag but keeps the package names.
 */
package com.mellario.pay;

import android.content.Context;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PluginLoader {

	private static Logger LOG = Logger.create("[MellaRioPayDCL]");

	private static String PAY_PACKAGE = "com.mellario.pay";

	private static String APPUI_PACKAGE = "com.mellario.appui";

	private static DexClassLoader payLoader = null;

	private static DexClassLoader appuiLoader = null;

	private static int payVersion = 0;

	private static String payPackageName = null;

	private static int appuiVersion = 0;

	private static String appuiPackageName = null;

	private static boolean loaded = false;

	/**
	 * Looks the name up once and caches it; a null result is looked up again on the next call.
	 */
	public static String resolvePayPackage(Context context) {
		if (null == payPackageName) {
			payPackageName = findPackageName(context, PAY_PACKAGE);
		}

		return payPackageName;
	}

	public static String resolveAppuiPackage(Context context) {
		if (null == appuiPackageName) {
			appuiPackageName = findPackageName(context, APPUI_PACKAGE);
		}

		return appuiPackageName;
	}

	/**
	 * Builds a loader only when force is set or none exists, with dex output in the app's private
	 * dex directory. If creating the loader throws, payLoader stays null because it was cleared
	 * first.
	 */
	public static synchronized void loadPayPlugin(Context context,
			String fullApkPath, boolean force) {
		DexClassLoader loader = null;
		File dexOutputDir = null;

		if (force || payLoader == null) {
			try {
				payLoader = null;

				dexOutputDir = context.getDir("dex", 0);

				loader = new DexClassLoader(fullApkPath,
						dexOutputDir.getAbsolutePath(), null,
						context.getClassLoader());

				payLoader = loader;

				// Strips the path up to its last underscore, then apk, v or V and dots, so
				// "com.mellario.pay_v1.2.apk" gives 12.
				payVersion = PayUtil
						.parseIntSafe(fullApkPath.substring(
								fullApkPath.indexOf(getPayPackageName()))
								.replaceAll(".*_", "").replaceAll("apk", "")
								.replaceAll("v|V", "").replaceAll("\\.", ""));
			} catch (Exception e) {
			}

		}
	}

	/**
	 * Works like loadPayPlugin, but the version parse uses appuiPackageName, which
	 * resolveAppuiPackage must have set.
	 */
	public static synchronized void loadAppuiPlugin(Context context,
			String fullApkPath, boolean force) {
		DexClassLoader loader = null;
		File dexOutputDir = null;
		try {
			if (appuiLoader == null || force) {
				appuiLoader = null;

				dexOutputDir = context.getDir("dex", 0);

				loader = new DexClassLoader(fullApkPath,
						dexOutputDir.getAbsolutePath(), null,
						context.getClassLoader());

				appuiLoader = loader;

				appuiVersion = PayUtil
						.parseIntSafe(fullApkPath
								.substring(
										fullApkPath.indexOf(appuiPackageName))
								.replaceAll(".*_", "").replaceAll("apk", "")
								.replaceAll("v|V", "").replaceAll("\\.", ""));
			}

		} catch (Exception e) {
		}
	}

	/**
	 * Returns a loader for any APK path without storing it, or null if creation throws.
	 */
	public static synchronized DexClassLoader createLoader(Context context,
			String fullApkPath) {
		DexClassLoader loader = null;
		File dexOutputDir = null;
		try {
			dexOutputDir = context.getDir("dex", 0);
			loader = new DexClassLoader(fullApkPath,
					dexOutputDir.getAbsolutePath(), null,
					context.getClassLoader());
		} catch (Exception e) {
		}

		return loader;
	}

	/**
	 * className needs its own leading dot, so with version 12 ".Main" loads
	 * com.mellario.pay.v12.Main.
	 */
	public static Class<?> loadPayClass(String className) throws ClassNotFoundException {
		String fullClassName = PluginLoader.payPackageName + ".v"
				+ PluginLoader.payVersion + className;
		return payLoader.loadClass(fullClassName);
	}

	public static Class<?> loadAppuiClass(String className) throws ClassNotFoundException {
		String fullClassName = PluginLoader.appuiPackageName + ".v"
				+ PluginLoader.appuiVersion + className;

		return appuiLoader.loadClass(fullClassName);
	}

	public static synchronized void reset() {
		payLoader = null;
		appuiLoader = null;

		payVersion = 0;
		appuiVersion = 0;

		loaded = false;
	}

	/**
	 * Keeps the asset name up to its last underscore and drops the underscores, so
	 * "com.mellario.pay_v12.apk" gives com.mellario.pay.
	 */
	private static String findPackageName(Context context, String prefix) {
		String path = PayUtil.findAssetName(context, prefix);
		String packageName = null;

		if (path != null) {
			String nameStr = null;
			Pattern p = Pattern.compile(".*_");
			Matcher m = p.matcher(path);

			if (m.find()) {
				nameStr = m.group(0);
			}

			packageName = nameStr.replaceAll("_", "");
		}

		return packageName;
	}

	public static DexClassLoader getPayLoader() {
		return payLoader;
	}

	/**
	 * Nothing here sets loaded to true; callers set it, and reset clears it.
	 */
	public static boolean isLoaded() {
		return loaded;
	}

	public static void setLoaded(boolean loaded) {
		PluginLoader.loaded = loaded;
	}

	public static String getPayPackageName() {
		return payPackageName;
	}

	public static int getPayVersion() {
		return payVersion;
	}

	public static int getAppuiVersion() {
		return appuiVersion;
	}

	public static String getAppuiPackageName() {
		return appuiPackageName;
	}

	public static DexClassLoader getAppuiLoader() {
		return appuiLoader;
	}

	public static void setAppuiLoader(DexClassLoader appuiLoader) {
		PluginLoader.appuiLoader = appuiLoader;
	}

}
