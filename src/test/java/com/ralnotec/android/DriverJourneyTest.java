package com.ralnotec.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.DispatchStandIn;

@RunWith(RobolectricTestRunner.class)
public class DriverJourneyTest {
    private DispatchStandIn server;

    @Before
    public void setUp() throws Exception {
        server = StandIn.start();
    }

    @Test
    public void aDriverIsLedFromCarCodeToADeliveredRide() throws Exception {
        HomeActivity home = StandIn.loggedIn();
        assertTrue(((TextView) home.findViewById(R.id.home_driver_name)).getText().toString().contains("Ahmad"));

        Robolectric.buildService(StateListeningService.class).create().startCommand(0, 1);
        DispatchStandIn.Taxi taxi = server.taxi(StandIn.DEVICE_ID);
        StandIn.await(() -> taxi.loggedIn);
        Thread.sleep(500);
        home.sendBroadcast(new android.content.Intent("com.eztoplan.android.chat.MESSAGE_LOCATION_UPDATE").putExtra("TaxiTypeStatus", "available"));
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(31.95);
        fix.setLongitude(35.91);
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(lm).simulateLocation(fix);
        StandIn.await(() -> taxi.latitude != null);

        String id = post("/passenger/request", "{\"latitude\":31.96,\"longitude\":35.90,\"name\":\"Sara\",\"phone\":\"962791111111\"}");
        NewRequestActivity newRequest = StandIn.next(NewRequestActivity.class);
        newRequest.findViewById(R.id.request_view_accept).performClick();
        ViewRequestActivity view = StandIn.next(ViewRequestActivity.class);
        DispatchStandIn.Ride ride = server.rides().get(0);
        assertEquals("accepted", ride.status);
        StandIn.clickAfterGuard(view, R.id.request_view_arrived);
        StandIn.await(() -> ride.status.equals("arrived"));
        StandIn.clickAfterGuard(view, R.id.request_view_on_board);
        StandIn.await(() -> ride.status.equals("on-board"));
        StandIn.clickAfterGuard(view, R.id.request_view_delivered);
        StandIn.await(() -> ride.status.equals("delivered"));
        HomeActivity after = StandIn.next(HomeActivity.class);
    }

    private String post(String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.httpPort() + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }
}
