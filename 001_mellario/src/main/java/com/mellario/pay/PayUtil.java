/*
 * Static helpers for the payment code: integer parsing with a 0 fallback, plugin APK info whose
 * version comes from the file name, and a cached asset-name lookup. The class also offers internal
 * and external free-space queries, hex and MD5 helpers, and resource lookup by dotted name. The
 * asset cache is a lazily created static map that this class only adds to.
 */
package com.mellario.pay;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

public class PayUtil {
    private static Logger logger = Logger.create("[SkyPayUtil]");

    private static Map<String, String> assetNameCache = null;

    /**
     * Returns 0 for null or non-numeric input, so "0" and "abc" look the same to callers.
     */
    public static int parseIntSafe(String intString) {
        int number = 0;
        try {
            if (null == intString) {
                return 0;
            }
            number = Integer.parseInt(intString);
        } catch (NumberFormatException e) {
            number = 0;
        }

        return number;
    }

    public static LocalApkInfo loadPluginInfo(Context context,
            String payPluginPath, String payPackage) {
        LocalApkInfo payPluginInfo = null;
        if (null == context) {
            return payPluginInfo;
        }

        ApkInfoParser installApkInfoParser = new ApkInfoParser(context);
        try {
            payPluginInfo = installApkInfoParser.parseApkInfo(payPluginPath, 1);
            if (null != payPluginInfo) {
                // e.g. ".../pkg_v1.2.apk" is cut to "pkg_v1.2.apk", then stripping through the
                // last '_', "apk", 'v' and dots leaves "12", stored as versionCode 12; if
                // payPackage is absent, substring(-1) throws and the info is returned as parsed so
                // far.
                String version = payPluginPath.substring(payPluginPath
                        .indexOf(payPackage));
                if (null != version) {
                    version = version.replaceAll(".*_", "");
                    version = version.replaceAll("apk", "");
                    version = version.replaceAll("v|V", "");
                    version = version.replaceAll("\\.", "");
                    payPluginInfo.versionCode = PayUtil.parseIntSafe(version);
                }
            }
        } catch (Exception e) {
            // ignore
        }
        return payPluginInfo;
    }

    public static String findAssetName(Context context, String name) {
        if (assetNameCache == null) {
            assetNameCache = new HashMap<String, String>();
        }
        String fileName = assetNameCache.get(name);
        if (fileName != null) {
            return fileName;
        }
        String file = null;
        AssetManager am = context.getAssets();
        String rootpath = "";
        try {
            String[] files = am.list(rootpath);
            // An empty asset root returns null without touching the cache.
            if (null == files || files.length == 0) {
                return null;
            }
            for (String f : files) {
                // Takes the first root asset whose name starts with the prefix, in list() order.
                if (f.startsWith(name)) {
                    file = f;
                    break;
                }
            }
            // A miss stores null, which the cache check above treats as absent, so misses are
            // rescanned on every call.
            assetNameCache.put(name, file);
        } catch (IOException e) {
            // assets could not be listed
        }

        return file;

    }

    public static boolean enabled = false;

    public static String getExternalStoragePath() {
        if ((Environment.getExternalStorageState())
                .equals(Environment.MEDIA_MOUNTED)) {
            // The trailing separator lets callers append a relative directory directly.
            return Environment.getExternalStorageDirectory() + File.separator;
        }
        return null;
    }

    public static long getDataAvailableSize() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        // Free bytes = available blocks × block size in long arithmetic; e.g. 1000 blocks of 4096
        // bytes gives 4,096,000.
        return availableBlocks * blockSize;
    }

    public static long getExternalAvailableSize() {
        // Returns 0 when no card is mounted, which makes the downloader fall back to internal
        // storage.
        if (getExternalStoragePath() == null) {
            return 0;
        }

        long externalAvailSize = 0;
        if (Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState())) {
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSize();
            long availableBlocks = stat.getAvailableBlocks();
            externalAvailSize = availableBlocks * blockSize;
        }

        return externalAvailSize;
    }

    private static final char[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5',
            '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

    public static String toHex(final byte[] data) {
        final StringBuilder sb = new StringBuilder(data.length * 2);
        for (int i = 0; i < data.length; i++) {
            // Uppercase digits, high nibble first; e.g. byte 0xAB becomes "AB".
            sb.append(HEX_DIGITS[(data[i] & 0xf0) >>> 4]);
            sb.append(HEX_DIGITS[data[i] & 0x0f]);
        }
        return sb.toString();
    }

    public static String md5OfFile(final String filename) {
        try {

            InputStream fis;
            byte[] buffer = new byte[1024];
            int numRead = 0;
            MessageDigest md5;
            fis = new FileInputStream(filename);
            try {
                md5 = MessageDigest.getInstance("MD5");
                while ((numRead = fis.read(buffer)) > 0) {
                    md5.update(buffer, 0, numRead);
                }
            } finally {
                fis.close();
            }
            return toHex(md5.digest());
        } catch (Exception e) {
            // Any failure, including a missing file, yields null instead of a hash.
            return null;
        }
    }

    public static int getResourceId(final Context context, final String resourceName) {
        final Resources resources = context.getResources();
        final String packageName = context.getPackageName();
        // Needs at least three dot-separated parts, using the second as type and the third as
        // name; e.g. "R.drawable.icon" looks up drawable "icon", and getIdentifier returns 0 when
        // nothing matches.
        final String[] parts = resourceName.split("\\.");
        final String type = parts[1];
        final String name = parts[2];
        return resources.getIdentifier(name, type, packageName);
    }
}
