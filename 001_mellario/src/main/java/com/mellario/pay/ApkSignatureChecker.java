/*
 * Decides whether plugin APKs on disk carry the expected signing certificate by comparing the
 * character form of each APK's first signature with PLUGIN_CERT. Paths come from PluginInstaller,
 * and parsing goes through PayUtil.loadPluginInfo. checkLocalApkVersion and getValidLocalApk
 * delete an APK whose certificate differs. checkLocalApkVersion also compares the APK's version
 * with the loaded pay version.
 */
package com.mellario.pay;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;

public class ApkSignatureChecker {

	private static Logger LOG = Logger.create("[SkyPayChecker]");

	/**
	 * Compared whole against Signature.toCharsString() of an APK's first signature only.
	 */
	private static final String PLUGIN_CERT = "3082022930820192a003020102020451402bbb300d06092a864886f70d01010505003058310f300d06035504061306343330303030310b3009060355040813027a6a310b300906035504071302687a3110300e060355040a1307736b796d6f6269310b3009060355040b1302636e310c300a06035504031303736b793020170d3133303331333037333331355a180f33303132303731343037333331355a3058310f300d06035504061306343330303030310b3009060355040813027a6a310b300906035504071302687a3110300e060355040a1307736b796d6f6269310b3009060355040b1302636e310c300a06035504031303736b7930819f300d06092a864886f70d010101050003818d0030818902818100a78a1319a5e66fdb01fe1f07d311e817848ccd90231e649c56a6ca70a5463d93b5e7cb3118ce0da46a477141b761a856ba308a56fcc2a3097fb14375e019d1973894f42b55a13797b45bd3cf6d11e4fc88f060dff77f3bd8e8303678a82f3acf4fc850ca2ca918d51913eccc67ebcfbf29a5bda912aecf365c9c6861bbb284490203010001300d06092a864886f70d0101050500038181007a9ddf137d54897d06604b8bc27296c8b898204d167f3b98239fbc10f615a3becd8783cf67f1c08daaaa4bcabf42a6a1c98a8bad5d41d334e3a4b82cf1e0369c7eee9fa13f6020b4b0875fc9ef85fd3b1a8d60973d79c05e21655fc4c5ae8e5f9dfd1ef38e29df188c06a2e8f559d05a3d43df8a70cb2b18bbf589149e090a30";
	
	/**
	 * Returns false for a null context or when there is no active connected network.
	 */
	public static boolean isNetworkConnected(Context context) {
		if (context == null) {
			return false;
		}
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

	/**
	 * Returns 1 when the pay package or a local APK can't be found. Returns 0 when the signed
	 * APK's versionCode is not above PluginLoader.getPayVersion(), and 2 when it is higher; for
	 * example, loaded 3 against APK 5 gives 2. It deletes the file and throws PluginCheckException
	 * with code 11 on a certificate mismatch, or code 10 when parsing yields no info or no
	 * signatures.
	 */
	public static int checkLocalApkVersion(Context context) {
		int result = 1;

		String payPackage = PluginLoader.resolvePayPackage(context);
		if (payPackage == null) {
			return result;
		}
		
		File fileRaw = null;
		String skypayFile = PluginInstaller.getLocalApkPath(context);
		// With no local APK found, a copy from assets is attempted, then the path is looked up
		// again.
		if (skypayFile == null) {
			PluginInstaller.findPluginApk(context, PluginLoader.getPayPackageName());
			skypayFile = PluginInstaller.getLocalApkPath(context);
		}
		if (skypayFile != null) {
			fileRaw = new File(skypayFile);
		} else {
			return result;
		}

		LocalApkInfo newApkInfo = PayUtil.loadPluginInfo(context, skypayFile, PluginLoader.getPayPackageName());
		if (newApkInfo != null && newApkInfo.signatures != null) {
			String sign = newApkInfo.signatures[0].toCharsString();
			if (!sign.equals(PLUGIN_CERT)) {
				fileRaw.delete();
				throw new PluginCheckException(11, "本地apk签名错误！");
			}
			int payVer = PluginLoader.getPayVersion();
			if (payVer < newApkInfo.versionCode) {
				result = 2;
			} else {
				result = 0;
			}
		} else {
			fileRaw.delete();
			throw new PluginCheckException(10, "解析本地apk失败！");
		}

		return result;
	}
	
	// 获取签名有效的本地apk路径
	public static String getValidLocalApk(Context ctx) {
		// When none is found, the bundled APK is copied into the files directory first. A
		// certificate mismatch deletes the file and returns null, while a parse failure returns
		// null and keeps the file.
		String appuiPackage = PluginLoader.resolveAppuiPackage(ctx);
		if (appuiPackage == null) {
			return null;
		}

		// 1. 获取本地apk路径
		String localApk = PluginInstaller.getPluginApkPath(ctx);
		if (localApk == null) {
			PluginInstaller.copyApkToFilesDir(ctx);
			localApk = PluginInstaller.getPluginApkPath(ctx);
			if (localApk == null) {
				return null;
			}
		}
		LocalApkInfo localApkInfo = PayUtil.loadPluginInfo(ctx, localApk, PluginLoader.getAppuiPackageName());
		// 2. 校验签名
		if (localApkInfo != null && localApkInfo.signatures != null) {
			String localCert = localApkInfo.signatures[0].toCharsString();
			if (localCert.equals(PLUGIN_CERT)) {
				return localApk;
			} else {
				File fileRaw = new File(localApk);
				fileRaw.delete();
				return null;
			}
		} else {
			return null;
		}
	}

	// 插件apk能解析且带插件签名
	public static boolean isSignedPlugin(Context ctx, String apkPath, String packageName) {
		// False when parsing fails or yields no signatures, as well as on a certificate mismatch.
		LocalApkInfo info = PayUtil.loadPluginInfo(ctx, apkPath, packageName);
		return info != null && info.signatures != null && info.signatures[0].toCharsString().equals(PLUGIN_CERT);
	}

}
