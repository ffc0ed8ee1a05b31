/*
 * A Robolectric test that runs the application's onCreate a second time, after StandIn has written
 * the config file and Arabic has been stored. It checks for the config-loaded toast, the Arabic
 * app name and an alarm that repeats daily.
 */
package com.ralnotec.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import com.ralnotec.android.proxy.PreferencesProxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SmartTaxiApplicationTest {

    @Test
    public void startLoadsTheConfigFileAppliesTheStoredLanguageAndSchedulesTheFixedAutoLogin() throws Exception {
        StandIn.start();
        SmartTaxiApplication app = (SmartTaxiApplication) RuntimeEnvironment.getApplication();
        new PreferencesProxy(app).setValue("language", SmartTaxiApplication.AR);
        // Robolectric already ran onCreate before the test; this call is the one that sees the
        // stored language.
        app.onCreate();
        assertEquals("External config file was loaded!", ShadowToast.getTextOfLatestToast());
        assertEquals("سمارت تاكسي", app.getString(R.string.app_name));
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertEquals(AlarmManager.INTERVAL_DAY, shadowOf(alarms).peekNextScheduledAlarm().getIntervalMs());
    }
}
