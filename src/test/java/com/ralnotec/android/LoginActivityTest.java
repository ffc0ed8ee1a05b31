/*
 * Robolectric tests of the login screen against the DispatchStandIn that StandIn.start() brings up
 * anew before each test. Each test reaches the screen through StandIn's chain of real screens,
 * pairing car TX100 first, and then checks what one kind of entry leads to. The cases are a good
 * ID and licence, credentials saved from an earlier login, an empty field, a driver the server
 * does not know, and a car the server no longer has. Results are read from the server's taxi
 * record, the app's stored preferences, its broadcasts and the text of the last dialog.
 */
package com.ralnotec.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.ralnotec.android.data.Driver;
import com.ralnotec.android.proxy.DataModelProxy;
import com.ralnotec.android.proxy.PreferencesProxy;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.DispatchStandIn;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private DispatchStandIn server;

    @Before
    public void setUp() throws Exception {
        server = StandIn.start();
    }

    @Test
    public void idAndLicenceLogTheDriverInSaveTheCredentialsAndConnectTheSocket() throws Exception {
        StandIn.loggedIn();
        Driver driver = DataModelProxy.instance().getCurrentDriver(RuntimeEnvironment.getApplication());
        assertEquals("9001234567", driver.getNumberId());
        assertEquals("L-1001", driver.getLicenseNumber());
        assertEquals("962790000001", driver.getPhone());
        assertTrue((Boolean) new PreferencesProxy(RuntimeEnvironment.getApplication()).getValue("driverLogin", 0));
        assertTrue(server.taxi(StandIn.DEVICE_ID).loggedIn);
        // Robolectric keeps every broadcast sent so far, so any one carrying connect_ws true
        // passes, whatever its position in the list.
        boolean connectAsked = false;
        for (Intent broadcast : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            connectAsked |= broadcast.getBooleanExtra("connect_ws", false);
        }
        assertTrue(connectAsked);
    }

    @Test
    public void storedCredentialsLogInByThemselvesOnResume() throws Exception {
        StandIn.loggedIn();
        // Only the server's flag is cleared and the app keeps its stored credentials, so the true
        // asserted below can only come from a new login by the freshly built LoginActivity.
        server.taxi(StandIn.DEVICE_ID).loggedIn = false;
        Robolectric.buildActivity(LoginActivity.class).setup();
        StandIn.next(HomeActivity.class);
        assertTrue(server.taxi(StandIn.DEVICE_ID).loggedIn);
    }

    @Test
    public void anEmptyFieldAsksToReviewTheEntry() throws Exception {
        LoginActivity login = StandIn.loginScreen();
        StandIn.logIn(login, "9001234567", "");
        assertEquals(login.getString(R.string.review_your_entry_text), StandIn.dialogText());
    }

    @Test
    public void anUnknownDriverShowsTheServersError() throws Exception {
        LoginActivity login = StandIn.loginScreen();
        StandIn.logIn(login, "9001234567", "WRONG");
        StandIn.await(() -> login.getString(R.string.server_driver_not_exist).equals(StandIn.dialogText()));
    }

    @Test
    public void aDeviceWhoseCarIsGoneShowsTheDeletedCarDialog() throws Exception {
        LoginActivity login = StandIn.loginScreen();
        // This runs after pairing has already passed, so only the login call meets a taxi record
        // with no car code.
        server.taxi(StandIn.DEVICE_ID).carCode = null;
        StandIn.logIn(login, "9001234567", "L-1001");
        StandIn.await(() -> login.getString(R.string.delete_car).equals(StandIn.dialogText()));
    }
}
