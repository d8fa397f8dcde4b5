/*
 * Finds, copies and chooses plugin APK files, and loads two native libraries. An APK name ends in
 * "_<version>.apk", and the version is the text after the last underscore with "apk", "v"/"V" and
 * dots removed, so "x_v1.2.3.apk" reads as 123. Candidates live in three places: a plugins folder
 * on external storage, the app's files directory, and assets. findLatestApk keeps only the highest
 * version in a folder and deletes the rest. findApkPath chooses between the folders, and the copy
 * methods fill a folder from assets.
 */
package com.mellario.pay;

import android.content.Context;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class PluginInstaller {

	private static Logger LOG = Logger.create("[SkyPayApkLoad]");
	
	/**
	 * Each library copy in the files directory is accepted only at an exact byte length (11680 and
	 * 12156); otherwise it is re-extracted from class-path resources. mylib is tried only once
	 * local has loaded. On failure, both files in the lib folder next to the cache directory are
	 * loaded, but only if both exist.
	 */
	public static void installLibs(Context context) {
		boolean ok = loadSoLib(context, "local", 11680);
		if (ok) {
			ok = loadSoLib(context, "mylib", 12156);
		}
		if (!ok) {
			String baseApkPath = context.getCacheDir().getParent() + File.separator + "lib" + File.separator;
			String localLibFile = baseApkPath + "liblocal.so";
			String mylibLibFile = baseApkPath + "libmylib.so";
			File liblocal = new File(localLibFile);
			File libMylib = new File(mylibLibFile);
			if (liblocal.isFile() && libMylib.isFile()) {
				System.load(localLibFile);
				System.load(mylibLibFile);
			}
		}
	}
	
	/**
	 * Returns the folder copied into, not a file path, or null when the package has no asset APK.
	 * The external folder gets a copy only when it holds no versioned APK. In every other case,
	 * including an external copy that fails, the asset is copied into the files directory.
	 */
	public static String findPluginApk(Context context, String packageName) {
		String assetApkFile = PayUtil.findAssetName(context, packageName);
		if (assetApkFile == null) {
			return null;
		}
		int download_ver = 0;
		String download_path = PayUtil.getExternalStoragePath();
		if (download_path != null) {
			String download_apk_name = findLatestApk(download_path + "Android/data/com.mellario.pay.app/plugins/", PluginLoader.getPayPackageName());
			if (download_apk_name != null) {
				String download_ver_str = download_apk_name.replaceAll(".*_", "").replaceAll("apk", "").replaceAll("v|V", "").replaceAll("\\.", "");
				if (download_ver_str != null) {
					download_ver = PayUtil.parseIntSafe(download_ver_str);
				}
			}
		}
		if (download_ver == 0) {
			// 不存在, 则试着从本地APK路径复制APK到可用目录
			if (download_path != null) {
				String download_apk_path = download_path + "Android/data/com.mellario.pay.app/plugins/";
				if (copyAssetApk(context, download_apk_path, false, assetApkFile)) {
					return download_apk_path;
				}
			}
		}
		String private_dir = context.getFilesDir().getAbsolutePath() + File.separator;
		if (copyAssetApk(context, private_dir, true, assetApkFile)) {
			return private_dir;
		}
		return null;
	}

	/**
	 * Copies the appui asset APK into the files directory and returns that directory, or null when
	 * there is no such asset or the copy fails.
	 */
	public static String copyApkToFilesDir(Context context) {
		String appuiApkFile = PayUtil.findAssetName(context, PluginLoader.getAppuiPackageName());
		if (appuiApkFile == null) {
			return null;
		} else {
			String private_dir = context.getFilesDir().getAbsolutePath() + File.separator;
			if (copyAssetApk(context, private_dir, true, appuiApkFile)) {
				return private_dir;
			}
			return null;
		}
	}

	public static String getLocalApkPath(Context context) {
		return findApkPath(context, PluginLoader.getPayPackageName(), false);
	}

	public static String getApkPath(Context context, boolean prefer) {
		return findApkPath(context, PluginLoader.getPayPackageName(), prefer);
	}

	public static String getPluginApkPath(Context context) {
		return findApkPath(context, PluginLoader.getAppuiPackageName(), false);
	}

	/**
	 * Selection order: with prefer set, a versioned external APK comes first, then the private
	 * one. Otherwise, if the asset version is strictly above both others and PayUtil.enabled is
	 * false, the result is null. Next comes the external APK when its version is positive and at
	 * least the private one, then the private APK. Assets are never returned. For example,
	 * external 0, private 5 and assets 7 give null while disabled and the private APK while
	 * enabled. Each findLatestApk call here also deletes older files.
	 */
	private static String findApkPath(Context context, String packageName, boolean prefer) {
		String download_apk_name = null;
		String private_apk_name = null;
		String assets_apk_name = null;

		int download_ver = 0;
		int private_ver = 0;
		int assets_ver = 0;

		String download_path = PayUtil.getExternalStoragePath();
		if (download_path != null) {
			download_apk_name = findLatestApk(download_path + "Android/data/com.mellario.pay.app/plugins/", packageName);
			// 共享存储中的apk须带插件签名，否则不计其版本
			if (download_apk_name != null && ApkSignatureChecker.isSignedPlugin(context, download_apk_name, packageName)) {
				String download_ver_str = download_apk_name.replaceAll(".*_", "").replaceAll("apk", "").replaceAll("v|V", "").replaceAll("\\.", "");
				if (download_ver_str != null) {
					download_ver = Integer.parseInt(download_ver_str);
				}
			}
		}
		
		if (context != null) {
			String private_apk_path = context.getFilesDir().getAbsolutePath() + File.separator;
			if (private_apk_path != null) {
				private_apk_name = findLatestApk(private_apk_path, packageName);
				if (private_apk_name != null) {
					String private_ver_str = private_apk_name.replaceAll(".*_", "")
						.replaceAll("apk", "").replaceAll("v|V", "").replaceAll("\\.", "");
					if (private_ver_str != null) {
						private_ver = Integer.parseInt(private_ver_str);
					}
				}
			}
		}
		
		if (context !=null) {
			assets_apk_name = PayUtil.findAssetName(context, packageName);
			if (assets_apk_name != null) {
				String assets_ver_str = assets_apk_name.replaceAll(".*_", "")
						.replaceAll("apk", "").replaceAll("v|V", "").replaceAll("\\.", "");
				if (assets_ver_str != null) {
					assets_ver = Integer.parseInt(assets_ver_str);
				}
			}
		}

		if (prefer) {
			if (download_ver != 0 && download_apk_name != null) {
				return download_apk_name;
			}
			if (private_ver != 0 && private_apk_name != null) {
				return private_apk_name;
			}
		}
		if (assets_ver > private_ver && assets_ver > download_ver) {
			if (!PayUtil.enabled) {
				return null;
			}
		}
		if (download_ver > 0 && download_ver >= private_ver) {
			return download_apk_name;
		}
		if (private_ver > 0) {
			return private_apk_name;
		}
		return null;
	}

	/**
	 * Scans names that start with the package name and end in ".apk". A file that doesn't beat the
	 * current best is deleted, along with its ".dex" twin, so on a tie the later file goes, as
	 * does any file whose version reads as 0. Returns path plus name, so the path must end with a
	 * separator.
	 */
	private static String findLatestApk(String path, String packageName) {
		String last_apk = null;
		int last_ver = 0;
		File apk_dir = new File(path);
		String[] files = apk_dir.list();
		if (files == null || files.length == 0) {
			return null;
		}
		for (String fileName : files) {
			if (fileName.startsWith(packageName) && fileName.endsWith(".apk")) {

				String ver_str = fileName.replaceAll(".*_", "")
					.replaceAll("apk", "").replaceAll("v|V", "")
					.replaceAll("\\.", "");
				int ver = PayUtil.parseIntSafe(ver_str);
				if (last_ver < ver) {
					last_ver = ver;
					deleteApkFiles(path, last_apk);
					last_apk = fileName;
				} else {
					deleteApkFiles(path, fileName);
				}

			}
		}
		return last_apk != null ? (path + last_apk) : null;
	}

	private static void deleteApkFiles(String basePath, String fileName) {
		if (basePath == null || fileName == null) {
			return;
		}

		File file = new File(basePath + fileName);
		if (file.exists()) {
			file.delete();
		}
		file = new File(basePath + fileName.replace(".apk", ".dex"));
		if (file.exists()) {
			file.delete();
		}
	}

	/**
	 * Replaces any existing file, then copies the asset in 1024-byte chunks. With saveDex set, it
	 * writes through openFileOutput, which targets the files directory in private mode, so callers
	 * pass that directory as basePath. Returns true only after the whole copy; on IOException the
	 * partial file is deleted.
	 */
	private static boolean copyAssetApk(Context ctx, String basePath, boolean
			saveDex, String apkFile) {
		boolean result = false;
		InputStream input = null;
		FileOutputStream output = null;
		byte[] buffer = new byte[1024];
		File apkFileObj = null;
		try {
			input = ctx.getAssets().open(apkFile);
			if (input != null) {
				DownloadUtil.ensureDir(basePath);
				// 文件应该是可读的
				apkFileObj = new File(basePath + apkFile);
				if (apkFileObj.exists()) {
					apkFileObj.delete();
				}
				apkFileObj.createNewFile();

				if (saveDex) {
					output = ctx.openFileOutput(apkFile, Context.MODE_PRIVATE);
				} else {
					output = new FileOutputStream(apkFileObj);
				}

				int len = 0;
				while ((len = input.read(buffer)) > 0) {
					output.write(buffer, 0, len);
				}

				result = true;
			}
		} catch (IOException e) {
			apkFileObj.delete();
		} finally {
			if (input != null) {
				try {
					input.close();
					input = null;
				} catch (IOException e) {

				}
			}
			if (output != null) {
				try {
					output.close();
					output = null;
				} catch (IOException e) {

				}
			}
		}

		return result;
	}

	/**
	 * Returns true after loading the library, either from an existing file of exactly the given
	 * size or after overwriting that file with the class-path resource. Returns false when the
	 * resource is missing or any copy or load step throws.
	 */
	private static boolean loadSoLib(Context context, String libName, int size) {
		boolean result = false;
		String soLibName = "lib" + libName + ".so";

		// 1. 是否存在指定大小的lib库文件
		String path = context.getFilesDir().getAbsolutePath() + File.separator + soLibName;
		File libFile = new File(path);
		if (libFile.isFile()) {
			long actSize = libFile.length();
			if (actSize == size) {
				// 2. 加载该库
				System.load(path);
				result = true;
			}
		}
		if (result) {
			return true;
		}

		InputStream inputStream = null;
		DataOutputStream outputStream = null;
		FileOutputStream fileOutputStream = null;

		// get the library from the class path resources
		inputStream = PayUtil.class.getResourceAsStream("/com/mellario/pay/plugin/common/" + soLibName);
		if (inputStream == null) {
			return false;
		}

		// 保存
		File targetFile = new File(path);
		if (!targetFile.exists()) {
			try {
				targetFile.createNewFile();
			} catch (Exception e) {
				return false;
			}
		}

		try {
			fileOutputStream = new FileOutputStream(targetFile);
			outputStream = new DataOutputStream(fileOutputStream);
			// copy the library to the target file
			byte[] buffer = new byte[512];
			int length;
			while ((length = inputStream.read(buffer)) != -1) {
				outputStream.write(buffer, 0, length);
			}

			System.load(path);
			return true;

		} catch (Exception e) {

		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (Exception e) {
				}
			}
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (Exception e) {
				}
			}
			if (fileOutputStream != null) {
				try {
					fileOutputStream.close();
				} catch (Exception e) {
				}
			}
		}
		return false;
	}

}
