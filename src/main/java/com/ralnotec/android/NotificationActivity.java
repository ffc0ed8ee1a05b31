/*
 * Opens a window that wakes the screen, shows over the lock screen and dismisses the keyguard,
 * then logs whether it is the task root and finishes itself in onStart, so it never stays visible.
 */
package com.ralnotec.android;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;

public class NotificationActivity extends Activity {
private static final String TAG = NotificationActivity.class.getSimpleName();
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(
			WindowManager
				.LayoutParams
				.FLAG_SHOW_WHEN_LOCKED);
		getWindow()
			.addFlags(
				WindowManager
					.LayoutParams
					.FLAG_DISMISS_KEYGUARD);
		getWindow()
			.addFlags(
				WindowManager
					.LayoutParams
					.FLAG_TURN_SCREEN_ON);
	}
	
	protected void onStart() {
		super.onStart();
		Log.i(TAG, "isNotification ROOT : " + this.isTaskRoot());
		this.finish();
	}
}
