/*
 * Drives StateListeningService under Robolectric and checks where its effects land. The tests feed
 * it broadcasts, a simulated GPS fix and a connectivity change, then inspect the DispatchStandIn
 * from StandIn.start(), DataModelProxy, the application's broadcasts, started activities and the
 * window manager. Most tests call StandIn.loggedIn() before startService() so that the service
 * begins with a logged-in driver. Broadcasts run on the main looper, so each send is followed by
 * idling it. Effects on the server arrive off the test thread and are polled with StandIn.await.
 */
package com.ralnotec.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import com.ralnotec.android.data.NewRequest;
import com.ralnotec.android.proxy.DataModelProxy;
import com.ralnotec.android.proxy.PreferencesProxy;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import standin.DispatchStandIn;

@RunWith(RobolectricTestRunner.class)
public class StateListeningServiceTest {
    /**
     * Tests read this server's taxi and ride records to see what the service sent, or change them
     * to make its requests fail.
     */
    private DispatchStandIn server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = StandIn.start();
        app = RuntimeEnvironment.getApplication();
    }

    private StateListeningService startService() {
        // create() and then startCommand(0, 1) run the service's creation and one start with no
        // flags and start id 1. Returning the instance lets tests read fields such as
        // gplsLocationRequest.
        return Robolectric.buildService(StateListeningService.class).create().startCommand(0, 1).get();
    }

    private static List<View> views(WindowManager windows) {
        // The shadow lists every view added to the window manager, which is how chat heads are
        // counted and reached.
        return ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews();
    }

    private boolean broadcastWith(String key) {
        // Scans every broadcast sent since the test began, so a match from an earlier step also
        // counts; the extra's value is not checked.
        for (Intent broadcast : shadowOf(app).getBroadcastIntents()) {
            if (broadcast.hasExtra(key)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void theSocketConnectsWithTheTokenAndEachFixGoesToTheServerAndTheScreens() throws Exception {
        StandIn.loggedIn();
        startService();
        DispatchStandIn.Taxi taxi = server.taxi(StandIn.DEVICE_ID);
        // The socket shows up on the server's taxi record only once the service has connected,
        // which happens off the test thread.
        StandIn.await(() -> taxi.socket != null);
        List<Object> told = new ArrayList<Object>();
        ((SmartTaxiApplication) app).registerResponseListener((code, request, data) -> told.add(request));
        // Setting a status and idling the looper first means the receiver has run before the fix
        // is delivered.
        app.sendBroadcast(new Intent(StateListeningService.ON_MESSAGE_LOCATION_UPDATE).putExtra("TaxiTypeStatus", "available"));
        shadowOf(Looper.getMainLooper()).idle();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(31.95);
        fix.setLongitude(35.91);
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        // The shadow hands the fix to every listener registered with the location manager, as a
        // real update would.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        StandIn.await(() -> taxi.latitude != null);
        assertEquals(31.95, taxi.latitude, 1e-4);
        assertEquals(fix, DataModelProxy.instance().getCurrentLocation());
        // The fix is also announced to the application's response listeners under the request name
        // getLocation.
        assertTrue(told.contains("getLocation"));
    }

    @Test
    public void theUpdateIntervalOfEachTaxiStatusIsTheServers() throws Exception {
        StandIn.loggedIn();
        StateListeningService service = startService();
        app.sendBroadcast(new Intent(StateListeningService.ON_MESSAGE_LOCATION_UPDATE).putExtra("TaxiTypeStatus", "busy"));
        shadowOf(Looper.getMainLooper()).idle();
        // With status busy the interval is 90000; with accept plus a TaxiTypeBookedTime of 1 it
        // drops to 7000.
        assertEquals(90000, service.gplsLocationRequest.getInterval());
        app.sendBroadcast(new Intent(StateListeningService.ON_MESSAGE_LOCATION_UPDATE).putExtra("TaxiTypeStatus", "accept").putExtra("TaxiTypeBookedTime", 1));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(7000, service.gplsLocationRequest.getInterval());
    }

    @Test
    public void aConnectivityChangeIsPassedOnToTheScreens() throws Exception {
        startService();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        shadowOf(Looper.getMainLooper()).idle();
        boolean lost = false;
        for (Intent broadcast : shadowOf(app).getBroadcastIntents()) {
            // A broadcast counts only if INTERNET_CONNECT is present and false; the default of
            // true keeps a non-boolean value from counting.
            lost |= broadcast.hasExtra("INTERNET_CONNECT") && !broadcast.getBooleanExtra("INTERNET_CONNECT", true);
        }
        assertTrue(lost);
    }

    @Test
    public void aReLoginThatFailsLogsTheDriverOutAutomatically() throws Exception {
        StandIn.loggedIn();
        startService();
        // Clearing the car code on the server's taxi record makes the re-login requested by the
        // broadcast fail.
        server.taxi(StandIn.DEVICE_ID).carCode = null;
        app.sendBroadcast(new Intent(StateListeningService.ON_MESSAGE).putExtra("type", "reLogin"));
        StandIn.await(() -> {
            for (Intent broadcast : shadowOf(app).getBroadcastIntents()) {
                if ("autoLogout".equals(broadcast.getStringExtra("type"))) {
                    return true;
                }
            }
            return false;
        });
        // getNextStartedActivity returns the oldest queued start, so HomeActivity must be the
        // first activity started.
        Intent front = shadowOf(app).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), front.getComponent().getClassName());
        assertTrue(front.getBooleanExtra("autoLogout", false));
    }

    @Test
    public void aFailedAuthenticationIdentifiesTheDeviceAgainAndRestartsAtTheSplash() throws Exception {
        StandIn.loggedIn();
        startService();
        PreferencesProxy preferences = new PreferencesProxy(app);
        // The token is read before the broadcast so that it can be compared after the splash
        // screen has started.
        String oldToken = (String) preferences.getValue("driverToken", 4);
        app.sendBroadcast(new Intent(StateListeningService.ACTION_REIDENTIFY));
        StandIn.next(SplashScreenActivity.class);
        assertNotEquals(oldToken, preferences.getValue("driverToken", 4));
    }

    @Test
    public void chatHeadsShowOverTheNavigatorAndArrivedIsPassedOn() throws Exception {
        NewRequest request = new NewRequest();
        request.setRequestId("7");
        request.setPhone("962791111111");
        DataModelProxy.instance().setCurrentNewRequest(request, app);
        startService();
        WindowManager windows = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        int before = views(windows).size();
        app.sendBroadcast(new Intent(StateListeningService.ON_SHOW_CHAT_HEAD).putExtra("show_chat_head_app", true)
                .putExtra("show_chat_head_arrived", true).putExtra("show_chat_head_call", true));
        shadowOf(Looper.getMainLooper()).idle();
        // One view is added per flag (app, arrived and call), three in all; the view at before + 1
        // is the arrived head.
        assertEquals(before + 3, views(windows).size());
        assertTrue(shadowOf(app).getNextStartedActivity().getData().toString().startsWith("google.navigation:q="));
        views(windows).get(before + 1).findViewById(R.id.request_view_arrived).performClick();
        assertTrue(broadcastWith("arrived_msg"));
        // Clicking arrived removes all three heads, so the count is back where it started.
        assertEquals(before, views(windows).size());
    }
}
