/*
 * Tests HomeActivity after login: the driver fields and counters, the logged-in notification, busy
 * and available changes and their server errors, the call-back button for a cancelled ride,
 * internet and location warnings, the auto-logout message, and the jump to an active request. Most
 * tests start from StandIn.loggedIn, which returns the home screen. Timed behaviour is triggered
 * by advancing Robolectric's main looper clock rather than by waiting in real time. Server
 * refusals are forced by editing DispatchStandIn's taxi and ride objects directly.
 */
package com.ralnotec.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.ralnotec.android.data.NewRequest;
import com.ralnotec.android.proxy.DataModelProxy;
import com.ralnotec.android.proxy.PreferencesProxy;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.DispatchStandIn;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    private DispatchStandIn server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = StandIn.start();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Throws ClassCastException if the id belongs to a view that is not a TextView.
     */
    private static String text(HomeActivity home, int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheDriverTheCountsTheTimeSinceLoginAndTheLoggedInNotification() throws Exception {
        HomeActivity home = StandIn.loggedIn();
        assertEquals("Ahmad Saleh", text(home, R.id.home_driver_name));
        assertEquals("962790000001", text(home, R.id.home_driver_phone));
        assertEquals("0 requests", text(home, R.id.home_driver_number_of_requests));
        assertEquals("0 calls", text(home, R.id.home_driver_call_clients));
        // No looper time has been advanced since login, so the elapsed login time reads "0
        // minutes". The date field only has to be non-empty, since its exact value depends on the
        // current day.
        assertEquals("0 minutes", text(home, R.id.home_driver_loging_time));
        assertFalse(text(home, R.id.home_driver_date).isEmpty());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The first posted notification is taken to be the logged-in one.
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Logged In", shadowOf(notification).getContentText().toString());
    }

    @Test
    public void busyGoesToTheServerAndTurnsBackToAvailableAfterAnHour() throws Exception {
        HomeActivity home = StandIn.loggedIn();
        home.findViewById(R.id.home_driver_busy).performClick();
        StandIn.await(() -> home.getString(R.string.driver_busy_smart).equals(text(home, R.id.home_driver_current_status)));
        assertEquals("busy", server.taxi(StandIn.DEVICE_ID).status);
        // An hour of looper time fires the delayed switch back to available. The switch is awaited
        // both on screen and in the taxi's status on the server.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1));
        StandIn.await(() -> home.getString(R.string.driver_available_smart).equals(text(home, R.id.home_driver_current_status)));
        assertEquals("available", server.taxi(StandIn.DEVICE_ID).status);
    }

    @Test
    public void aStatusRefusedByTheServerShowsItsError() throws Exception {
        HomeActivity home = StandIn.loggedIn();
        // Marking the taxi as logged out on the server makes the available request fail. The busy
        // button being enabled afterwards shows the buttons are usable again after the error.
        server.taxi(StandIn.DEVICE_ID).loggedIn = false;
        home.findViewById(R.id.home_driver_available).performClick();
        StandIn.await(() -> home.getString(R.string.server_taxi_not_logged_in).equals(StandIn.dialogText()));
        assertTrue(home.findViewById(R.id.home_driver_busy).isEnabled());

        // A ride that the server still gives the taxi and the app no longer knows: the cancel
        // fails, the one retry too, and its error is shown.
        DispatchStandIn.Taxi taxi = server.taxi(StandIn.DEVICE_ID);
        taxi.loggedIn = true;
        StandIn.passenger("/passenger/request", StandIn.RIDE_NEAR_THE_TAXI);
        server.rides().get(0).taxi = taxi;
        server.rides().get(0).status = "accepted";
        home.findViewById(R.id.home_driver_busy).performClick();
        StandIn.await(() -> home.getString(R.string.server_request_has_invalid_status).equals(StandIn.dialogText()));
        assertTrue(home.findViewById(R.id.home_driver_busy).isEnabled());
    }

    @Test
    public void thePassengerOfACancelledRideCanBeCalledForFiveMinutes() throws Exception {
        StandIn.loggedIn();
        PreferencesProxy preferences = new PreferencesProxy(app);
        // These three preferences, with the end time set to now, put the call button inside its
        // five-minute window. The screen is rebuilt below so that it reads them during setup.
        preferences.setRecentPassengerPhone("962791111111");
        preferences.setRecentRequestState(2);
        preferences.setRecentRequestEndTime(System.currentTimeMillis());
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        View call = home.findViewById(R.id.btn_call_passenger);
        assertEquals(View.VISIBLE, call.getVisibility());
        call.performClick();
        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, dial.getAction());
        // The stored number is dialled with a "+" prepended.
        assertEquals("tel:+962791111111", dial.getData().toString());
        // Five minutes of looper time after the stored end time hide the button.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        assertEquals(View.GONE, call.getVisibility());
    }

    @Test
    public void internetAndLocationProblemsAreShownAndGpsOffOpensLocationSettings() throws Exception {
        HomeActivity home = StandIn.loggedIn();
        // Each message is a StateListeningService.ON_MESSAGE broadcast, and idling the main looper
        // delivers it before the label is read. The later location error replaces the internet
        // message in the same view.
        home.sendBroadcast(new Intent(StateListeningService.ON_MESSAGE).putExtra("INTERNET_CONNECT", false));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(home.getString(R.string.internet_problem), text(home, R.id.home_no_location));
        home.sendBroadcast(new Intent(StateListeningService.ON_MESSAGE).putExtra("location error", true));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(home.getString(R.string.location_is_not_determined), text(home, R.id.home_no_location));

        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // With GPS turned off, a freshly built HomeActivity shows the location dialog during
        // setup, and its OK opens the system location settings.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        Robolectric.buildActivity(HomeActivity.class).setup();
        assertEquals(app.getString(R.string.location_is_not_determined), StandIn.dialogText());
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void theAutoLogoutDialogShowsOnceAfterAPauseAndLogsOut() throws Exception {
        StandIn.logIn(StandIn.loginScreen(), "9001234567", "L-1001");
        // The screen is paused and resumed before the message arrives. The count check below makes
        // sure that cycle does not lead to a second copy of the dialog.
        HomeActivity home = StandIn.nextController(HomeActivity.class).pause().resume().get();
        home.sendBroadcast(new Intent(StateListeningService.ON_MESSAGE).putExtra("type", "autoLogout"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(home.getString(R.string.error_auto_logout), StandIn.dialogText());
        assertEquals(1, StandIn.dialogsShown(home, home.getString(R.string.error_auto_logout)));
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
        StandIn.await(() -> !server.taxi(StandIn.DEVICE_ID).loggedIn);
        assertTrue(home.isFinishing());
        // "driverLogin" reads back as false once the logout has reached the server.
        assertFalse((Boolean) new PreferencesProxy(app).getValue("driverLogin", 0));
    }

    @Test
    public void anActiveRequestOpensTheRequestScreen() throws Exception {
        StandIn.loggedIn();
        NewRequest request = new NewRequest();
        request.setRequestId("42");
        request.setPassengerUdid("passenger-42");
        // A current request set in DataModelProxy before the screen is built makes HomeActivity
        // start ViewRequestActivity and finish itself during setup.
        DataModelProxy.instance().setCurrentNewRequest(request, app);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertEquals(ViewRequestActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(home.isFinishing());
    }
}
