/*
 * Reads a process-wide configuration from the asset pay_fixed.cfg: a payclass= line names the pay
 * entry key, and a lanucher= line names the activity to start, with the string resource
 * g_class_name as fallback. The body of initEnv runs once per instance. A non-empty lanucher value
 * also makes it initialise MaxturePaySDK with the pay class read so far.
 */
package com.mellario.pay.maxture;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;

import com.mellario.pay.maxture.interfaces.MaxturePayEnvInterface;

import java.io.IOException;
import java.io.InputStream;

public class MaxturePayEnv implements MaxturePayEnvInterface {
	private final static String tag = "[MaxturePayActivity]";
	private final static String Env_FLAGFILE = "pay_fixed.cfg";
	
	private static MaxturePayEnv mPayEnv = null;
	private Context mContext = null;
	
	private String fixPayCls = null;
	private String lanucherActivity = null;
	
	private boolean inited = false;
	
	public static synchronized MaxturePayEnv getInstance(Context ctx) {
		if (mPayEnv == null) {
			mPayEnv = new MaxturePayEnv(ctx);
		}
		return mPayEnv;
	}
	
	@Override
	public String getPayCls() {
		return fixPayCls;
	}
	
	@Override
	public String getLanucherActivity() {
		return lanucherActivity;
	}
	
	private MaxturePayEnv(Context ctx) {
		mContext = ctx;
	}
	
	@Override
	public synchronized void initEnv() {
		if (inited) {
			return;
		}
		// Set first, so the MaxturePaySDK that a "lanucher=" line starts does not read the file again.
		inited = true;
		
		InputStream is = null;
		try {
			is = mContext.getAssets().open(Env_FLAGFILE);
			if (is.available() > 0) {
				//文件存在
				byte[] buf = new byte[is.available()];
				is.read(buf);
				
				String cfgs = new String(buf);
				String[] cfgArr = cfgs.split("\n");
				for (String tmp : cfgArr) {
					tmp = tmp.trim();
					
					// Every occurrence of the prefix is removed, so "lanucher=com.x.Main" yields
					// "com.x.Main".
					if (tmp.startsWith("lanucher=")) {
						lanucherActivity = tmp.replace("lanucher=", "");
						Log.i(tag, "initEnv lanucherActivity -> " + lanucherActivity);
						
						if (!TextUtils.isEmpty(lanucherActivity)) {
							// fixPayCls holds only a payclass= line seen earlier in the file, so
							// line order decides what the SDK initialises with; a later payclass
							// line is stored but not passed here.
							MaxturePaySDK.getInstance(mContext).initMaxturePay(mContext, fixPayCls);
						}
					} else if (tmp.startsWith("payclass=")) {
						fixPayCls = tmp.replace("payclass=", "");
						Log.i(tag, "initEnv fixPayCls -> " + fixPayCls);
					}
				}
					
			}
		} catch (Exception e) {
		} finally {
			if (is != null) {
				try { is.close();} catch (IOException e) {}
			}
		}
		
		// The fallback also runs when the asset is missing, empty or fails to read, since the
		// catch above swallows the error.
		if (lanucherActivity == null) {
			//未配置时从字符串资源 g_class_name 读取
			Resources resources = mContext.getResources();
			int gClassNameId = resources.getIdentifier("g_class_name", "string", mContext.getPackageName());
			// getIdentifier returns 0 when g_class_name is absent. getString then throws out of
			// initEnv, and inited stays set.
			lanucherActivity = resources.getString(gClassNameId);
		}
		
		Log.i(tag, "lanucherActivity -> " + lanucherActivity);
	}
}
