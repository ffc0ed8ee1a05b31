/*
 * Covers the car-code entry screen against the test server. A known code leads to CarInfoActivity
 * showing the car's model and company. An empty code shows the review-entry dialog. An unknown
 * code on a tablet shows the not-exist message. A 500 reply without a message falls back to the
 * generic server_error string. The asynchronous tests wait for the go button to be enabled again,
 * which marks the end of the request, before reading the dialog.
 */
package com.ralnotec.android;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CarCodeActivityTest {

    @Before
    public void setUp() throws Exception {
        StandIn.start();
    }

    @Test
    public void aKnownCodeOpensTheCarInfoScreenWithTheCarsFields() throws Exception {
        CarInfoActivity carInfo = StandIn.carInfoScreen("TX100");
        assertEquals("TX100", ((TextView) carInfo.findViewById(R.id.car_info_car_code)).getText().toString());
        assertEquals("Corolla", ((TextView) carInfo.findViewById(R.id.car_info_car_model)).getText().toString());
        assertEquals("City Cabs", ((TextView) carInfo.findViewById(R.id.car_info_taxi_company)).getText().toString());
    }

    @Test
    public void anEmptyCodeAsksToReviewTheEntry() throws Exception {
        CarCodeActivity carCode = StandIn.carCodeScreen();
        // No code was entered, so the dialog is read right after the click without waiting for a
        // request.
        carCode.findViewById(R.id.car_code_btn_go).performClick();
        assertEquals(carCode.getString(R.string.review_your_entry_text), StandIn.dialogText());
    }

    @Test
    public void anUnknownCodeShowsTheServersErrorOnTablets() throws Exception {
        StandIn.tablet();
        CarCodeActivity carCode = StandIn.carCodeScreen();
        ((EditText) carCode.findViewById(R.id.driver_car_code)).setText("NOPE");
        carCode.findViewById(R.id.car_code_btn_go).performClick();
        StandIn.await(() -> carCode.findViewById(R.id.car_code_btn_go).isEnabled());
        assertEquals(carCode.getString(R.string.server_device_car_not_exist), StandIn.dialogText());
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
    }

    @Test
    public void anErrorWithoutAMessageShowsTheServerError() throws Exception {
        CarCodeActivity carCode = StandIn.carCodeScreen();
        // The server started with status 500 is stopped in finally, so it does not outlive this
        // test even when an assertion fails.
        HttpServer failing = StandIn.bareErrors(500);
        try {
            ((EditText) carCode.findViewById(R.id.driver_car_code)).setText("TX100");
            carCode.findViewById(R.id.car_code_btn_go).performClick();
            StandIn.await(() -> carCode.findViewById(R.id.car_code_btn_go).isEnabled());
            assertEquals(carCode.getString(R.string.server_error), StandIn.dialogText());
        } finally {
            failing.stop(0);
        }
    }
}
