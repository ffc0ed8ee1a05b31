/*
 * Tests LocationFacade's fix filtering and its alert when no fix arrives. Whether locationChanged
 * accepts a fix depends on the fix it accepted before, so the order of calls in
 * onlyBetterFixesAreKept matters. The alert tests advance the clock two minutes after
 * prepareToSignalLocationProblem. They then check the "location error" broadcasts, the private
 * static MediaPlayer "mpGPSIssueFirst" read by reflection, and the start of HomeActivity.
 */
package com.ralnotec.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Looper;

import com.ralnotec.android.logic.LocationFacade;
import com.ralnotec.android.proxy.DataModelProxy;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class LocationFacadeTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        app = RuntimeEnvironment.getApplication();
    }

    private static Location fix(double latitude, double longitude, float accuracy, long time, String provider) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        location.setTime(time);
        return location;
    }

    /**
     * Counts the recorded broadcasts that carry "location error" and whose "location is not
     * determined" flag equals the argument, so the two kinds of error can be counted apart. A
     * missing extra counts as false.
     */
    private int locationErrors(boolean notDetermined) {
        int count = 0;
        for (Intent broadcast : shadowOf(app).getBroadcastIntents()) {
            if (broadcast.getBooleanExtra("location error", false)
                    && broadcast.getBooleanExtra("location is not determined", false) == notDetermined) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void onlyBetterFixesAreKept() {
        long now = System.currentTimeMillis();
        String gps = LocationManager.GPS_PROVIDER;
        // Outcomes in order: latitude 0 is refused, and so are accuracies of 2500 and 0. Accuracy
        // 100 is the first fix kept. A fix three minutes older is refused, but one a minute older
        // at 50 is kept. A later GPS fix at 150 is kept. A network fix at 300 and a GPS fix at 400
        // shortly after are refused. A GPS fix at 400 three minutes later is kept.
        assertFalse(LocationFacade.locationChanged(fix(0, 35.9, 10, now, gps), app));
        assertFalse(LocationFacade.locationChanged(fix(31.9, 35.9, 2500, now, gps), app));
        assertFalse(LocationFacade.locationChanged(fix(31.9, 35.9, 0, now, gps), app));
        assertTrue(LocationFacade.locationChanged(fix(31.9, 35.9, 100, now, gps), app));
        assertFalse(LocationFacade.locationChanged(fix(31.9, 35.9, 50, now - 3 * 60 * 1000, gps), app));
        assertTrue(LocationFacade.locationChanged(fix(31.9, 35.9, 50, now - 60 * 1000, gps), app));
        assertTrue(LocationFacade.locationChanged(fix(31.9, 35.9, 150, now + 1000, gps), app));
        assertFalse(LocationFacade.locationChanged(fix(31.9, 35.9, 300, now + 2000, LocationManager.NETWORK_PROVIDER), app));
        assertFalse(LocationFacade.locationChanged(fix(31.9, 35.9, 400, now + 3000, gps), app));
        assertTrue(LocationFacade.locationChanged(fix(31.9, 35.9, 400, now + 3 * 60 * 1000, gps), app));
    }

    @Test
    public void twoMinutesWithoutAFixSoundTheAlertBringTheAppForwardAndBroadcastUntilAFixComes() throws Exception {
        Field alarm = LocationFacade.class.getDeclaredField("mpGPSIssueFirst");
        alarm.setAccessible(true);
        // With GPS disabled, two minutes of looper time without a fix raise one not-determined
        // error broadcast, start the alert sound and bring HomeActivity forward with the error
        // extra.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        LocationFacade.prepareToSignalLocationProblem(app);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertEquals(1, locationErrors(true));
        assertTrue(((MediaPlayer) alarm.get(null)).isPlaying());
        Intent front = shadowOf(app).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), front.getComponent().getClassName());
        assertTrue(front.getBooleanExtra("location error", false));

        // After a good fix, four more minutes still leave one error broadcast, and the model holds
        // a current location.
        LocationFacade.locationChanged(fix(31.9, 35.9, 20, System.currentTimeMillis(), LocationManager.GPS_PROVIDER), app);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
        assertEquals(1, locationErrors(true));
        assertTrue(DataModelProxy.instance().getCurrentLocation() != null);
    }

    @Test
    public void anAlertStoppedWithTheServiceSoundsAgainAtTheNextProblem() throws Exception {
        Field alarm = LocationFacade.class.getDeclaredField("mpGPSIssueFirst");
        alarm.setAccessible(true);
        LocationFacade.prepareToSignalLocationProblem(app);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        MediaPlayer player = (MediaPlayer) alarm.get(null);
        // As on a device, a call the player's state does not allow fails.
        shadowOf(player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        assertTrue(player.isPlaying());
        // After shutdown stops the sound, a second prepare call and two more minutes make the same
        // player object play again.
        LocationFacade.shutdown(app);
        assertFalse(player.isPlaying());
        LocationFacade.prepareToSignalLocationProblem(app);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertTrue(player.isPlaying());
    }
}
