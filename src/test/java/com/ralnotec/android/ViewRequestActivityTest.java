/*
 * Walks ViewRequestActivity through a ride against the DispatchStandIn. It covers the address
 * line, the arrived, on-board and delivered steps, a driver's cancel with a reason, the
 * passenger's cancel and wait messages, a step the server refuses, and what changes near the
 * passenger. Tests act through StandIn helpers and then poll the server's ride record or the
 * latest dialog text, because replies come back off the test thread.
 */
package com.ralnotec.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.widget.TextView;

import com.ralnotec.android.proxy.DataModelProxy;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import standin.DispatchStandIn;

@RunWith(RobolectricTestRunner.class)
public class ViewRequestActivityTest {
    private DispatchStandIn server;

    @Before
    public void setUp() throws Exception {
        server = StandIn.start();
    }

    @Test
    @Config(shadows = StandIn.OneAddressGeocoder.class)
    public void anAddressWithoutACommaShowsUnderTheAddressLabel() throws Exception {
        StandIn.OneAddressGeocoder.lines = new String[] {"Abdali Boulevard"};
        NewRequestActivity request = StandIn.newRequestScreen(server);
        // The address is filled in later, so accept is pressed only once the address has text.
        StandIn.await(() -> ((TextView) request.findViewById(R.id.address)).length() > 0);
        request.findViewById(R.id.request_view_accept).performClick();
        ViewRequestActivity view = StandIn.next(ViewRequestActivity.class);
        // An address with no comma is shown whole after the "Address: " label.
        assertEquals("Address: Abdali Boulevard", ((TextView) view.findViewById(R.id.address)).getText().toString());
    }

    @Test
    public void arrivedOnBoardAndDeliveredGoToTheServerAndCountTheRequest() throws Exception {
        ViewRequestActivity view = StandIn.requestScreen(server);
        DispatchStandIn.Ride ride = server.rides().get(0);
        // Each step waits for the server to record its status before the next is tapped, keeping
        // the order arrived, on-board, delivered.
        StandIn.clickAfterGuard(view, R.id.request_view_arrived);
        StandIn.await(() -> ride.status.equals("arrived"));
        StandIn.clickAfterGuard(view, R.id.request_view_on_board);
        StandIn.await(() -> ride.status.equals("on-board"));
        StandIn.clickAfterGuard(view, R.id.request_view_delivered);
        StandIn.next(HomeActivity.class);
        assertEquals("delivered", ride.status);
        // The delivered ride is counted on the current driver, who ends with one request.
        assertEquals(1, (int) DataModelProxy.instance().getCurrentDriver(view).getNumberOfRequest());
    }

    @Test
    public void cancelWithAReasonGoesToTheServerAndHome() throws Exception {
        ViewRequestActivity view = StandIn.requestScreen(server);
        StandIn.clickAfterGuard(view, R.id.request_view_cancel);
        // The road-blocked reason reaches the server as request_cancel_by_driver_road_blocked.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnCancelRoadBlocked).performClick();
        StandIn.next(HomeActivity.class);
        DispatchStandIn.Ride ride = server.rides().get(0);
        StandIn.await(() -> ride.status.equals("cancelled"));
        assertEquals("request_cancel_by_driver_road_blocked", ride.cancelReason);
    }

    @Test
    public void aPassengerCancelShowsItsDialogOnceAfterAPauseAndOkGoesHome() throws Exception {
        StandIn.newRequestScreen(server).findViewById(R.id.request_view_accept).performClick();
        // Pausing and resuming before the cancel arrives checks that the resume does not bring the
        // dialog up a second time.
        ViewRequestActivity view = StandIn.nextController(ViewRequestActivity.class).pause().resume().get();
        StandIn.passenger("/passenger/cancel", "{\"id\":\"" + server.rides().get(0).id + "\"}");
        StandIn.await(() -> view.getString(R.string.cancel_request_text).equals(StandIn.dialogText()));
        // Idling after the first dialog gives any second copy the chance to appear before the
        // count.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, StandIn.dialogsShown(view, view.getString(R.string.cancel_request_text)));
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
        StandIn.next(HomeActivity.class);
    }

    @Test
    public void waitingTwelveMinutesForThePassengerCancelsTheRequest() throws Exception {
        ViewRequestActivity view = StandIn.requestScreen(server);
        DispatchStandIn.Ride ride = server.rides().get(0);
        StandIn.passenger("/passenger/wait", "{\"id\":\"" + ride.id + "\"}");
        StandIn.await(() -> view.getString(R.string.please_wait_for_the_client).equals(StandIn.dialogText()));
        // Advances the main looper by twelve minutes, so the wait timeout runs without any real
        // wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(12));
        StandIn.await(() -> ride.status.equals("cancelled"));
        assertEquals("request_cancel_by_driver_client_did_not_show", ride.cancelReason);
        assertEquals(view.getString(R.string.request_canceled_because_client_is_not_responding), StandIn.dialogText());
    }

    @Test
    public void aStepTheServerRefusesShowsTheCancelledDialog() throws Exception {
        ViewRequestActivity view = StandIn.requestScreen(server);
        // Marking the ride cancelled on the server makes it refuse the arrived step.
        server.rides().get(0).status = "cancelled";
        StandIn.clickAfterGuard(view, R.id.request_view_arrived);
        StandIn.await(() -> view.getString(R.string.cancel_request_text).equals(StandIn.dialogText()));
        // After the refusal, arrived stays enabled.
        assertTrue(view.findViewById(R.id.request_view_arrived).isEnabled());
    }

    @Test
    public void nearThePassengerTheLocationIsSentMoreOftenAndThePassengerCanBeCalled() throws Exception {
        ViewRequestActivity view = StandIn.requestScreen(server);
        Location near = new Location(DataModelProxy.instance().getCurrentLocation());
        // 31.96 - 0.0225 = 31.9375; at about 111 km per degree of latitude, that puts the taxi
        // roughly 2.5 km south of 31.96.
        near.setLatitude(31.96 - 0.0225);
        near.setLongitude(35.90);
        DataModelProxy.instance().setCurrentLocation(near);
        ((SmartTaxiApplication) RuntimeEnvironment.getApplication()).notifyResponseListeners(0, "getLocation", near);
        // Being near shows up as a broadcast with TaxiTypeBookedTime 1, which
        // StateListeningServiceTest pairs with status accept to get the 7000 interval.
        StandIn.await(() -> {
            for (Intent broadcast : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
                if (broadcast.getIntExtra("TaxiTypeBookedTime", 0) == 1) {
                    return true;
                }
            }
            return false;
        });
        view.findViewById(R.id.call).performClick();
        // The call dials the stored phone number with a leading plus.
        assertEquals("tel:+962791111111", shadowOf(view).getNextStartedActivity().getData().toString());
    }
}
