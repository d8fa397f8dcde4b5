/*
 * Hosts the payment screen: it takes the pending order string and the app's callback handler from
 * the shared SkyPayServer singleton, fixes the screen orientation, builds the views and starts the
 * payment flow. The flow checks the local plugin apk. Depending on the result, it either loads a
 * plugin class by reflection and calls its init, initpay and pay methods in that order, or runs a
 * PayTask on a background thread. Once a plugin instance exists, lifecycle, key, touch and
 * activity-result callbacks are forwarded to it by reflection. The public static accessors give
 * the helper handlers, listeners and tasks built with this activity access to its private state.
 * Failures are reported and end with an error message to the app's handler and a finish;
 * releaseResources then resets the server status to idle.
 */
package com.mellario.pay.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mellario.pay.ActionClickListener;
import com.mellario.pay.ActivityReceiver;
import com.mellario.pay.ApkSignatureChecker;
import com.mellario.pay.CountdownTask;
import com.mellario.pay.ErrorHandler;
import com.mellario.pay.Logger;
import com.mellario.pay.PayClickListener;
import com.mellario.pay.PayConverter;
import com.mellario.pay.PayMessageHandler;
import com.mellario.pay.PayStartupHelper;
import com.mellario.pay.PayTask;
import com.mellario.pay.PayUtil;
import com.mellario.pay.PluginCheckException;
import com.mellario.pay.PluginInstaller;
import com.mellario.pay.PluginLoader;
import com.mellario.pay.PluginManager;
import com.mellario.pay.ProgressHandler;
import com.mellario.pay.ResultHandler;
import com.mellario.pay.ShowHintTask;
import com.mellario.pay.StatusHandler;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Timer;

public class SkyPayActivity extends Activity {
    private static Logger LOG = Logger.create("[SkyPayActivity]");
    /**
     * Set by onPause and read by onResume, so the network retry in onResume only runs after a real
     * pause and not on the first resume after onCreate.
     */
    private boolean paused;
    /**
     * Query-style order string read from the server; onCreate parses it for the orientation key,
     * and it is passed unchanged to the plugin's initpay and pay and to error reports.
     */
    private String orderInfo = null;
    private Context context;
    /**
     * App-side handler that receives the "msg_code=101&error_code=N" failure messages from
     * notifyError; it is also passed to the plugin's init.
     */
    private Handler callbackHandler = null;
    private Button confirmButton = null;
    private TextView cancelButton = null;
    private TextView hintTextView = null;
    private ProgressBar progressBar = null;
    private ActivityReceiver exitReceiver = null;
    private SkyPayServer server = null;
    private Activity activity;

    /**
     * Plugin class and instance are null until loadPlugin succeeds or a helper sets them; every
     * forwarding method checks pluginClass first, and the methods that take a plugin path fall
     * back to local behaviour while it is null.
     */
    private Class<?> pluginClass = null;
    private Object pluginInstance = null;
    /**
     * Only assigned through setExtraInfo, and passed as the third argument to the plugin's pay
     * method.
     */
    private String extraInfo;
    private ErrorHandler errorHandler = null;
    private PayMessageHandler initPayHandler = null;
    private ResultHandler payStatusListener = null;
    private StatusHandler dialogHandler = null;

    /**
     * Set to 5 by startCountdown; CountdownTask reads and changes it through getCountdown and
     * setCountdown.
     */
    private int countdown;
    private Timer timer;

    private CountdownTask countdownTask;
    /**
     * Stays -1 until onCreate resolves it to landscape or portrait; initViews reads it to choose
     * the side padding, so it must be set before the views are built.
     */
    private int orientation = -1;
    /**
     * Bit flags set through setState. Bit 0 makes the confirm and cancel clicks handled here
     * instead of by the plugin; bit 1 makes a local cancel rebuild the views.
     */
    private int state = 0;
    private PluginManager pluginManager = null;

    /**
     * Created with the instance, so it exists before onCreate runs; helpers reach it through
     * getActivityHandler.
     */
    private Handler activityHandler = new ProgressHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The order info and callback handler come from the singleton rather than the launching
        // intent, so both must be stored on the server before this activity starts.
        this.server = SkyPayServer.getInstance();
        this.orderInfo = server.getmOrderInfo();
        this.callbackHandler = server.getmCallbackHandler();
        this.activity = this;
        this.context = getApplicationContext();
        pluginManager = new PluginManager();
        state = 0;
        // If either value is missing, the flow is skipped: a long toast asks the user to request
        // payment again, and the activity finishes.
        if (orderInfo != null && callbackHandler != null) {
            Map<String, String> map = PayConverter.parseQuery(orderInfo);
            int orientation = -1;
            String orientation_tmp = null;
            if (map != null) {
                orientation_tmp = map.get("orientation");
            }
            if (orientation_tmp != null) {
                orientation = PayUtil.parseIntSafe(orientation_tmp);
            }
            // SCREEN_ORIENTATION_LANDSCAPE is 0 and PORTRAIT is 1, so "orientation=0" forces
            // landscape. A missing key keeps -1, and any other number, such as 4, also matches
            // neither; in those cases the current configuration decides, and a device now in
            // landscape gets SCREEN_ORIENTATION_LANDSCAPE.
            if (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE != orientation
                    && ActivityInfo.SCREEN_ORIENTATION_PORTRAIT != orientation) {
                Configuration config = getResources().getConfiguration();
                if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                } else {
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                }
            }
            // The field must be stored before initViews, which reads it for padding.
            this.orientation = orientation;
            setRequestedOrientation(orientation);
            initViews();
            // All four handlers are created before startPayFlow, because loadPlugin passes
            // errorHandler and initPayHandler to the plugin, and showDialog does nothing while
            // dialogHandler is null.
            dialogHandler = new StatusHandler(this);
            errorHandler = new ErrorHandler(this);
            initPayHandler = new PayMessageHandler(this);
            payStatusListener = new ResultHandler(this);
            registerExitReceiver();
            startPayFlow();
            return;
        }
        Toast.makeText(this, "付费页面重启！请重新请求付费！", Toast.LENGTH_LONG).show();
        finish();
    }

    @Override
    protected void onDestroy() {
        // The plugin's onDestroy runs before releaseResources clears pluginClass and
        // pluginInstance; failures are swallowed so the cleanup still happens.
        if (null != pluginClass) {
            try {
                Method method = pluginClass.getMethod("onDestroy");
                method.invoke(pluginInstance);
            } catch (Exception e) {
            }
        }
        releaseResources();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // With a plugin loaded, its boolean answer is returned; if the reflective call throws, the
        // event falls through to the default handling.
        if (null != pluginClass) {
            try {
                Method method = pluginClass.getMethod("onKeyDown", int.class, KeyEvent.class);
                return (Boolean) method.invoke(pluginInstance, keyCode, event);
            } catch (Exception e) {
            }
        } else {
            // Without a plugin, the back key is consumed so it cannot close the screen; other keys
            // go to the default handling.
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (null != pluginClass) {
            try {
                Method method = pluginClass.getMethod("onPause");
                method.invoke(pluginInstance);
            } catch (Exception e) {
            }
        }
        // Any running countdown timer is stopped while the screen is not visible; onResume may
        // start a new one through resumePay.
        cancelCountdown();
        paused = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (null != pluginClass) {
            try {
                Method method = pluginClass.getMethod("onResume");
                method.invoke(pluginInstance);
            } catch (Exception e) {
            }
        }
        if (!paused) {
            return;
        }
        // This status is set by startPayFlow when the plugin check failed while offline, so coming
        // back from the network settings retries the flow.
        if (server.getmPayStatus() == SkyPayServer.PAY_STATUS_NETWORK_NOT_AVAIL) {
            resumePay();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (null != pluginClass) {
            try {
                Method method = pluginClass.getMethod("onConfigurationChanged", Configuration.class);
                method.invoke(pluginInstance, newConfig);
            } catch (Exception e) {
            }
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (null != pluginClass) {
            try {
                Method method = pluginClass.getMethod("onActivityResult",
                        int.class, int.class, Intent.class);
                method.invoke(pluginInstance, requestCode, resultCode, data);
            } catch (Exception e) {
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (null != pluginClass) {
            try {
                Method method = pluginClass.getMethod("onTouchEvent", MotionEvent.class);
                return (Boolean) method.invoke(pluginInstance, event);
            } catch (Exception e) {
            }
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (null != pluginClass) {
            try {
                Method method = pluginClass.getMethod("onRestart");
                method.invoke(pluginInstance);
            } catch (Exception e) {
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (null != pluginClass) {
            try {
                Method method = pluginClass.getMethod("onStart");
                method.invoke(pluginInstance);
            } catch (Exception e) {
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (null != pluginClass) {
            try {
                Method method = pluginClass.getMethod("onStop");
                method.invoke(pluginInstance);
            } catch (Exception e) {
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (null != pluginClass) {
            try {
                Method method = pluginClass.getMethod("onRestoreInstanceState", Bundle.class);
                method.invoke(pluginInstance, savedInstanceState);
            } catch (Exception e) {
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (null != pluginClass) {
            try {
                Method method = pluginClass.getMethod("onSaveInstanceState", Bundle.class);
                method.invoke(pluginInstance, outState);
            } catch (Exception e) {
            }
        }
    }

    private void initViews() {
        // Layout and view ids are looked up by resource name through PayUtil.getResourceId instead
        // of generated R constants.
        setContentView(PayUtil.getResourceId(this, "R.layout.main_sm_sky_pay"));
        View layout = findViewById(PayUtil.getResourceId(this, "R.id.main_sky_pay_ll"));
        Display display = getWindowManager().getDefaultDisplay();
        int width = display.getWidth();
        int height = display.getHeight();
        // The root layout is forced to the full display size.
        layout.setLayoutParams(new FrameLayout.LayoutParams(width, height));
        // With integer division, a landscape width of 1920 gives 213 pixels of side padding
        // (1920/9), and a portrait width of 1080 gives 45 (1080/24).
        if (orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            layout.setPadding(width / 9, 0, width / 9, 0);
        } else {
            layout.setPadding(width / 24, 0, width / 24, 0);
        }
        // initViews can run again from onConfirmBtnClick, onCancelBtnClick and triggerInitViews;
        // setContentView then replaces the views, and these fields are refreshed to point at the
        // new widgets.
        progressBar = (ProgressBar) findViewById(PayUtil.getResourceId(this, "R.id.hint_progressBar"));
        hintTextView = (TextView) findViewById(PayUtil.getResourceId(this, "R.id.tv_cp_hint"));
        confirmButton = (Button) findViewById(PayUtil.getResourceId(this, "R.id.comfirm_btn"));
        cancelButton = (TextView) findViewById(PayUtil.getResourceId(this, "R.id.cancel_btn"));
        // Both listeners are given this activity rather than the views, so they work through the
        // static accessors below.
        confirmButton.setOnClickListener(new PayClickListener(this));
        cancelButton.setOnClickListener(new ActionClickListener(this));
    }

    private void loadPlugin(Context context,boolean isUpdate) {
        // First attempt: load the plugin apk from the installer path chosen by isUpdate, then
        // instantiate SkyPayPluginServer from it.
        PluginLoader.loadPayPlugin(this.context, PluginInstaller.getApkPath(this.context,isUpdate),isUpdate);
        try {
            pluginClass = PluginLoader.loadPayClass(".sdk.SkyPayPluginServer");
            pluginInstance = pluginClass.newInstance();
        } catch (Exception e) {
            // Fall back to the locally stored plugin apk
            PluginLoader.loadPayPlugin(context, PluginInstaller.getLocalApkPath(context),true);
            try {
                pluginClass = PluginLoader.loadPayClass(".sdk.SkyPayPluginServer");
                pluginInstance = pluginClass.newInstance();
            } catch (Exception ex) {
                reportErrorAndExit(20, "20：加载插件失败" + getStackTraceText(ex), true);
                return;
            }
        }

        if (null != pluginClass) {
            try {
                Method method = pluginClass.getMethod("init",
                        new Class[] { Handler.class, Handler.class });
                // init receives the app's callback handler and this activity's error handler; any
                // return value other than 0 is reported as code 22 and ends the flow.
                int ret = ((Integer) method.invoke(pluginInstance, new Object[] {
                        callbackHandler, errorHandler })).intValue();
                if (0 != ret) {
                    reportErrorAndExit(22, "22：初始化失败！", false);
                    return;
                }
                try {
                    Method initMethod = pluginClass.getMethod("initpay",
                            new Class[] { Integer.class, Handler.class, String.class });
                    int initPayStatus_ret = (Integer) initMethod.invoke(pluginInstance, new Object[]{
                            Integer.valueOf(SkyPayServer.ANDROID_PAY_SDK_VERSION), initPayHandler, orderInfo});
                    // An initpay result other than 1 resets the plugin manager's loader. An
                    // exception from initpay is ignored, so pay is still attempted.
                    if (1 != initPayStatus_ret) {
                        pluginManager.resetLoader();
                    }
                } catch (Exception e1) {
                }
                Method payMethod = pluginClass.getMethod("pay",
                        new Class[] { Activity.class, String.class, String.class,TextView.class,Button.class,TextView.class });
                // pay receives the activity, the order and extra info, and the three widgets. A
                // result of 0 marks the server as paying; any other value is reported as code 23.
                ret = ((Integer) payMethod.invoke(pluginInstance, new Object[] {
                        activity, orderInfo,extraInfo,hintTextView,confirmButton, cancelButton })).intValue();
                if (0 == ret) {
                    server.setmPayStatus(SkyPayServer.PAY_STATUS_IS_PAYING);
                } else {
                    reportErrorAndExit(23, "23：启动失败！", false);
                }
            } catch (Exception e) {
                // A failure of any reflective call here, such as a missing method or a wrong
                // return type, is reported as code 21, and the local apk is deleted.
                reportErrorAndExit(21, "21：调用插件方法失败" + getStackTraceText(e), true);
            }
        }
    }

    private void startPayFlow() {
        int flag = 0;
        try {
            // The check's result selects the path: 0 loads the plugin normally, 1 runs the
            // background PayTask, 2 loads the plugin in update mode, and any other value does
            // nothing.
            flag = ApkSignatureChecker.checkLocalApkVersion(context);
        } catch (PluginCheckException e) {
            int errorCode = e.getErrorCode();
            // When offline, the status is recorded and a dialog is shown instead of a pay attempt;
            // onResume later retries through resumePay.
            if (!ApkSignatureChecker.isNetworkConnected(context)) {
                server.setmPayStatus(SkyPayServer.PAY_STATUS_NETWORK_NOT_AVAIL);
                showDialog("当前无网络连接，请您设置网络后重试！", "退出", "设置网络");
                return;
            } else {
                PayStartupHelper.reportErrorAsync(context, orderInfo, context.getPackageName(), errorCode, e.getMessage());
            }
            // When online, the check error is reported, and then a PayTask still runs; error code
            // 10 makes it run with isLocal true.
            if (errorCode == 10) {
                startPayTask(true);
            } else {
                startPayTask(false);
            }
            return;
        }
        switch (flag) {
            case 0:
                loadPlugin(context,false);
                break;
            case 1:
                startPayTask(false);
                break;
            case 2:
                loadPlugin(context,true);
                break;
            default:
                break;
        }
    }

    private void startPayTask(boolean isLocal) {
        // The hint is posted to the UI thread, and the PayTask itself runs on a new plain thread.
        runOnUiThread(new ShowHintTask(this));
        new Thread(new PayTask(this,isLocal)).start();
    }

    private void showDialog(String title, String content, String btnName) {
        // After releaseResources clears the handler, requests are dropped silently.
        if (dialogHandler == null) {
            return;
        }
        Message message = new Message();
        message.what = 100;
        // The three strings travel as one String[] in a what=100 message.
        message.obj = new String[] { title, content, btnName };
        dialogHandler.sendMessage(message);
    }

    private void notifyError(int errorCode) {
        // With no callback handler, nothing is sent and the activity is not finished either.
        if (callbackHandler == null) {
            return;
        }
        Message msg = new Message();
        msg.what = SkyPayServer.MSG_WHAT_TO_APP;
        msg.obj = "msg_code=101&error_code=" + errorCode;
        callbackHandler.sendMessage(msg);
        // Every error path ends here, so sending the message also closes the screen.
        finishActivity();
    }

    private void onConfirmBtnClick() {
        // Lowest state bit set: the buttons are handled here instead of by the plugin
        if (1 == (state & 1)) {
            state = 0;
            if (pluginManager != null) {
                pluginManager.destroyPlugin();
            }
            // The views are rebuilt before onApkResult, so the plugin callback receives the new
            // widget references.
            initViews();
            onApkResult(PluginManager.RESULT_CODE_200, PluginManager.RESULT_CODE_210, "confrim");
            return;
        }
        if (null != pluginClass) {
            try {
                Method payMethod = pluginClass
                        .getMethod("dealConfirmBtnOnClick");
                payMethod.invoke(pluginInstance);
            } catch (Exception e) {
                // Reflection failures in the click handlers are reported as code 24 (confirm) and
                // 25 (cancel), and the local apk is deleted.
                reportErrorAndExit(
                        24,
                        "24：调用插件方法失败" + getStackTraceText(e), true);
            }
        }
    }

    private void onCancelBtnClick() {
        if (1 == (state & 1)) {
            if (pluginManager != null) {
                pluginManager.destroyPlugin();
            }
            // Bit 1 decides whether the views are rebuilt: state 3 gives (3 >> 1) & 1 = 1 and
            // rebuilds, while state 1 gives 0 and keeps the current views.
            if (1 == ((state >> 1) & 1)) {
                initViews();
            }
            state = 0;
            // The state is cleared before the plugin is told the result is 211, the local cancel.
            onApkResult(PluginManager.RESULT_CODE_200, PluginManager.RESULT_CODE_211, "cancel");
            return;
        }
        if (null != pluginClass) {
            try {
                Method payMethod = pluginClass.getMethod("dealCancelBtnOnClick");
                payMethod.invoke(pluginInstance);
            } catch (Exception e) {
                reportErrorAndExit(
                        25,
                        "25：调用插件方法失败" + getStackTraceText(e), true);
            }
        }
    }

    private void reportErrorAndExit(int errorCode, String errorMessage, boolean deleteDownloadFile) {
        // The specific code and message go only into the async report; the app is always notified
        // with the reflect-failed error code, whatever errorCode was.
        PayStartupHelper.reportErrorAsync(context, orderInfo, context.getPackageName(),
                errorCode, errorMessage);
        if (deleteDownloadFile) {
            // Deleting the local apk keeps a later attempt from loading the same file again.
            String download_path = PluginInstaller.getLocalApkPath(context);
            if (download_path != null) {
                File f = new File(download_path);
                if (f.exists()) {
                    f.delete();
                }
            }
        }
        notifyError(SkyPayServer.ERROR_CODE_SKYPAY_SERVER_ERROR_REFLECT_FAILED);
    }

    private void registerExitReceiver() {
        exitReceiver = new ActivityReceiver(this);
        IntentFilter filter = new IntentFilter();
        // This receiver is unregistered once, in releaseResources, because the field is cleared
        // right after.
        filter.addAction("exit_ation_sdk");
        registerReceiver(exitReceiver, filter);
    }

    private void releaseResources() {
        if (exitReceiver != null) {
            unregisterReceiver(exitReceiver);
            exitReceiver = null;
        }
        // The server is reset to idle and its order info cleared only if it is not already idle,
        // so a new payment request can start after this screen closes.
        if (server.getmPayStatus() != SkyPayServer.PAY_STATUS_IDLE) {
            server.setmPayStatus(SkyPayServer.PAY_STATUS_IDLE);
            server.setmOrderInfo(null);
        }
        paused = false;
        // After this, the static getters return null and showDialog and notifyError do nothing.
        orderInfo = null;
        context = null;
        callbackHandler = null;

        initPayHandler = null;
        payStatusListener = null;

        dialogHandler = null;
        errorHandler = null;
        extraInfo = null;
        hintTextView = null;
        cancelButton = null;
        confirmButton = null;
        progressBar = null;
        exitReceiver = null;
        server = null;
        pluginClass = null;
        pluginInstance = null;

        cancelCountdown();
        // The plugin manager is cleared last, after the countdown has been stopped.
        if (pluginManager != null) {
            pluginManager.clearPlugins();
            pluginManager = null;
        }
    }

    private void finishActivity() {
        // The guard prevents a second finish when several error paths reach this method.
        if (!isFinishing()) {
            finish();
        }
    }

    private void resumePay() {
        // Still offline: restart the countdown instead of retrying now. Back online: run the whole
        // plugin check again.
        if (!ApkSignatureChecker.isNetworkConnected(context)) {
            cancelCountdown();
            startCountdown();
        } else {
            startPayFlow();
        }
    }

    private void cancelCountdown() {
        // Safe to call when no timer exists; the task reference is dropped in either case.
        if (timer != null) {
            this.timer.cancel();
            timer = null;
        }
        this.countdownTask = null;
    }

    private void startCountdown() {
        // If a timer is already running, this only cancels it and returns without starting a new
        // one; resumePay cancels first, so its call always creates a fresh timer.
        if (timer != null) {
            cancelCountdown();
            return;
        }
        countdown = 5;
        timer = new Timer();
        countdownTask = new CountdownTask(this);
        // The first tick comes after one second, and then one tick every second, starting from a
        // countdown of 5.
        timer.schedule(countdownTask, 1000L, 1000L);
    }

    private int onApkResult(int requestCode, int resultCode, Object data) {
        // Returns 0 when no plugin is loaded or when the call fails; a failure is reported as code
        // 26 without deleting the apk.
        int ret = 0;
        if (null != pluginClass && null != pluginInstance) {
            try {
                Method apkCallMethod = pluginClass.getMethod("loadApkResultCallBack",
                        Integer.class, Integer.class, Object.class,TextView.class,Button.class,TextView.class);
                ret = (Integer) apkCallMethod.invoke(pluginInstance, new Object[] {
                        Integer.valueOf(requestCode), Integer.valueOf(resultCode), data,
                        hintTextView, confirmButton, cancelButton });
            } catch (Exception e) {
                reportErrorAndExit(26, "调用apkResultCallBack异常:" + getStackTraceText(e), false);
            }
        }
        return ret;
    }

    private String getStackTraceText(Exception e) {
        if (e != null) {
            try {
                StringWriter sw = new StringWriter();
                if (sw != null) {
                    PrintWriter pw = new PrintWriter(sw);
                    e.printStackTrace(pw);
                    if (sw.getBuffer() != null) {
                        // Characters are replaced in the trimmed trace: '=' becomes '#', and '@'
                        // becomes '~', so "Foo@1a2b" turns into "Foo~1a2b".
                        return sw.getBuffer().toString().trim().replaceAll("=", "#").replaceAll("@", "~");
                    }
                }
            } catch (Exception e2) {
            }
            // Falls back to e.toString() if writing the trace fails; a null exception yields null.
            return e.toString();
        }
        return null;
    }

    /**
     * These static accessors and triggers let the helper classes built with this activity read and
     * change its private fields and call its private steps.
     */
    public static ProgressBar getProgressBar(SkyPayActivity activity) {
        return activity.progressBar;
    }

    public static TextView getHintTextView(SkyPayActivity activity) {
        return activity.hintTextView;
    }

    public static Button getConfirmButton(SkyPayActivity activity) {
        return activity.confirmButton;
    }

    public static TextView getCancelButton(SkyPayActivity activity) {
        return activity.cancelButton;
    }

    public static Context getAppContext(SkyPayActivity activity) {
        return activity.context;
    }

    /**
     * Lets a helper, such as a background task, load the plugin after its own work, using the same
     * error handling as the normal flow.
     */
    public static void loadPluginFor(SkyPayActivity activity, Context context, boolean isUpdate) {
        activity.loadPlugin(context, isUpdate);
    }

    public static SkyPayServer getServer(SkyPayActivity activity) {
        return activity.server;
    }

    public static void showDialogFor(SkyPayActivity activity, String title, String content, String btnName) {
        activity.showDialog(title,content,btnName);
    }

    public static String getOrderInfo(SkyPayActivity activity) {
        return activity.orderInfo;
    }

    public static void notifyErrorFor(SkyPayActivity activity, int i) {
        activity.notifyError(i);
    }

    public static void triggerConfirm(SkyPayActivity activity) {
        activity.onConfirmBtnClick();
    }

    public static void triggerCancel(SkyPayActivity activity) {
        activity.onCancelBtnClick();
    }

    public static void setExtraInfo(SkyPayActivity activity, String s) {
        activity.extraInfo = s;
    }

    /**
     * Setting the plugin class and instance from outside turns on lifecycle forwarding and the
     * plugin paths of the click handlers.
     */
    public static void setPluginClass(SkyPayActivity activity, Class pluginClass) {
        activity.pluginClass = pluginClass;
    }

    public static void setPluginInstance(SkyPayActivity activity, Object pluginInstance) {
        activity.pluginInstance = pluginInstance;
    }

    public static void triggerFinish(SkyPayActivity activity) {
        activity.finishActivity();
    }

    public static int getCountdown(SkyPayActivity activity) {
        return activity.countdown;
    }

    public static void setCountdown(SkyPayActivity activity, int i) {
        activity.countdown = i;
    }

    public static void triggerCancelCountdown(SkyPayActivity activity) {
        activity.cancelCountdown();
    }

    /**
     * Lets a helper, such as the countdown task, start the plugin check and load again.
     */
    public static void triggerStartPayFlow(SkyPayActivity activity) {
        activity.startPayFlow();
    }

    /**
     * Sets the bit flags that decide whether confirm and cancel are handled here or by the plugin.
     */
    public static void setState(SkyPayActivity activity,int i) {
        activity.state = i;
    }

    public static PluginManager getPluginManager(SkyPayActivity activity) {
        return activity.pluginManager;
    }

    public static Activity getActivity(SkyPayActivity activity) {
        return activity.activity;
    }

    public static ResultHandler getPayStatusListener(SkyPayActivity activity) {
        return activity.payStatusListener;
    }

    public static int getState(SkyPayActivity activity) {
        return activity.state;
    }

    public static void triggerInitViews(SkyPayActivity activity) {
        activity.initViews();
    }

    /**
     * Gives helpers the same plugin callback as the local button handlers; it returns 0 when no
     * plugin is loaded.
     */
    public static int onApkResultFor(SkyPayActivity activity, int requestCode, int resultCode,Object obj) {
        return activity.onApkResult(requestCode,resultCode,obj);
    }

    public static Class getPluginClass(SkyPayActivity activity) {
        return activity.pluginClass;
    }

    public static Object getPluginInstance(SkyPayActivity activity) {
        return activity.pluginInstance;
    }
    public static Handler getActivityHandler(SkyPayActivity activity){
        return activity.activityHandler;
    }
}
