/*
 * Wakes the device and shows over the lock screen, then on start hands off to Tools.bringAppFront
 * and finishes at once, so it never stays in the task.
 */
package com.ralnotec.android;

import android.app.Activity;
import android.os.Bundle;
import android.view.WindowManager;

import com.ralnotec.common.Tools;

public class FromNotificationActivity extends Activity
{	
	private static final String TAG = FromNotificationActivity.class.getSimpleName();
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// Added in onCreate, before the window is first shown, so the keyguard and screen flags
		// apply when the activity appears.
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

		
	}	
	
	@Override
	protected void onStart()
	{
		super.onStart();
		
		Tools.bringAppFront(FromNotificationActivity.this, null);		
		finish();
	}

}
