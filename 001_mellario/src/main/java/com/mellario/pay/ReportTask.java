/*
 * Runnable that builds one query string describing a payment error plus device details and sends
 * it through HttpDownloader.reportError, on whichever thread runs it. The order info is prepended
 * unchanged. It is followed by the error code and message, the subscriber and device IDs, brand,
 * model, SDK level, package name, and plugin and SDK versions.
 */
package com.mellario.pay;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.mellario.pay.sdk.SkyPayServer;

import java.net.URLEncoder;

class ReportTask implements Runnable {
    private final Context context;
    private final String orderInfo;
    private final int errCode;
    private final String errMsg;
    private final String packageName;

    ReportTask(Context context, String orderInfo, int errCode, String errMsg,
            String packageName) {
        this.context = context;
        this.orderInfo = orderInfo;
        this.errCode = errCode;
        this.errMsg = errMsg;
        this.packageName = packageName;
    }

    @Override
    public void run() {
        String haman = Build.BRAND;
        // Brand and model are cut to 20 characters before being URL-encoded.
        if (haman.length() > 20) {
            haman = haman.substring(0, 20);
        }

        String hstype = Build.MODEL;
        if (hstype.length() > 20) {
            hstype = hstype.substring(0, 20);
        }

        String sdk = Build.VERSION.SDK;

        TelephonyManager telephonyManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        // Both identifiers come from TelephonyManager and are appended unencoded; these calls need
        // the phone-state permission.
        final String imsi = telephonyManager.getSubscriberId();
        final String imei = telephonyManager.getDeviceId();

        // The one-argument URLEncoder.encode uses the platform default charset; only errMsg, brand
        // and model are encoded.
        String reportData = this.orderInfo + "&" + "uplaodSrc" + "=" + "sdk"
                + "&" + "errCode" + "=" + errCode + "&" + "errMsg" + "="
                + URLEncoder.encode(errMsg) + "&" + "imsi" + "=" + imsi + "&" + "imei" + "="
                + imei + "&" + "haman" + "=" + URLEncoder.encode(haman) + "&" + "hstype" + "=" + URLEncoder.encode(hstype) + "&"
                + "sdk" + "=" + sdk + "&" + "packageName" + "=" + packageName + "&"
                + "pluginVersion" + "=" + PluginLoader.getPayVersion() + "&" + "paySdkVersion"
                + "=" + SkyPayServer.ANDROID_PAY_SDK_VERSION;

        HttpDownloader downloader = new HttpDownloader(context);
        downloader.reportError(reportData);
    }
}
