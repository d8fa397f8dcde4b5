/*
 * Starts payments through a separately installed payment plugin APK for a merchant app, from one
 * process-wide instance. The merchant calls init with a Handler first, then startActivityAndPay.
 * That call records the order, marks the shared status as paying, takes a screenshot of the
 * current window and launches the payment activity. The plugin-facing methods (cancelPay, startUp,
 * prefetchPriceInit, prefetchPriceGet, getThirdPayVersion) follow one pattern: check the local
 * plugin APK, load it through PluginLoader, find a plugin class by name, then call into it by
 * reflection. Payment state lives in fields of the single instance, and uninit resets it and drops
 * that instance.
 */
package com.mellario.pay.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.View;
import android.widget.Toast;

import com.mellario.pay.ApkSignatureChecker;
import com.mellario.pay.Logger;
import com.mellario.pay.MerchantSigner;
import com.mellario.pay.PluginCheckException;
import com.mellario.pay.PluginInstaller;
import com.mellario.pay.PluginLoader;
import com.mellario.pay.app.PayApplication;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/*
 *支付接口类
 *
 */
public class SkyPayServer 
{
	/**
	 * 分配的SkyPay实例
	 */
	private static SkyPayServer instance = null;
	
	public static final int ANDROID_PAY_SDK_VERSION = 8002;
	
	/**
	 * 接口一般返回的值
	 */
	public static final int PAY_RETURN_SUCCESS = 0;
	
	/**
	 * 接口一般返回的错误值
	 */
	public static final int PAY_RETURN_FAILED = -1;
	
	/**
	 * 支付SDK返回的错误值
	 */
	public static final int PAY_RETURN_PAYING_ERROR = 1;
	
	/**
	 * 支付SDK返回的错误值
	 */
	public static final int PAY_RETURN_UNINIT_ERROR = 2;
	
	/**
	 * 发给商家的message,都是通过这个what
	 */
	public static final int MSG_WHAT_TO_APP = 1000;
	
	/**
	 * msg_code 的名字
	 */
	public static final String PARAM_NAME_MSG_CODE = "msg_code";
	
	/**
	 * error_code 的名字
	 */
	public static final String PARAM_NAME_ERROR_CODE = "error_code";
	
	/**
	 * 支付的结果
	 */
	public static final String PARAM_NAME_PAY_STATUS = "pay_status";
	
	/**
	 * 支付的金额
	 */
	public static final String PARAM_NAME_PAY_PRICE = "pay_price";
	
	/**
	 * 本次支付的状态
	 */
	public static final String PARAM_NAME_3RDPAY_STATUS = "3rdpay_status";
	
	/**
	 * 支付结果
	 */
	public static final int MSG_CODE_PAY_RESULT = 100;
	
	/**
	 * 支付错误
	 */
	public static final int MSG_CODE_ERROR = 101;
	
	/**
	 * 支付中，网络不可用
	 */
	public static final int ERROR_CODE_SKYPAY_SERVER_NO_NETWORK = 200;
	
	/**
	 * 支付中，正在支付中
	 */
	public static final int ERROR_CODE_SKYPAY_SERVER_IS_PAYING = 201;
	
	/**
	 * 支付中，下载APK错误
	 */
	public static final int ERROR_CODE_SKYPAY_SERVER_DOWNLOAD_FAILED = 202;
	
	/**
	 * 支付中，空间不足
	 */
	public static final int ERROR_CODE_SKYPAY_SERVER_NO_MEMORY = 203;
	
	/**
	 * 支付中，网络超时错误
	 */
	public static final int ERROR_CODE_SKYPAY_SERVER_NETWORK_TIMEOUT = 204;
	
	/**
	 * 支付中，其他运行时异常
	 */
	public static final int ERROR_CODE_SKYPAY_SERVER_EXCEPTION = 205;
	
	/**
	 * 支付中，反射调用失败
	 */
	public static final int ERROR_CODE_SKYPAY_SERVER_ERROR_REFLECT_FAILED = 210;
	
	/**
	 * 支付之前，SkyPayRemoteService异常
	 */
	public static final int ERROR_CODE_REMOTE_SERVICE_EXCEPTION = 300;
	
	/**
	 * 支付之前，支付的Order信息不合法
	 */
	public static final int ERROR_CODE_REMOTE_SERVICE_ORDER_INFO_LEGAL = 301;
	
	/**
	 * 支付之前，网络不可用
	 */
	public static final int ERROR_CODE_REMOTE_SERVICE_NO_NETWORK = 302;
	
	/**
	 * 支付之前，SIM卡不存在
	 */
	public static final int ERROR_CODE_REMOTE_SERVICE_NO_SIM = 303;
	
	/**
	 * 支付之前，空间不足
	 */
	public static final int ERROR_CODE_REMOTE_SERVICE_NO_MEMORY = 304;
	
	/**
	 * 支付之前，已经在支付中
	 */
	public static final int ERROR_CODE_REMOTE_SERVICE_IS_PAYING = 305;
	
	/**
	 * 支付之中，SkyPayControlService异常，商户传过来的Order缺少参数
	 */
	public static final int ERROR_CODE_CTRL_SERVICE_ORDER_INFO_LACK_PARAM = 401;
	
	/**
	 * 支付之中，SkyPayControlService异常，网络请求超时
	 */
	public static final int ERROR_CODE_CTRL_SERVICE_NETWORK_TIMEOUT = 402;
	
	/**
	 * 支付之中，SkyPayControlService异常，对应的渠道信息错误
	 */
	public static final int ERROR_CODE_CTRL_SERVICE_CHANNEL_INFO_ERROR = 403;
	
	/**
	 * 支付时的结果(短信方式)
	 */
	public static final int PAY_STATUS_SMS_CANCEL = 0;
	
	/**
	 * 支付时的结果(短信方式)
	 */
	public static final int PAY_STATUS_SMS_CONFRIM_FINISH = 100;
	
	/**
	 * 支付时的结果(短信方式)
	 */
	public static final int PAY_STATUS_SMS_SEND_FAILED = 101;
	
	/**
	 * 支付时的结果(短信方式)
	 */
	public static final int PAY_STATUS_SMS_SEND_FINISH = 102;
	
	/**
	 * 支付时的结果(短信方式)
	 */
	public static final int PAY_STATUS_SMS_SYN_FAILED = 103;
	
	/**
	 * 支付时的结果(短信方式)
	 */
	public static final int PAY_STATUS_SMS_SYN_FINISH = 104;
	
	/**
	 * 第三方支付时的中间结果
	 */	
	public static final int THIRD_PAY_STATUS_DO_NOTHING = 200;
	
	/**
	 * 第三方支付时的中间结果
	 */	
	public static final int THIRD_PAY_STATUS_SUBMIT_SUCCESS = 201;
	
	/**
	 * 第三方支付时的中间结果
	 */	
	public static final int THIRD_PAY_STATUS_SUBMIT_FAILED = 202;
	
	/**
	 * 第三方支付时的中间结果
	 */	
	public static final int THIRD_PAY_STATUS_PAY_SUCCESS = 203;
	
	/**
	 * 第三方支付时的中间结果
	 */	
	public static final int THIRD_PAY_STATUS_PAY_FAILED = 204;
	
	/**
	 * 空闲中
	 */
	public static final int PAY_STATUS_IDLE = 0;
	
	/**
	 * 支付中
	 */
	public static final int PAY_STATUS_IS_PAYING = 1;
	
	/**
	 * 支付时，网络错误
	 */
	public static final int PAY_STATUS_NETWORK_NOT_AVAIL = 2;
	
	/**
	 * 支付时，下载APK错误
	 */
	public static final int PAY_STATUS_DOWNLOAD_APK_ERROR = 3;
	
	/**
	 * 支付时，发生内部错误
	 */
	public static final int PAY_STATUS_ERROR = 4;
	
	/**
	 * Plugin class used for the background calls, looked up again on each cancelPay or startUp
	 * call and cleared by uninit.
	 */
	private Class<?> payBackgroundClass = null;
	
	/**
	 * Plugin class whose static fields getThirdPayVersion scans; cleared by uninit.
	 */
	private Class<?> phoneInfoClass = null;
	
	/**
	 * Plugin price-prefetch class, replaced by each prefetch call before it is used.
	 */
	private Class<?> prefetchPriceClass = null;
	
	/**
	 * Instance of prefetchPriceClass that the prefetch calls invoke; each prefetch call creates a
	 * new one before using it.
	 */
	private Object prefetchPriceObject = null;
	
	/**
	 * 商家传过来的信息
	 */
	private String orderInfo;
	
	/**
	 * 当前的支付状态(是否正在支付中?)
	 */
	private int payStatus = PAY_STATUS_IDLE;
	
	/**
	 * 保存商家的Handler(app上下文Activity中的)
	 */
	private Handler callbackHandler;
	
	/**
	 * Window capture taken just before the payment activity starts; null if the capture threw.
	 */
	private Bitmap screenShot = null;
	
	/**
	 * Last Activity passed to startActivityAndPay, exposed by getActivity_cp.
	 */
	private Activity activity = null;
	
	/**
	 * Private, so instances come only from getInstance.
	 */
	private SkyPayServer()
	{
	}

	/**
	 * Creates the shared instance lazily, holding the class lock so two first calls cannot build
	 * two instances. After uninit nulls the field, the next call returns a fresh instance with no
	 * handler set.
	 */
	public synchronized static SkyPayServer getInstance() 
	{
		if(instance == null)
		{
			instance = new SkyPayServer();
		}
		
		return instance;
	}
	
	/**
	 * 初始化 SDK
	 * @param handler 接收支付结果的商家Handler
	 * @return 成功（PAY_RETURN_SUCCESS），或者 失败（PAY_RETURN_FAILED）
	 */
	public int init(Handler handler)
	{
		// A null handler is refused and leaves any previously registered handler in place.
		if(handler == null)
		{
			return PAY_RETURN_FAILED;
		}
		else
		{
			this.callbackHandler = handler;
			return PAY_RETURN_SUCCESS;
		}
	}
	
	public void uninit()
	{
		// Back to idle, so a later startActivityAndPay is not rejected with
		// PAY_RETURN_PAYING_ERROR.
		payStatus = PAY_STATUS_IDLE;
		orderInfo = null;
		// Only the static reference is dropped; callers still holding this object keep using it,
		// while getInstance hands out a new one.
		instance = null;
		callbackHandler = null;
		payBackgroundClass = null;
		phoneInfoClass = null;
	}
	
	public String getSignOrderString(SkyPaySignerInfo skyPaySignerInfo)
	{
		// A null argument throws NullPointerException here.
		return skyPaySignerInfo.getOrderString();
	}
	
	public String getSignature(String key, Object... params)
	{
		// Params follow the same name, value, name, value layout that getOrderString passes to
		// MerchantSigner.
		return MerchantSigner.signParams(key, params);
	}

	/**
	 * 上传取消支付信息
	 * @param activity 调用的Activity
	 * @param sn
	 */
	public void cancelPay(Activity activity,String sn)
	{
		// The instance lock keeps plugin loading and the shared payBackgroundClass field from
		// being raced by startUp or another cancel.
		synchronized (this) {
			// load skypay plugin
			try {
				// A check result of 1 or a PluginCheckException ends the call before anything is
				// loaded, and the caller gets no error.
				if (ApkSignatureChecker.checkLocalApkVersion(activity
						.getApplicationContext()) == 1) {
					return;
				}
			} catch (PluginCheckException e) {
				return;
			}

			// Loads the plugin APK from its local install path; the class lookup below depends on
			// this having run.
			PluginLoader.loadPayPlugin(activity.getApplicationContext(),
					PluginInstaller.getLocalApkPath(activity
							.getApplicationContext()), false);

			/*反射接口开始*/
			try {
				// Any exception is ignored, leaving the field as it was after an earlier call.
				payBackgroundClass = PluginLoader
						.loadPayClass(".common.util.DoInBackground");
			} catch (Exception e) {
			}

			if (payBackgroundClass != null) {
					try {
						// The Class object is passed as the receiver, which Method.invoke ignores
						// for a static method. Any reflection or plugin exception is swallowed, so
						// the caller cannot tell whether the upload ran.
						payBackgroundClass.getMethod(
								"upLoadCanclePayInfo",
								new Class[] { Context.class,String.class })
								.invoke(payBackgroundClass,
										activity.getApplicationContext(),sn);
				} catch (Exception e) {
				}
			}
			/*反射接口结束*/
		}
	}

	/**
	 * 调用支付插件的startUp
	 * @param activity 调用的Activity
	 * @param appImsi
	 */
	public void startUp(Activity activity,String appImsi)
	{
		// Same guard, load and lookup sequence as cancelPay, under the same lock.
		synchronized (this) {
			// load skypay plugin
			try {
				if (ApkSignatureChecker.checkLocalApkVersion(activity
						.getApplicationContext()) == 1) {
					return;
				}
			} catch (PluginCheckException e) {
				return;
			}

			PluginLoader.loadPayPlugin(activity.getApplicationContext(),
					PluginInstaller.getLocalApkPath(activity
							.getApplicationContext()), false);

			/*反射接口开始*/
			try {
				payBackgroundClass = PluginLoader
						.loadPayClass(".common.util.DoInBackground");
			} catch (Exception e) {
			}

			if (payBackgroundClass != null) {
				try {
					// Passes the Activity itself, not its application context, together with
					// appImsi.
					payBackgroundClass.getMethod("startUp",
							new Class[] { Activity.class,String.class })
							.invoke(payBackgroundClass, activity,appImsi);
				} catch (Exception e) {
				}
			}
			/*反射接口结束*/
		}
	}
	
	/**
	 * Returns 0 once the plugin's init call has run. It returns -1 for a failed version check, a
	 * failed class load or instantiation, or an exception thrown by the call.
	 */
	public synchronized int prefetchPriceInit(Activity context,String orderInfo)
	{
		synchronized (this)
		{
			//load skypay plugin
			try 
			{
				if (ApkSignatureChecker.checkLocalApkVersion(context.getApplicationContext()) == 1) 
				{
					return -1;
				}
			} 
			catch (PluginCheckException e) 
			{
				return -1;
			}
			
			PluginLoader.loadPayPlugin(context.getApplicationContext(),PluginInstaller.getLocalApkPath(context.getApplicationContext()), false);
			
			/*反射接口开始*/
			try 
			{
				prefetchPriceClass = PluginLoader.loadPayClass(".services.SkyPayPrefetchPrice");
				// newInstance needs an accessible no-argument constructor on the plugin class;
				// without one the catch returns -1.
				prefetchPriceObject = prefetchPriceClass.newInstance();
			} catch (Exception e) 
			{
				return -1;
			}
			
			if (prefetchPriceClass != null) 
			{
				try 
				{
					// Invoked on the created object rather than on the class, unlike the
					// background calls.
					prefetchPriceClass.getMethod("SkyPayPrefetchPriceInit",
							new Class[] { Activity.class,String.class }).invoke(prefetchPriceObject, context,orderInfo);
					
				} 
				catch (Exception e) 
				{
					return -1;
				}
			}
			/*反射接口结束*/
		}
		
		return 0;
	}
	
	/**
	 * Returns null when the version check fails, the class cannot be loaded or the plugin call
	 * throws. Otherwise it returns the plugin getter's string, which may itself be null.
	 */
	public synchronized String prefetchPriceGet(Activity context) 
	{
		synchronized (this) 
		{
			String result = null;
			// load skypay plugin
			try 
			{
				if (ApkSignatureChecker.checkLocalApkVersion(context.getApplicationContext()) == 1) 
				{
					return null;
				}
			} catch (PluginCheckException e) 
			{
				return null;
			}

			PluginLoader.loadPayPlugin(context.getApplicationContext(),PluginInstaller.getLocalApkPath(context.getApplicationContext()), false);

			/*反射接口开始*/
			try 
			{
				// A new plugin object is created here on every call, replacing the one made by
				// prefetchPriceInit.
				prefetchPriceClass = PluginLoader.loadPayClass(".services.SkyPayPrefetchPrice");
				prefetchPriceObject = prefetchPriceClass.newInstance();
			} catch (Exception e) 
			{
			}

			if (prefetchPriceClass != null) 
			{
				try 
				{
					// A non-String return value throws ClassCastException, which the catch
					// swallows, leaving result null.
					result = (String)prefetchPriceClass.getMethod("SkyPayPrefetchPriceGet").invoke(prefetchPriceObject);

				} catch (Exception e) 
				{
				}
			}
			/*反射接口结束*/

			return result;
		}
	}
	
	public Activity getActivity_cp()
	{
		return activity;
	}
	
	//获取第三方支付版本号
	public String getThirdPayVersion(Context context)
	{
		// Fallback returned whenever the plugin cannot be checked, loaded or read. This method
		// takes no lock and passes the given context straight to the version check.
		String thirdPayVersion = "3001";
		try 
		{
			// load skypay plugin 
			if (ApkSignatureChecker.checkLocalApkVersion(context) == 1) 
			{
				return thirdPayVersion;
			}
		} catch (PluginCheckException e) 
		{
			return thirdPayVersion;
		}

		PluginLoader.loadPayPlugin(context.getApplicationContext(),	PluginInstaller.getLocalApkPath(context.getApplicationContext()), false);
		
		try 
		{
			phoneInfoClass = PluginLoader.loadPayClass(".common.model.PhoneInfo");
		} catch (Exception e) 
		{
		}
		if (phoneInfoClass != null)
		{
			try
			{
				// Looks for a static field with exactly this name and reads it with a null
				// receiver, as static fields allow. A null field value makes toString throw, which
				// is caught, so the fallback is returned instead.
				Field[] fields = phoneInfoClass.getDeclaredFields();
				for(int i = 0; i < fields.length; i += 1)
				{
					 if(("ANDROID_PAY_3rd_VERSION").equals(fields[i].getName()) && 
						Modifier.isStatic(fields[i].getModifiers()))
					 {
						 return fields[i].get(null).toString();
					 }
				}
	
			} catch (Exception e)
			{
				
			}
		}
		
		return thirdPayVersion;
	}

	/**
	 * 根据传进来的参数启动支付界面
	 * @param activity
	 * @param orderInfo
	 * @return
	 */
	public synchronized int startActivityAndPay(Activity activity, String orderInfo)
	{
		// Stored before the null check, so a call with null still overwrites the remembered
		// Activity.
		this.activity = activity;
		if (activity == null)
		{
			return PAY_RETURN_FAILED;
		}
		
		// PayApplication.initialized must already be set, or the user sees a toast asking for
		// PayApplication to be configured.
		if(!PayApplication.initialized)
		{
			Toast.makeText(activity, "尚未加载so，请配置PayApplication!", Toast.LENGTH_LONG).show();
			return PAY_RETURN_FAILED;
		}
		
		// A null package name afterwards means no plugin APK was bundled in assets, which the
		// toast below reports.
		PluginLoader.resolvePayPackage(activity.getApplicationContext());
		
		if(PluginLoader.getPayPackageName() == null)
		{
			Toast.makeText(activity, "未打包支付插件，请将插件apk放到assets目录下!", Toast.LENGTH_LONG).show();
			return PAY_RETURN_FAILED;
		}
		
		// The order of checks decides the code. A missing setup or plugin gives PAY_RETURN_FAILED
		// and a missing handler gives PAY_RETURN_UNINIT_ERROR. A null order gives
		// PAY_RETURN_FAILED, and a payment already running gives PAY_RETURN_PAYING_ERROR.
		if (callbackHandler == null) 
		{
			return PAY_RETURN_UNINIT_ERROR;
		}
		
		if (activity == null || orderInfo == null) 
		{
			return PAY_RETURN_FAILED;
		}

		// Status stays PAY_STATUS_IS_PAYING until setmPayStatus or uninit resets it, so every call
		// in between is rejected here. The method lock makes this check-and-set atomic against
		// other synchronized calls.
		if (getmPayStatus() != PAY_STATUS_IDLE) 
		{
			return PAY_RETURN_PAYING_ERROR;
		}

		setmPayStatus(PAY_STATUS_IS_PAYING);

		setmOrderInfo(orderInfo);
		
		//获取窗口控件截图
		screenShot = captureWindow(activity);
		
		// The screenshot is taken before the new activity appears, so it shows the caller's
		// screen. The intent carries no extras; order, handler and screenshot stay on this
		// instance for the getters.
		Intent intent = new Intent(activity, SkyPayActivity.class);
		activity.startActivity(intent);

		return PAY_RETURN_SUCCESS;
	}
	
	/**
	 * 整个窗口截图
	 * @param activity
	 * @return
	 */
	private static Bitmap captureWindow(Activity activity)
	{
		// Stays null if anything below throws, for example when the decor view has no drawing
		// cache yet and getDrawingCache returns null.
		Bitmap snapView = null;
		
		try 
		{
			//获取self窗口控件
			View view = activity.getWindow().getDecorView();
			
			// Enabling and building the cache makes getDrawingCache return the current rendering
			// of the whole decor view.
			view.setDrawingCacheEnabled(true);
			view.buildDrawingCache();
			Bitmap cache = view.getDrawingCache();
			
			int w = cache.getWidth();
			int h = cache.getHeight();
			
			// Builds the result at full cache size before destroyDrawingCache is called.
			snapView = Bitmap.createBitmap(cache, 0, 0, w, h);
			view.destroyDrawingCache();
		} 
		catch (Exception e1) 
		{
		}
		
		return snapView;
	}

	public Bitmap getScreenShot()
	{
		return screenShot;
	}
	
	public int getmPayStatus() {
		return payStatus;
	}

	/**
	 * No validation: any int is stored. The flow has to set PAY_STATUS_IDLE again before
	 * startActivityAndPay will accept another order.
	 */
	public void setmPayStatus(int payStatus) {
		this.payStatus = payStatus;
	}

	public String getmOrderInfo() {
		return orderInfo;
	}

	public void setmOrderInfo(String OrderInfo) {
		this.orderInfo = OrderInfo;
	}
	
	public Handler getmCallbackHandler() {
		return callbackHandler;
	}
	
	public void setmCallbackHandler(Handler callbackHandler) {
		this.callbackHandler = callbackHandler;
	}

	private static Logger logger = Logger.create("[SkyPayServer]");
}
