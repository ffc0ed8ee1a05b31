/*
 * Robolectric tests of the splash screen against the DispatchStandIn. The cases are a first start
 * that identifies the device and opens the car code screen, a later start that goes on to login
 * and home, a logout made offline and sent later, an identify error, and no network. Each test
 * starts from StandIn.start(), so the first-start path runs unless the test first logs in through
 * StandIn.
 */
package com.ralnotec.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;

import com.ralnotec.android.logic.LogicFacade;
import com.ralnotec.android.proxy.DataModelProxy;
import com.ralnotec.android.proxy.PreferencesProxy;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.DispatchStandIn;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {
    private DispatchStandIn server;

    @Before
    public void setUp() throws Exception {
        server = StandIn.start();
    }

    @Test
    public void aFirstStartIdentifiesTheCarStoresTheTokenAndOpensTheCarCodeScreen() throws Exception {
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        StandIn.next(CarCodeActivity.class);
        // The driver token must be stored and non-empty once the device has been identified.
        assertFalse(((String) new PreferencesProxy(RuntimeEnvironment.getApplication()).getValue("driverToken", 4)).isEmpty());
        List<String> services = new ArrayList<String>();
        // getNextStartedService takes one intent off Robolectric's queue per call, so the loop
        // drains every service started, in order.
        for (Intent service; (service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            services.add(service.getComponent().getClassName());
        }
        assertTrue(services.contains(StateListeningService.class.getName()));
    }

    @Test
    public void aLaterStartWithALoggedInDriverChecksTheVersionAndOpensTheLoginScreen() throws Exception {
        StandIn.loggedIn();
        DataModelProxy.instance().setSendCorrectCarIdentify(true);
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        // The login screen then logs in by itself from the stored credentials, and that opens
        // home.
        StandIn.next(LoginActivity.class);
        StandIn.next(HomeActivity.class);
    }

    @Test
    public void aLogoutMadeOfflineIsSentAfterTheSplashHasGone() throws Exception {
        StandIn.loggedIn();
        // The replay that the first start's splash left pending runs now, with nothing cached.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // The active network is saved, cleared so the logout is made offline, and then put back
        // before the splash starts.
        shadowOf(cm).setActiveNetworkInfo(null);
        LogicFacade.instance(RuntimeEnvironment.getApplication()).logoutDriver(RuntimeEnvironment.getApplication(), null);
        shadowOf(cm).setActiveNetworkInfo(network);
        ActivityController<SplashScreenActivity> splash = Robolectric.buildActivity(SplashScreenActivity.class).setup();
        StandIn.await(() -> splash.get().isFinishing());
        // Destroying the finished splash and then moving the clock 3 seconds must leave the
        // pending logout to be sent, which the server's flag shows.
        splash.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        StandIn.await(() -> !server.taxi(StandIn.DEVICE_ID).loggedIn);
    }

    @Test
    public void anIdentifyErrorShowsTheErrorDialog() throws Exception {
        // With no ANDROID_ID the identify call fails, and the splash shows the server_error
        // dialog.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, null);
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        StandIn.await(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals(splash.getString(R.string.server_error), StandIn.dialogText());
    }

    @Test
    public void withoutNetworkTheInternetDialogShowsAndItsOkClosesTheApp() {
        // StandIn.tablet sets the phone type to none, so the device has no telephony before the
        // splash reads it.
        StandIn.tablet();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        SplashScreenActivity activity = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // No await is needed: with no network, the dialog is already shown when setup returns.
        assertEquals(activity.getString(R.string.internet_problem), StandIn.dialogText());
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
        assertTrue(activity.isFinishing());
    }
}
