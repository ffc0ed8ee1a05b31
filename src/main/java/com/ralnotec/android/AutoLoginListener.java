/*
 * Opens SplashScreenActivity for automatic login whenever the stored driver id, license number and
 * car code are all non-empty. Three triggers lead there: boot completed, a daily repeating alarm
 * set at a fixed time, and a one-shot alarm set after a delay. The two alarms use separate request
 * codes, so rescheduling one replaces only its own kind. When the fixed alarm fires, it also
 * cancels any pending delayed alarm.
 */
package com.ralnotec.android;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ralnotec.android.data.Driver;
import com.ralnotec.android.proxy.DataModelProxy;

import java.util.Calendar;

/**
 * This BroadcastReceiver catches autologin events and determines if an
 * autologin attempt is needed. Autologin is started if the driver info and
 * car are still in Shared Preferences.
 */
public class AutoLoginListener extends BroadcastReceiver {

    public static final String ACTION_AUTOLOGIN_DELAYED = "com.ralnotec.android.ACTION_AUTOLOGIN_DELAYED";
    public static final String ACTION_AUTOLOGIN_FIXED = "com.ralnotec.android.ACTION_AUTOLOGIN_FIXED";

    private static final String TAG = AutoLoginListener.class.getSimpleName();
    private static final int ID_DELAYED = 100;
    private static final int ID_FIXED = 200;

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
          
            handleAutoLogin(context);
        } else if (AutoLoginListener.ACTION_AUTOLOGIN_FIXED.equals(action)) {
          
            handleAutoLogin(context);
            // Runs after the login attempt so that a pending delayed alarm does not launch the
            // splash screen a second time.
            cancelDelayedAutoLogins(context);
        } else if (AutoLoginListener.ACTION_AUTOLOGIN_DELAYED.equals(action)) {
            handleAutoLogin(context);
        }
    }

    /**
     * The boolean reports whether the splash screen was started; onReceive ignores it.
     */
    private boolean handleAutoLogin(Context context) {

        
        boolean loggedIn = false;

        Driver driver = DataModelProxy.instance().getCurrentDriver(context);
		String id = driver.getNumberId();
		String license = driver.getLicenseNumber();
		String carCode = DataModelProxy.instance().getCarCode(context);

		// Writing "".equals(x) never throws on null. All three values must be non-empty before the
		// activity is launched.
		if (!"".equals(id) && !"".equals(license) && !"".equals(carCode)) {

			Intent intent = new Intent(context, SplashScreenActivity.class);
			// NEW_TASK is required to start an activity from a receiver's context, which is not an
			// activity.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);

			loggedIn = true;
		}

        return loggedIn;
    }

    public static void scheduleAutologinAt(Context context, int hourOfDay, int minute) {

        Calendar cal = Calendar.getInstance();
        // Only the hour and minute are replaced; the day, seconds and milliseconds keep the
        // current values.
        cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
        cal.set(Calendar.MINUTE, minute);
        
	
        // A time that is already past, or exactly now, moves to tomorrow. Example: at 14:30, a
        // request for 09:00 becomes 09:00 the next day.
        if ((cal.getTimeInMillis() - Calendar.getInstance().getTimeInMillis()) <= 0) {

            cal.add(Calendar.DAY_OF_MONTH, 1);
        }

        Intent intent = new Intent(ACTION_AUTOLOGIN_FIXED);
        // CANCEL_CURRENT under ID_FIXED replaces any earlier fixed schedule without touching the
        // delayed alarm.
        PendingIntent pintent = PendingIntent.getBroadcast(context, ID_FIXED,
                intent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarm = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        // Fires again every day at that time and wakes the device.
        alarm.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(),
                AlarmManager.INTERVAL_DAY, pintent);
    }

    public static void scheduleAutoLoginAfter(Context context, int hour, int minute) {
        Calendar cal = Calendar.getInstance();
        // add rolls over into the next field. Example: at 10:50, adding 1 hour and 20 minutes
        // gives 12:10.
        cal.add(Calendar.HOUR_OF_DAY, hour);
        cal.add(Calendar.MINUTE, minute);

        Intent intent = new Intent(ACTION_AUTOLOGIN_DELAYED);
        PendingIntent pintent  = PendingIntent.getBroadcast(context, ID_DELAYED, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarm  = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // A one-shot alarm; a later call replaces it because it uses the same request code with
        // CANCEL_CURRENT.
        alarm.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pintent);
    }

    public static void cancelDelayedAutoLogins(Context context) {
        AlarmManager alarm = (AlarmManager) 
				context.getSystemService(Context.ALARM_SERVICE);

		Intent alert = new Intent(ACTION_AUTOLOGIN_DELAYED);
		// The action and request code must match scheduleAutoLoginAfter. NO_CREATE returns null
		// when no such alarm is pending, so cancel runs only when one exists.
		PendingIntent pIntent = PendingIntent.getBroadcast(context,
			ID_DELAYED, alert, PendingIntent.FLAG_NO_CREATE);

		if(pIntent != null) {
			alarm.cancel(pIntent);
			Log.d(TAG, "Delayed alaram was cancelled");
		}
    }
}
