package com.mellario.stubs;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.mellario.pay.maxture.interfaces.MaxturePayExit;
import com.mellario.pay.maxture.interfaces.MaxturePayInterface;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for a pay channel that MaxturePaySDK routes to (a billing service, not rebuilt here).
 * It accepts a pay point ("5" or "0000#5") for which it finds a pay code in the game's pay-point
 * table, and answers every payment unpaid (what 0) unless a test has called setPaid(true)
 * (what 1). Each call is noted in calls.
 */
public abstract class PayChannel extends MaxturePayInterface {

	public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

	private static boolean paid = false;

	private final String ability;

	protected PayChannel(String ability) {
		this.ability = ability;
	}

	public static void setPaid(boolean paid) {
		PayChannel.paid = paid;
	}

	/** The channel's own code for a pay point, or null when it has none. */
	protected abstract String payCode(String payPoint);

	private static String payPointOf(String payInfo) {
		return payInfo.substring(payInfo.lastIndexOf('#') + 1);
	}

	@Override
	public void initPay(Context con) {
		calls.add(getClass().getSimpleName() + ".initPay");
	}

	@Override
	public String getAbility(Context con) {
		return ability;
	}

	@Override
	public boolean checkPayInfo(String payPoint) {
		return payCode(payPointOf(payPoint)) != null;
	}

	@Override
	public void startPay(Activity con, String payPoint, Handler pHandler) {
		calls.add(getClass().getSimpleName() + ".startPay " + payPoint);
		Message msg = new Message();
		msg.what = paid ? 1 : 0;
		msg.obj = "channel=" + getClass().getSimpleName() + "&payCode=" + payCode(payPointOf(payPoint))
				+ "&pay_status=" + (paid ? "paid" : "unpaid");
		pHandler.sendMessage(msg);
	}

	@Override
	public void exitApp(Activity con, MaxturePayExit paySkyExit) {
		calls.add(getClass().getSimpleName() + ".exitApp");
		paySkyExit.gameExit();
	}
}
