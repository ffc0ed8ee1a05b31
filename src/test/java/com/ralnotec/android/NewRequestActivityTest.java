/*
 * Robolectric tests of the screen that offers the driver a passenger's ride.
 * StandIn.newRequestScreen logs in, connects the socket and posts a ride request to the
 * DispatchStandIn. The tests then check the text shown, accept, reject, the 45-second no-answer
 * timeout, the alert player handed over to the next request, and a passenger's cancel. The
 * geocoder is replaced, so address and area come from the fixed lines set in setUp.
 */
package com.ralnotec.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.ralnotec.android.logic.LogicFacade;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.annotation.Config;

import standin.DispatchStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandIn.OneAddressGeocoder.class)
public class NewRequestActivityTest {
    private DispatchStandIn server;

    @Before
    public void setUp() throws Exception {
        server = StandIn.start();
        StandIn.OneAddressGeocoder.lines = new String[] {"12 Main St", "Shmeisani"};
    }

    private static String text(NewRequestActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void theRequestShowsWhereAndHowFarAndAcceptOpensTheRequestScreen() throws Exception {
        NewRequestActivity request = StandIn.newRequestScreen(server);
        // ETA and area are filled after the screen opens, so the test waits for both before it
        // reads any field.
        StandIn.await(() -> !text(request, R.id.eta).isEmpty() && !text(request, R.id.area).isEmpty());
        assertEquals("Address: 12 Main St", text(request, R.id.address));
        assertEquals("Area: Shmeisani", text(request, R.id.area));
        assertEquals("1.5 km", text(request, R.id.distance));
        assertEquals("3 mins", text(request, R.id.eta));
        assertEquals("962791111111", text(request, R.id.phone_number));
        assertEquals(View.VISIBLE, request.findViewById(R.id.call).getVisibility());
        request.findViewById(R.id.request_view_accept).performClick();
        StandIn.next(ViewRequestActivity.class);
        assertEquals("accepted", server.rides().get(0).status);
    }

    @Test
    public void rejectSendsTheRequestOnAndGoesHome() throws Exception {
        NewRequestActivity request = StandIn.newRequestScreen(server);
        request.findViewById(R.id.request_view_reject).performClick();
        StandIn.next(HomeActivity.class);
        DispatchStandIn.Ride ride = server.rides().get(0);
        // When the driver turns the ride down, the server clears the ride's taxi; await polls
        // until the server has seen the reject.
        StandIn.await(() -> ride.taxi == null);
        assertTrue(request.isFinishing());
        // Moving the clock past the 45-second answer window must start no further screen once the
        // request has been rejected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(45));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void theAlertOfTheNextRequestReleasesThePlayerOfTheLast() throws Exception {
        NewRequestActivity request = StandIn.newRequestScreen(server);
        // mediaPlayer is private, so it is read by reflection from the facade this activity gets,
        // to keep hold of the first request's player.
        Field player = LogicFacade.class.getDeclaredField("mediaPlayer");
        player.setAccessible(true);
        MediaPlayer first = (MediaPlayer) player.get(LogicFacade.instance(request));
        request.findViewById(R.id.request_view_reject).performClick();
        StandIn.next(HomeActivity.class);
        StandIn.passenger("/passenger/request", "{\"latitude\":31.96,\"longitude\":35.90,\"name\":\"Omar\",\"phone\":\"962792222222\"}");
        StandIn.next(NewRequestActivity.class);
        // ShadowMediaPlayer reaches END once release() has been called on the player.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
    }

    @Test
    public void noAnswerFor45SecondsRejects() throws Exception {
        NewRequestActivity request = StandIn.newRequestScreen(server);
        DispatchStandIn.Ride ride = server.rides().get(0);
        // With no click, moving the main looper's clock forward 45 seconds runs the answer
        // timeout, which rejects the ride as a click would.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(45));
        StandIn.await(() -> ride.taxi == null);
        assertTrue(request.isFinishing());
    }

    @Test
    public void aPassengerCancelShowsADialogThatLeadsHome() throws Exception {
        NewRequestActivity request = StandIn.newRequestScreen(server);
        StandIn.passenger("/passenger/cancel", "{\"id\":\"" + server.rides().get(0).id + "\"}");
        StandIn.await(() -> request.getString(R.string.cancel_request_text).equals(StandIn.dialogText()));
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
        StandIn.next(HomeActivity.class);
    }
}
