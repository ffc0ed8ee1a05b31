/*
 * Tests offline replay of driver actions. An action made while the active network is null is
 * stored under the "cach" preference, and CacheManager sends it later. The cancel test restores
 * the network, creates StateListeningService and sends a connectivity broadcast. The logout test
 * posts a CacheManager runnable to the main looper directly. In both tests, setUp saves the
 * NetworkInfo that was active at the start, and putting it back is what counts as the connection
 * returning. It must therefore be captured before any test clears it.
 */
package com.ralnotec.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.ralnotec.android.logic.CacheManager;
import com.ralnotec.android.logic.LogicFacade;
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
public class CacheManagerTest {
    private DispatchStandIn server;
    private Application app;
    private ConnectivityManager connectivity;
    private NetworkInfo network;

    @Before
    public void setUp() throws Exception {
        server = StandIn.start();
        app = RuntimeEnvironment.getApplication();
        connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        network = connectivity.getActiveNetworkInfo();
    }

    @Test
    public void aCancelMadeOfflineIsReplayedWhenTheConnectionIsBack() throws Exception {
        ViewRequestActivity view = StandIn.requestScreen(server);
        DispatchStandIn.Ride ride = server.rides().get(0);
        // With no active network the cancel goes to the cache instead of the server, which is why
        // the ride is still "accepted" just below.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        StandIn.clickAfterGuard(view, R.id.request_view_cancel);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnCancelOther).performClick();
        assertEquals("cacheCancel", new PreferencesProxy(app).getValue("cach", 4));
        assertEquals("accepted", ride.status);

        shadowOf(connectivity).setActiveNetworkInfo(network);
        Robolectric.buildService(StateListeningService.class).create();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Idling the main looper for a second lets the connectivity broadcast be handled and the
        // cached cancel be sent. The ride's new status is then polled with StandIn.await rather
        // than asserted at once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        StandIn.await(() -> ride.status.equals("cancelled"));
        assertEquals("request_cancel_by_driver", ride.cancelReason);
        assertEquals("", new PreferencesProxy(app).getValue("cach", 4));
    }

    @Test
    public void aLogoutMadeOfflineWaitsForATokenThenIsReplayed() throws Exception {
        StandIn.loggedIn();
        PreferencesProxy preferences = new PreferencesProxy(app);
        String token = (String) preferences.getValue("driverToken", 4);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        LogicFacade.instance(app).logoutDriver(app, null);
        shadowOf(connectivity).setActiveNetworkInfo(network);
        // With the token blanked, the first CacheManager pass cannot send the logout and leaves
        // "cacheLogout" stored. Once the token is restored, a later pass within the fifteen idled
        // seconds logs the taxi out on the server and empties the cache.
        preferences.setValue("driverToken", "");
        new Handler(Looper.getMainLooper()).post(new CacheManager(app, new Handler(Looper.getMainLooper())));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("cacheLogout", preferences.getValue("cach", 4));
        preferences.setValue("driverToken", token);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        StandIn.await(() -> !server.taxi(StandIn.DEVICE_ID).loggedIn);
        assertTrue(((String) preferences.getValue("cach", 4)).isEmpty());
    }
}
