/*
 * Exercises the tablet toolbar of a logged-in HomeActivity. Logout first asks for confirmation.
 * Yes ends the session on the server, clears the stored token, schedules a delayed auto-login,
 * stops StateListeningService and finishes the screen. No leaves everything as it was. The
 * settings and tell-a-friend entries each start their own screen.
 */
package com.ralnotec.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;

import com.ralnotec.android.proxy.PreferencesProxy;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import standin.DispatchStandIn;

/** The toolbar on a tablet, where its entries are buttons and a layout. */
@RunWith(RobolectricTestRunner.class)
public class ToolbarTest {
    private DispatchStandIn server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = StandIn.start();
        app = RuntimeEnvironment.getApplication();
        // Runs after the server has started and before any test builds HomeActivity, so every
        // screen here uses the tablet layout.
        StandIn.tablet();
    }

    @Test
    public void logoutAfterYesLogsOutClearsTheTokenSchedulesTheAutoLoginAndStopsTheService() throws Exception {
        HomeActivity home = StandIn.loggedIn();
        home.findViewById(R.id.toolbar_logout).performClick();
        assertEquals(home.getString(R.string.logout_warning_text), StandIn.dialogText());
        ShadowDialog.getLatestDialog().findViewById(R.id.btnYES).performClick();
        // Logout reaches the server off the test thread, so the taxi record is polled until it
        // shows logged out.
        StandIn.await(() -> !server.taxi(StandIn.DEVICE_ID).loggedIn);
        assertEquals("", new PreferencesProxy(app).getValue("driverToken", 4));
        boolean delayedAutoLogin = false;
        // Every scheduled alarm is scanned, since others may be set as well; a single one whose
        // pending intent carries ACTION_AUTOLOGIN_DELAYED is enough.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            delayedAutoLogin |= AutoLoginListener.ACTION_AUTOLOGIN_DELAYED.equals(shadowOf(alarm.operation).getSavedIntent().getAction());
        }
        assertTrue(delayedAutoLogin);
        assertEquals(StateListeningService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(home.isFinishing());
    }

    @Test
    public void noKeepsTheDriverLoggedIn() throws Exception {
        HomeActivity home = StandIn.loggedIn();
        home.findViewById(R.id.toolbar_logout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnNO).performClick();
        // Checked straight after the click, without waiting for the server.
        assertTrue(server.taxi(StandIn.DEVICE_ID).loggedIn);
        assertTrue(!home.isFinishing());
    }

    @Test
    public void settingsAndTellAFriendOpenTheirScreens() throws Exception {
        HomeActivity home = StandIn.loggedIn();
        home.findViewById(R.id.toolbar_settings).performClick();
        // getNextStartedActivity removes the start it returns, so each assertion sees the screen
        // opened by its own click.
        assertEquals(SettingsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        home.findViewById(R.id.toolbar_tell_friend).performClick();
        assertEquals(InviteFriendActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
