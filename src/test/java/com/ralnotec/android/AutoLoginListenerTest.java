/*
 * Exercises AutoLoginListener's receiver and the alarms it schedules. With a driver number, a
 * licence number and a car code stored in preferences, a boot broadcast starts
 * SplashScreenActivity in a new task. With nothing stored, the delayed auto-login action starts
 * nothing. The third test counts the alarms Robolectric records before and after
 * scheduleAutoLoginAfter. It then shows that receiving the fixed action removes the alarm just
 * scheduled.
 */
package com.ralnotec.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.ralnotec.android.proxy.DataModelProxy;
import com.ralnotec.android.proxy.PreferencesProxy;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AutoLoginListenerTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void aBootWithStoredCredentialsAndCarStartsTheSplash() {
        PreferencesProxy preferences = new PreferencesProxy(app);
        preferences.setValue(DataModelProxy.PREFERENCE_DRIVER_NUMBER_ID, "9001234567");
        preferences.setValue(DataModelProxy.PREFERENCE_DRIVER_LICENSE_NUMBER, "L-1001");
        preferences.setValue(DataModelProxy.PREFERENCE_CAR_CODE, "TX100");
        // The receiver runs with the application context, which has no activity task, so the
        // started intent must carry FLAG_ACTIVITY_NEW_TASK, as checked below.
        new AutoLoginListener().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent splash = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashScreenActivity.class.getName(), splash.getComponent().getClassName());
        assertTrue((splash.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void withoutStoredCredentialsNothingStarts() {
        new AutoLoginListener().onReceive(app, new Intent(AutoLoginListener.ACTION_AUTOLOGIN_DELAYED));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void theFixedAlarmCancelsTheDelayedOne() {
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Alarms already present are counted first, so the checks are relative to this baseline.
        // For example, 0 before becomes 1 after scheduling and goes back to 0 after the fixed
        // action.
        int fixed = shadowOf(alarms).getScheduledAlarms().size();
        AutoLoginListener.scheduleAutoLoginAfter(app, 1, 0);
        assertEquals(fixed + 1, shadowOf(alarms).getScheduledAlarms().size());
        new AutoLoginListener().onReceive(app, new Intent(AutoLoginListener.ACTION_AUTOLOGIN_FIXED));
        assertEquals(fixed, shadowOf(alarms).getScheduledAlarms().size());
    }
}
