/*
 * Acts as a pass-through entry screen. When opened with the MAIN action, it gets the configured
 * launcher class from MaxturePayEnv and starts it inside this package. Either way it then closes
 * itself with no transition animation.
 */
package com.mellario.pay.maxture;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class MaxturePayActivity extends Activity {
	private final static String tag = "[MaxturePayActivity]";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Log.i(tag, "onCreate");
		
		Intent intent = getIntent();
		// Other actions skip the launch but still reach finish below, so this activity never stays
		// on screen.
		if (intent != null && "android.intent.action.MAIN".equals(intent.getAction())) {
			startNextActivity();
		}
		
		Log.i(tag, "finish");
		finish();
		overridePendingTransition(0, 0);
	}

	private void startNextActivity() {
		Log.i(tag, "startNextActivity");
		MaxturePayEnv payEnv = MaxturePayEnv.getInstance(this);
		payEnv.initEnv();
		
		String lanucherCls = payEnv.getLanucherActivity();
		Log.i(tag, "startNextActivity -> " + lanucherCls);
		if (lanucherCls != null) {
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			
			// The class is resolved inside this app's own package.
			intent.setClassName(this.getPackageName(), lanucherCls);
			
			startActivity(intent);
		}
	}
}
