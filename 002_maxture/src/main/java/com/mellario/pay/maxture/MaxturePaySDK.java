/*
 * Routes pay requests to plugin classes listed in the asset zmfiles/maxturepay.cfg, one
 * "operators#className" per line. initEntryMap loads that list once into entryMap by reflection,
 * and every public method calls it first, so callers need no setup order. startPay tries three
 * steps in turn. It uses the fixed payclass from MaxturePayEnv, then a carrier match from the
 * SIM's IMSI when payInfo starts with 0000#, then the first plugin whose checkPayInfo accepts the
 * string. The chosen plugin then runs on the UI thread.
 */
package com.mellario.pay.maxture;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.mellario.pay.maxture.interfaces.MaxturePayExit;
import com.mellario.pay.maxture.interfaces.MaxturePayInterface;
import com.mellario.pay.maxture.interfaces.MaxturePaySDKInterface;
import com.mellario.pay.maxture.tools.PayXmlInfo;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

public final class MaxturePaySDK implements MaxturePaySDKInterface {
	private final static String tag = "[MaxturePaySDK]";
	public final static String Action_CallBack = "Maxture_CallBack_";
	public final static String Maxture_PAYCFGFILE = "zmfiles/maxturepay.cfg";
	
	private static MaxturePaySDK mPaySDK = null;
	
	private boolean inited_EntryMap = false;
	/**
	 * Keyed by plugin class name; a class listed twice keeps only the instance and operators of
	 * its last valid line.
	 */
	private HashMap<String, MaxturePayInterface> entryMap = new HashMap<String, MaxturePayInterface>();
	
	public static synchronized MaxturePaySDK getInstance(Context ctx) {
		if (mPaySDK == null) {
			// Kept before initEnv, which comes back here for a "lanucher=" line.
			mPaySDK = new MaxturePaySDK(ctx);
			MaxturePayEnv.getInstance(ctx).initEnv();
		}
		return mPaySDK;
	}
	
	private MaxturePaySDK(Context ctx) {
	}
	
//	保存了支持的支付插件
	private synchronized void initEntryMap(Context ctx) {
		if (inited_EntryMap) {
			return;
		}
		
		Log.i(tag, "initEntryMap start -> " + ctx);
		
		InputStream is = null;
		try {
			is = ctx.getAssets().open(Maxture_PAYCFGFILE);
			if (is.available() > 0) {
				//文件存在
				byte[] buf = new byte[is.available()];
				is.read(buf);
				
				String cfgs = new String(buf);
				String[] cfgArr = cfgs.split("\n");
				for (String tmp : cfgArr) {
					tmp = tmp.trim();
					
					Log.i(tag, "initEntryMap str -> " + tmp);
					
					if (tmp.startsWith("/**")) {
						continue;//注释行
					}
					
					String[] infos = tmp.split("#");
					if (infos.length > 1) {
						// An instance is built for each line before its operators field is
						// checked, e.g. "2#com.x.Pay" stores operators 2 under key com.x.Pay.
						MaxturePayInterface tmpInterface = getInterface(infos[1]);
						if (tmpInterface != null) {
							// A line with a non-numeric operators field is skipped.
							try {
								tmpInterface.operators = Integer.parseInt(infos[0]);
							} catch (NumberFormatException e) {
								Log.w(tag, "initEntryMap skip -> " + tmp);
								continue;
							}
							entryMap.put(infos[1], tmpInterface);
							
							Log.i(tag, "initEntryMap add -> " + infos[1]);
						}
					}
				}
			}
		} catch (Exception e) {
			Log.w(tag, "initEntryMap err ", e);
		} finally {
			if (is != null) {
				try { is.close();} catch (IOException e) {}
			}
		}
		
		Log.i(tag, "initEntryMap finish, size : " + entryMap.size());
		
		// Set even after a failed read, so a missing asset leaves entryMap empty for good rather
		// than retrying.
		inited_EntryMap = true;
	}
	
	@Override
	public void initMaxturePay(Context ctx, String payCls) {
		Log.i(tag, "startPay , initMaxturePay -> " + payCls);
		initEntryMap(ctx);
		
		PayXmlInfo.parseAppInfo(ctx);
		
		// A null or unlisted payCls finds nothing, and then no plugin is initialised.
		MaxturePayInterface payInterface = entryMap.get(payCls);
		
		if (payInterface != null) {
			payInterface.initPay(ctx);
		}
	}
	
	@Override
	public String getMaxtureAbility(Context ctx) {
		Log.i(tag, "startPay , getMaxtureAbility -> " + ctx);
		initEntryMap(ctx);
		
//		各插件的能力串逐位取或合并
		StringBuilder totalAbility = new StringBuilder();
		for (String className : entryMap.keySet()) {
			MaxturePayInterface tmp = entryMap.get(className);
			if (tmp != null) {
				String tmpAbility = tmp.getAbility(ctx);
				if (tmpAbility != null) {
					char[] chs = tmpAbility.toCharArray();
					
					for (int i = 0; i < chs.length; i++) {
						if (i >= totalAbility.length()) {
							totalAbility.append(chs[i]);
						} else {
							// Each character is taken as a digit and merged by bitwise OR at its
							// position, and a longer string extends the result, e.g. "0110" and
							// "101" give "1110".
							int oldAbility = totalAbility.charAt(i) - '0';
							int thisAbility = chs[i] - '0';
							char compare = (char) ((oldAbility | thisAbility) + '0');
							totalAbility.setCharAt(i, compare);
						}
					}
				}
			}
		}
		Log.i(tag, "getMaxtureAbility : " + totalAbility.toString());
		return totalAbility.toString();
	}

	@Override
	public boolean startPay(final Activity act, final String payInfo, final Handler handler) {
		Log.i(tag, "startPay , payInfo -> " + payInfo);
		if (act == null || TextUtils.isEmpty(payInfo) || handler == null) {
			Log.w(tag, "startPay , param = null");
			return false;
		}
		
		initEntryMap(act);
		
		//0 解析应用配置
		PayXmlInfo.parseAppInfo(act);
		
		//1 获得入口类名
		String fixPayCls = MaxturePayEnv.getInstance(act).getPayCls();
		// The fixed class wins whenever it is set and listed; an unlisted one falls through to the
		// next steps.
		if (!TextUtils.isEmpty(fixPayCls)) {
			Log.i(tag, "startPay by LanucherCls : " + fixPayCls);
			
			MaxturePayInterface tmpInterface = entryMap.get(fixPayCls);
			Log.i(tag, "startPay by payEntry : " + tmpInterface);
			if (tmpInterface != null) {
				final MaxturePayInterface payEntry = tmpInterface;
				
				act.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Log.i(tag, "startPay, payEntry.startPay");
						payEntry.startPay(act, payInfo, handler);
					}
				});
				return true;
			}
		}
		
		//2 获得用户的SIM卡
		if (payInfo.startsWith("0000#")) {
			TelephonyManager tm = (TelephonyManager) act.getSystemService(Context.TELEPHONY_SERVICE);
			String imsi = tm.getSubscriberId();
			
			// Only a 15-digit IMSI is used. The two digits after the three-digit country code
			// select the operator, e.g. "03" in the fourth and fifth places maps to 3.
			if (imsi != null && imsi.length() == 15 && TextUtils.isDigitsOnly(imsi)) {
				String operator = imsi.substring(3, 5);
				
				int nowOperators = -1;
				
				if ("01".equals(operator) || "06".equals(operator)) {
					nowOperators = 2;
				} else if ("03".equals(operator) || "05".equals(operator)) {
					nowOperators = 3;
				} else {
					// Any other two digits, including 00, map to operator 1.
					nowOperators = 1;
				}
				
				// HashMap iteration order is unspecified, so when several plugins share the
				// operator code, which one runs is not fixed.
				for (String className : entryMap.keySet()) {
					MaxturePayInterface tmpInterface = entryMap.get(className);
					
					if (tmpInterface != null) {
						if (tmpInterface.operators == nowOperators) {
							final MaxturePayInterface payEntry = tmpInterface;
							
							Log.i(tag, "startPay , operators OK -> " + act);
							
							act.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									payEntry.startPay(act, payInfo, handler);
								}
							});
							// Returns true once the task is posted, before the plugin has run.
							return true;
						}
					}
				}
			}
		}
		
		//3 玩家的存根串
		for (String className : entryMap.keySet()) {
			MaxturePayInterface tmpInterface = entryMap.get(className);
			
			if (tmpInterface != null) {
				if (tmpInterface.checkPayInfo(payInfo)) {
					final MaxturePayInterface payEntry = tmpInterface;
					
					Log.i(tag, "startPay , checkPayInfo OK -> " + act);
					
					act.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							payEntry.startPay(act, payInfo, handler);
						}
					});
					return true;
				}
			}
		}
		
		// false means no plugin took the request, so nothing was started.
		return false;
	}

	@Override
	public void exitApp(Activity act, String payCls, MaxturePayExit gameExit) {
		Log.i(tag, "exitApp -> " + payCls);
		
		initEntryMap(act);
		
		MaxturePayInterface payEntry = entryMap.get(payCls);
		
		// Without a matching plugin, the game's own exit callback runs directly, if one is given.
		if (payEntry != null) {
			payEntry.exitApp(act, gameExit);
		} else if (gameExit != null) {
			gameExit.gameExit();
		}
	}
	
//	===================	private =====================
	private MaxturePayInterface getInterface(String className) {
		Log.i(tag, "getInterface1 -> " + className);
		
		try {
			Class<?> localClass = Class.forName(className);
			// newInstance needs an accessible no-argument constructor; any failure, including a
			// class not implementing the interface, returns null, so the line is skipped.
			return (MaxturePayInterface) localClass.newInstance();
		} catch (Exception e) {
			Log.w(tag, "getInterface err : "+e);
			return null;
		}
	}
}
