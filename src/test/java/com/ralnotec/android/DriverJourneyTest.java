package com.ralnotec.android;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.DispatchStandIn;

/** A whole ride on a tablet, whose screens use their own layouts, with the stand-in following. */
@RunWith(RobolectricTestRunner.class)
public class DriverJourneyTest {

    @Test
    public void aTabletDriverTakesARideFromRequestToDelivery() throws Exception {
        DispatchStandIn server = StandIn.start();
        StandIn.tablet();
        ViewRequestActivity view = StandIn.requestScreen(server);
        DispatchStandIn.Ride ride = server.rides().get(0);
        assertEquals("accepted", ride.status);
        StandIn.clickAfterGuard(view, R.id.request_view_arrived);
        StandIn.await(() -> ride.status.equals("arrived"));
        StandIn.clickAfterGuard(view, R.id.request_view_on_board);
        StandIn.await(() -> ride.status.equals("on-board"));
        StandIn.clickAfterGuard(view, R.id.request_view_delivered);
        StandIn.await(() -> ride.status.equals("delivered"));
        HomeActivity home = StandIn.next(HomeActivity.class);
        assertEquals("1", ((TextView) home.findViewById(R.id.home_driver_number_of_requests)).getText().toString());
    }
}
