/*
 * Tests the car-info confirmation screen. Confirming binds the car code to the device's taxi on
 * the server, clears the first-start flag, opens LoginActivity and returns RESULT_OK, which makes
 * the car-code screen finish. The other tests cover three cases. The stored car code survives a
 * cleared DataModelProxy singleton. Cancel finishes the screen. An inactive car, "TX200", shows a
 * dialog whose OK finishes the screen and empties the stored driver token.
 */
package com.ralnotec.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.ralnotec.android.proxy.DataModelProxy;
import com.ralnotec.android.proxy.PreferencesProxy;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.DispatchStandIn;

@RunWith(RobolectricTestRunner.class)
public class CarInfoActivityTest {
    private DispatchStandIn server;

    @Before
    public void setUp() throws Exception {
        server = StandIn.start();
    }

    @Test
    public void confirmBindsTheCarEndsTheFirstStartAndOpensTheLoginScreen() throws Exception {
        CarCodeActivity carCode = StandIn.carCodeScreen();
        ((EditText) carCode.findViewById(R.id.driver_car_code)).setText("TX100");
        carCode.findViewById(R.id.car_code_btn_go).performClick();
        CarInfoActivity carInfo = StandIn.next(CarInfoActivity.class);
        carInfo.findViewById(R.id.car_info_confirm).performClick();
        StandIn.next(LoginActivity.class);
        assertEquals("TX100", server.taxi(StandIn.DEVICE_ID).carCode);
        assertFalse(new PreferencesProxy(carInfo).isFirstStart());
        assertEquals(Activity.RESULT_OK, shadowOf(carInfo).getResultCode());
        // Robolectric does not hand the result back on its own, so it is passed to the car-code
        // screen with the same code and intent. That screen finishing shows a confirmed car closes
        // the whole entry flow.
        shadowOf(carCode).receiveResult(new Intent(carCode, CarInfoActivity.class), Activity.RESULT_OK, shadowOf(carInfo).getResultIntent());
        assertTrue(carCode.isFinishing());
    }

    @Test
    public void afterTheAppRestartsConfirmBindsTheStoredCarCode() throws Exception {
        StandIn.carInfoScreen("TX100");
        // Clearing the static "instance" field of DataModelProxy by reflection drops the in-memory
        // model. The new CarInfoActivity must then bind the car code it reads from storage.
        Field kept = DataModelProxy.class.getDeclaredField("instance");
        kept.setAccessible(true);
        kept.set(null, null);
        CarInfoActivity carInfo = Robolectric.buildActivity(CarInfoActivity.class).setup().get();
        carInfo.findViewById(R.id.car_info_confirm).performClick();
        StandIn.next(LoginActivity.class);
        assertEquals("TX100", server.taxi(StandIn.DEVICE_ID).carCode);
    }

    @Test
    public void cancelGoesBack() throws Exception {
        CarInfoActivity carInfo = StandIn.carInfoScreen("TX100");
        carInfo.findViewById(R.id.car_info_cancel).performClick();
        assertTrue(carInfo.isFinishing());
    }

    @Test
    public void anInactiveCarShowsADialogWhoseOkLogsOut() throws Exception {
        CarInfoActivity carInfo = StandIn.carInfoScreen("TX200");
        carInfo.findViewById(R.id.car_info_confirm).performClick();
        // Whether the car is inactive is only known after the server replies, so the test waits
        // for the dialog text instead of reading it at once.
        StandIn.await(() -> carInfo.getString(R.string.server_device_car_not_active).equals(StandIn.dialogText()));
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
        assertTrue(carInfo.isFinishing());
        assertEquals("", new PreferencesProxy(RuntimeEnvironment.getApplication()).getValue("driverToken", 4));
    }
}
