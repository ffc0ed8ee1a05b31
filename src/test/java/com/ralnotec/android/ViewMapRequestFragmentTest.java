/*
 * Tests the map on ViewRequestActivity's info zone: the drawn route with its pins and accuracy
 * circle, and a user's pan surviving a redraw after a new fix. It also covers the locator centring
 * between taxi and client, a fix that arrives before the map starts, and the reminder to tap
 * arrived. Each test builds the request screen with StandIn.requestScreen and opens the map with
 * map_info_btn. drawnMap then waits for the single route polyline before any check is made.
 */
package com.ralnotec.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.os.Looper;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.ralnotec.android.fragment.ViewMapRequestFragment;
import com.ralnotec.android.proxy.DataModelProxy;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.DispatchStandIn;

@RunWith(RobolectricTestRunner.class)
public class ViewMapRequestFragmentTest {

    /** The map of the request screen's map view, once it shows the route. */
    private static GoogleMap drawnMap(ViewRequestActivity view) throws InterruptedException {
        // The map fragment sits in the info_zone container and holds the SupportMapFragment as its
        // child.
        ViewMapRequestFragment fragment = (ViewMapRequestFragment) view.getSupportFragmentManager().findFragmentById(R.id.info_zone);
        GoogleMap map = ((SupportMapFragment) fragment.getChildFragmentManager().findFragmentById(R.id.request_view_map)).getMap();
        StandIn.await(() -> map.getPolylines().size() == 1);
        return map;
    }

    @Test
    public void theMapDrawsTheRouteWithPinsAndAccuracyKeepsAPanAndTheLocatorZoomsToBoth() throws Exception {
        DispatchStandIn server = StandIn.start();
        ViewRequestActivity view = StandIn.requestScreen(server);
        view.findViewById(R.id.map_info_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        GoogleMap map = drawnMap(view);
        // The route starts at the taxi, whose fix is at latitude 31.95.
        LatLng taxi = map.getPolylines().get(0).getPoints().get(0);
        assertEquals(31.95, taxi.latitude, 1e-5);
        assertEquals(2, map.getMarkers().size());
        // Two pins and one circle for the fix's accuracy.
        assertEquals(1, map.getCircles().size());

        // Moves the camera far off, the way a user's pan would; the redraw that follows must keep
        // this position.
        map.animateCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(new LatLng(0, 0), 3), null);
        List<Object> routes = new ArrayList<Object>();
        SmartTaxiApplication app = (SmartTaxiApplication) view.getApplication();
        app.registerResponseListener((code, request, data) -> {
            if ("listPoints".equals(request)) {
                routes.add(data);
            }
        });
        // A new getLocation notice makes the screen request the route again, and its listPoints
        // answer is awaited before the camera is checked.
        app.notifyResponseListeners(0, "getLocation", DataModelProxy.instance().getCurrentLocation());
        StandIn.await(() -> !routes.isEmpty());
        assertEquals(0, map.getCameraPosition().target.latitude, 1e-6);
        view.findViewById(R.id.myLocator).performClick();
        // The locator centres halfway between the taxi at 31.95, 35.91 and 31.96, 35.90: (31.95 +
        // 31.96) / 2 = 31.955 and (35.91 + 35.90) / 2 = 35.905.
        assertEquals(31.955, map.getCameraPosition().target.latitude, 1e-3);
        assertEquals(35.905, map.getCameraPosition().target.longitude, 1e-3);
    }

    @Test
    public void aFixThatComesBeforeTheMapHasStartedIsDrawnOnceItStarts() throws Exception {
        List<Throwable> crashes = new CopyOnWriteArrayList<Throwable>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Collects exceptions left uncaught on any thread, so that a crash in a background
        // callback fails the test.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            DispatchStandIn server = StandIn.start();
            ViewRequestActivity view = StandIn.requestScreen(server);
            view.findViewById(R.id.map_info_btn).performClick();
            ((SmartTaxiApplication) view.getApplication()).notifyResponseListeners(0, "getLocation", DataModelProxy.instance().getCurrentLocation());
            shadowOf(Looper.getMainLooper()).idle();
            GoogleMap map = drawnMap(view);
            // Gives late callbacks time to throw before the crash list is checked.
            Thread.sleep(500);
            assertEquals(Collections.emptyList(), crashes);
        } finally {
            // Restores the previous handler so that later tests do not inherit the collector.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void aTaxiAtTheClientThatHasNotTappedArrivedIsRemindedAfterTenMinutes() throws Exception {
        DispatchStandIn server = StandIn.start();
        ViewRequestActivity view = StandIn.requestScreen(server);
        Location atClient = new Location(DataModelProxy.instance().getCurrentLocation());
        atClient.setLatitude(31.96);
        atClient.setLongitude(35.90);
        // The fix is moved to 31.96, 35.90, which puts the taxi at the client.
        DataModelProxy.instance().setCurrentLocation(atClient);
        view.findViewById(R.id.map_info_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        GoogleMap map = drawnMap(view);
        // Advances the main looper's clock by ten minutes, which runs the delayed reminder without
        // any real wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        assertEquals(view.getString(R.string.warning_remember_arrived), StandIn.dialogText());
    }
}
