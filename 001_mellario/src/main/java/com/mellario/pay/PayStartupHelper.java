/*
 * Saves an app start time in private shared preferences and starts error reports on a new
 * background thread each time.
 */
package com.mellario.pay;

import android.content.Context;
import android.content.SharedPreferences.Editor;

public class PayStartupHelper {
    private static Logger logger = Logger.create("[SkyPayStartTime]");

    public static void saveStartTime(Context context, long startTime) {
        Editor editor = context.getSharedPreferences("APP_START_TIMER_INFO",
                Context.MODE_PRIVATE).edit();
        editor.putString("Time", String.valueOf(startTime));
        // commit writes synchronously on the calling thread, and its boolean result is discarded
        // here.
        editor.commit();
    }

    public static void reportErrorAsync(Context context, String orderInfo,
            String packageName, int errCode, String errMsg) {
        new Thread(new ReportTask(context, orderInfo, errCode, errMsg,
                packageName)).start();
    }
}
