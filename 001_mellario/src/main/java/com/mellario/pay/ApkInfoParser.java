/*
 * Reads an APK file's label, icon, package name, version and, on request, its signatures without
 * installing it, by reaching hidden platform classes through reflection. The constructor looks up
 * the parser, asset manager and Resources entry points once and keeps them in fields. parseApkInfo
 * then builds a new parser for each call and parses the package. It resolves the label and icon
 * through a Resources object over an AssetManager pointed at the APK, and reads the version from
 * fields of the parsed package object.
 */
package com.mellario.pay;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public class ApkInfoParser {

	/**
	 * Reflected handles that parseApkInfo reuses on every call; each stays null if the constructor
	 * failed before reaching it.
	 */
	private Constructor<?> parserConstructor = null;
	private Method parsePackageMethod = null;
	private Method collectCertificatesMethod = null;
	private Constructor<?> assetManagerConstructor = null;
	private Method addAssetPathMethod = null;
	private Constructor<?> resourcesConstructor = null;
	/**
	 * Metrics and configuration of the host context, passed to each Resources built for a parsed
	 * APK so its label and icon resolve for the current device.
	 */
	private DisplayMetrics displayMetrics = null;
	private Configuration configuration = null;

	public ApkInfoParser(Context context) {
		try {
			// All lookups share one try, so the first failure leaves that handle and every later
			// one null, and the exception is only printed.
			Class<?> packageParserClass = Class.forName("android.content.pm.PackageParser");
			parserConstructor = packageParserClass.getConstructor(new Class[] { String.class });
			parsePackageMethod = packageParserClass.getDeclaredMethod("parsePackage",
					new Class[] { File.class, String.class, DisplayMetrics.class, int.class });
			collectCertificatesMethod = packageParserClass.getDeclaredMethod("collectCertificates",
					new Class[] { Class.forName("android.content.pm.PackageParser$Package"), int.class });
			
			Class<?> assetManagerClass = Class.forName("android.content.res.AssetManager");
			assetManagerConstructor = assetManagerClass.getConstructor();
			addAssetPathMethod = assetManagerClass.getDeclaredMethod("addAssetPath", new Class[] { String.class });

			Resources resources = context.getResources();
			displayMetrics = resources.getDisplayMetrics();
			configuration = resources.getConfiguration();
			// The constructor is matched on the runtime classes of the host metrics and
			// configuration objects.
			resourcesConstructor = Resources.class.getConstructor(new Class[] {assetManagerClass, 
					displayMetrics.getClass(), configuration.getClass() });
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}

	/**
	 * Returns null when the path is null or a required handle is missing. A missing file raises
	 * FileNotFoundException without declaring it, and any reflection failure is rethrown
	 * unchanged. Only flags equal to 1 collect signatures; any other value leaves them null.
	 */
	public LocalApkInfo parseApkInfo(String apkPath, int flags) {
		if (apkPath == null || parserConstructor == null || parsePackageMethod == null 
				|| assetManagerConstructor == null || addAssetPathMethod == null || resourcesConstructor == null) {
			return null;
		}
		File apkFile = new File(apkPath);

		if (!apkFile.exists()) {
			throw sneakyThrow(new FileNotFoundException());
		}
		
		LocalApkInfo apkInfo = new LocalApkInfo();
		try {
			Object pkgParser = parserConstructor.newInstance(apkPath);
			// Parsing uses default metrics, while the Resources below use the host's metrics.
			DisplayMetrics metrics = new DisplayMetrics();
			metrics.setToDefaults();
			Object pkg = parsePackageMethod.invoke(pkgParser, new Object[] {apkFile, apkPath, metrics, 0});
			ApplicationInfo info = (ApplicationInfo)pkg.getClass().getDeclaredField("applicationInfo").get(pkg);

			Object assetMag = assetManagerConstructor.newInstance();
			addAssetPathMethod.invoke(assetMag, new Object[] { apkPath });
			Resources res = (Resources)resourcesConstructor.newInstance(new Object[] { assetMag, displayMetrics, configuration });
			
			// Label precedence is the non-localized label as is, then the labelRes string trimmed,
			// then the class name, then the package name. For example, labelRes 0 with a null name
			// gives the package name.
			if (info.nonLocalizedLabel != null) {
				apkInfo.label = info.nonLocalizedLabel.toString();
			} else {
				if (info.labelRes != 0) {
					CharSequence label = res.getText(info.labelRes);
					if (label != null) {
						apkInfo.label = label.toString().trim();
					} else {
						if (info.name != null) {
							apkInfo.label = info.name;
						} else {
							apkInfo.label = info.packageName;
						}
					}
				} else {
					if (info.name != null) {
						apkInfo.label = info.name;
					} else {
						apkInfo.label = info.packageName;
					}
				}
			}
			// Falls back to the platform default app icon when the manifest declares none.
			if (info.icon != 0) {
				apkInfo.icon = res.getDrawable(info.icon);
			} else {
				apkInfo.icon = res.getDrawable(android.R.drawable.sym_def_app_icon);
			}
			apkInfo.packageName = info.packageName;
			// Version and signatures are read from declared fields of the parsed package object,
			// so these field names must exist on the running platform.
			apkInfo.versionName = (String)pkg.getClass().getDeclaredField("mVersionName").get(pkg);
			apkInfo.versionCode = (Integer)pkg.getClass().getDeclaredField("mVersionCode").get(pkg);
			if (1 == flags) {
				// collectCertificates fills the package's signature field, which is only read
				// after this call.
				collectCertificatesMethod.invoke(pkgParser, new Object[] {pkg, PackageManager.GET_SIGNATURES });
				apkInfo.signatures = (Signature[])pkg.getClass().getDeclaredField("mSignatures").get(pkg);
			}
			return apkInfo;
		} catch (Exception e) {
			throw sneakyThrow(e);
		}
	}

	// Rethrows any throwable unchanged without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is unchecked and erased, so the original throwable propagates unchanged.
		// The RuntimeException return type only lets a call site be written as a throw statement.
		throw (T) thrown;
	}
}
