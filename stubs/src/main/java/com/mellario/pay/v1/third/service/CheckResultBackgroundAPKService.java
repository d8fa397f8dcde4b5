package com.mellario.pay.v1.third.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the pay plugin's background service, to which CheckResultBackgroundService
 * forwards its lifecycle. It only notes each call.
 */
public class CheckResultBackgroundAPKService {

	public static final List<String> calls = new ArrayList<String>();

	public void onCreate(Service service) {
		calls.add("onCreate");
	}

	public void onStart(Service service, Intent intent, int startId) {
		calls.add("onStart " + startId);
	}

	public IBinder onBind(Intent intent) {
		calls.add("onBind");
		return new Binder();
	}

	public void onDestroy() {
		calls.add("onDestroy");
	}
}
