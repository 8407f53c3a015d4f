/*
 * Shows the welcome layout for two seconds, then opens GuideActivity when the stored start status
 * is nonzero or LoginActivity when it is zero, and finishes itself. The activity registers with
 * the shared ExitApplication on create and unregisters on destroy. A back press asks
 * ExitApplication to close the app.
 */
package com.sysato.kspf04aplus.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;

import com.sysato.kspf04aplus.comman.Constants;
import com.sysato.kspf04aplus.comman.ExitApplication;
import com.sysato.kspf04aplus.util.SharePreferenceUtil;

public class WelcomActivity extends Activity {
	
	private static final String TAG = "WelcomActivity";

	private SharePreferenceUtil spUtil = null;
	private ExitApplication exitApp = null;

	private Handler wHandler = null;
	private final int START_DELAY = 2000;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcom);

		init();
		exitApp = ExitApplication.getInstance();
		exitApp.addActivity(this);
	}

	@Override
	protected void onDestroy() {
		exitApp.removeActivity(this);
		// A back press during the delay closes the app, so the next screen must not open.
		wHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}


	private void init() {
		spUtil = new SharePreferenceUtil(this, Constants.SP_NAME);

		// 延时启动提示界面
		wHandler = new Handler();
		wHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				Intent intent = new Intent();
				// The start status is read when the delay ends, not when the activity is created.
				if (spUtil.getStartStatus() != 0) {
					intent.setClass(WelcomActivity.this, GuideActivity.class);
				} else {
					intent.setClass(WelcomActivity.this, LoginActivity.class);
				}
				startActivity(intent);
				finish();
			}
		}, START_DELAY);
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// After exitApp(), the key event still goes on to the default handling.
			exitApp.exitApp();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	
	
}
