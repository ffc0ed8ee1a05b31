/*
 * Robolectric tests of the settings screen: a phone number sent to the DispatchStandIn and kept in
 * the local model, a phone the server refuses, switching to Arabic, and the help and back buttons.
 * The phone tests log in first, so a driver exists on both sides; the language test needs no
 * login. Results are read from the server's taxi record, preferences, the default locale, the last
 * dialog and the activities the screen starts, in the order Robolectric queues them.
 */
package com.ralnotec.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;

import com.ralnotec.android.proxy.DataModelProxy;
import com.ralnotec.android.proxy.PreferencesProxy;

import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.DispatchStandIn;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private DispatchStandIn server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // The spinner tells its listener from layout, as on a device, not from setSelection.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        server = StandIn.start();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void anEditedPhoneGoesToTheServerAndIsSaved() throws Exception {
        StandIn.loggedIn();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((EditText) settings.findViewById(R.id.settings_phone)).setText("962795555555");
        settings.findViewById(R.id.settings_update).performClick();
        StandIn.await(() -> settings.getString(R.string.phone_changed).equals(StandIn.dialogText()));
        // The server keeps the driver as JSON; the phone must match both there and in the app's
        // current driver.
        assertEquals("962795555555", server.taxi(StandIn.DEVICE_ID).driver.get("phone").getAsString());
        assertEquals("962795555555", DataModelProxy.instance().getCurrentDriver(app).getPhone());
    }

    @Test
    public void aPhoneTheServerRefusesShowsItsError() throws Exception {
        StandIn.loggedIn();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((EditText) settings.findViewById(R.id.settings_phone)).setText("");
        settings.findViewById(R.id.settings_update).performClick();
        StandIn.await(() -> settings.getString(R.string.server_request_missing_parameters).equals(StandIn.dialogText()));
    }

    @Test
    public void arabicIsStoredAndTheScreenRestartsInArabic() throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // This lets the spinner's first layout run, so its report of the starting item comes
        // before the change below.
        shadowOf(Looper.getMainLooper()).idle();
        ((Spinner) settings.findViewById(R.id.settings_language)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        // The stored language must equal SmartTaxiApplication.AR, and the default locale must have
        // switched with it.
        assertEquals(SmartTaxiApplication.AR, new PreferencesProxy(app).getValue("language", 4));
        assertEquals("ar", Locale.getDefault().getLanguage());
        Intent restart = shadowOf(app).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), restart.getComponent().getClassName());
        // Building the activity from the restart intent checks that resources now resolve to their
        // Arabic text.
        SettingsActivity arabic = Robolectric.buildActivity(SettingsActivity.class, restart).setup().get();
        assertEquals("الإعدادات", arabic.getString(R.string.settings_title));
        assertTrue(settings.isFinishing());
    }

    @Test
    public void helpOpensTheInfoScreenAndBackReturnsHome() throws Exception {
        StandIn.loggedIn();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.settings_help).performClick();
        Intent help = shadowOf(app).getNextStartedActivity();
        assertEquals(InfoActivity.class.getName(), help.getComponent().getClassName());
        assertEquals("helpScreen", help.getStringExtra("typeInfoScreen"));
        // The help intent was already taken from the queue above, so the next started activity is
        // the one that back leads to.
        settings.onBackPressed();
        assertEquals(HomeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
