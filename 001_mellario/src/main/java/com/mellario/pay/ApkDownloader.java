/*
 * Fetches version info for the remote plugin APK and downloads the APK unless an already present
 * local file can be reused. downloadApk is the entry point. It can accept the local file when its
 * size and MD5 match, and otherwise passes control to startDownload. startDownload picks external
 * or internal storage by free space, builds the file name from the plugin package name and version
 * code, and hands the transfer to HttpDownloader. Failures surface as PayException, code 1 when no
 * version info arrives and code 2 when neither storage location has room.
 */
package com.mellario.pay;

import android.content.Context;
import android.os.Handler;

import java.io.File;

public class ApkDownloader {
    private static Logger logger = Logger.create("[SkyPayDownloadApk]");

    /**
     * 获取更新信息并下载APK；ignoreIfFileExist为true且本地文件校验通过时不再下载
     */
    public static void downloadApk(Context context, Handler handler,
            boolean ignoreIfFileExist) throws PayException {

        HttpDownloader httpDownloader = new HttpDownloader(context);
        // A null result means the update info could not be fetched, and it is reported as code 1
        // before any local file check runs.
        ApkInfo apkInfo = httpDownloader.fetchVersionInfo(context);

        if (apkInfo == null) {
            throw new PayException(1,
                    "获取更新信息失败，请稍后再试！");
        }

        boolean verified = false;
        if (ignoreIfFileExist) {
            // verifyFile throws PayException when the file is missing, has the wrong size or has
            // the wrong MD5; catching it here turns that into downloading again rather than
            // failing the call.
            try {
                DownloadUtil.verifyFile(
                        PluginInstaller.getLocalApkPath(context),
                        apkInfo.getSize(), apkInfo.getMd5());
                verified = true;
            } catch (PayException e) {
                // local file missing or invalid, download again
            }
        }

        if (!verified) {
            startDownload(context, apkInfo, handler);
        }
    }

    private static void startDownload(Context context, ApkInfo apkInfo,
            Handler handler) throws PayException {
        String fileDir = null;
        boolean useInternalStorage = false;

        long internalAvailableSize = PayUtil.getDataAvailableSize();
        long externalAvailableSize = PayUtil.getExternalAvailableSize();

        String internalStoreFileDir = context.getFilesDir().getAbsolutePath()
                + File.separator;
        String externalStoreFileDir = PayUtil.getExternalStoragePath() == null ? null
                : PayUtil.getExternalStoragePath()
                        + "Android/data/com.mellario.pay.app/plugins/";

        // Fails only when the APK fits in neither location; e.g. a 50 MB APK with 30 MB free
        // internally and 0 external (no card mounted) throws code 2.
        if (apkInfo.getSize() > externalAvailableSize
                && apkInfo.getSize() > internalAvailableSize) {
            throw new PayException(2,
                    String.format("空间不足，需要空间：%d, 当前手机可用空间:%d, sd卡可用空间：%d，请清理空间再试！",
                            apkInfo.getSize(), internalAvailableSize,
                            externalAvailableSize));
        }

        // SD卡空间足够时优先使用SD卡
        if (apkInfo.getSize() <= externalAvailableSize) {
            // External storage wins whenever it has room; with no mounted card its free size is
            // reported as 0, so any nonzero APK size falls through to internal storage.
            useInternalStorage = false;
            fileDir = externalStoreFileDir;

        } else {
            useInternalStorage = true;
            fileDir = internalStoreFileDir;

        }

        HttpDownloader httpDownloader = new HttpDownloader(context);
        // e.g. version code 12 yields "<package>_v12.apk".
        String fileName = PluginLoader.getPayPackageName() + "_v"
                + apkInfo.getVersionCode() + ".apk";
        httpDownloader.download(context, apkInfo.getUrl(), fileDir,
                useInternalStorage, fileName, apkInfo.getSize(),
                apkInfo.getMd5(), handler);

    }
}
