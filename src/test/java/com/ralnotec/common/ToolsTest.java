package com.ralnotec.common;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.res.Configuration;

import com.ralnotec.android.R;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ToolsTest {

    @Test
    public void serverConstantsBecomeTheirStringsInEachLanguageAndOtherTextStays() {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(app.getString(R.string.server_device_car_not_active), Tools.convertServerConstantsToString("DEVICE.CAR_NOT_ACTIVE", app));
        assertEquals("This car is not active.", Tools.convertServerConstantsToString("DEVICE.CAR_NOT_ACTIVE", app));
        assertEquals("The device is not authorised.", Tools.convertServerConstantsToString("WSSE_AUTHENTICATION.FAILED", app));
        assertEquals("There is no internet connection.", Tools.convertServerConstantsToString("There is no internet connection.", app));
        assertEquals("SOMETHING.NEW", Tools.convertServerConstantsToString("SOMETHING.NEW", app));

        Configuration arabic = new Configuration(app.getResources().getConfiguration());
        arabic.setLocale(new Locale("ar"));
        assertEquals("الطلب لم يعد في هذه الحالة.",
                Tools.convertServerConstantsToString("REQUEST.HAS_INVALID_STATUS", app.createConfigurationContext(arabic)));
    }

    @Test
    public void parseIntFallsBackOnMissingOrBadText() {
        assertEquals(20, Tools.parseInt(" 20 ", 5));
        assertEquals(5, Tools.parseInt("", 5));
        assertEquals(5, Tools.parseInt(null, 5));
        assertEquals(5, Tools.parseInt("ten", 5));
    }
}
