/*
 * Checks the two modes of InfoActivity, chosen by the "typeInfoScreen" extra. "aboutScreen" shows
 * the version line and the contact text. "helpScreen" shows the help text once on the tablet
 * layout. An intent whose extras lack that key falls back to the about screen, recognised by the
 * same version text.
 */
package com.ralnotec.android;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InfoActivityTest {

    @Test
    public void theAboutScreenShowsTheVersionWithTheEnvironmentAndTheContactText() throws Exception {
        StandIn.start();
        Intent about = new Intent(RuntimeEnvironment.getApplication(), InfoActivity.class).putExtra("typeInfoScreen", "aboutScreen");
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class, about).setup().get();
        // The expected version line includes the environment part of the test build, so the
        // assertion depends on that build's configuration.
        assertEquals("Smart Taxi V 2.1-test", ((TextView) info.findViewById(R.id.versionInfo)).getText().toString());
        assertEquals("Contact us: support@example.com", ((TextView) info.findViewById(R.id.text_contact_us)).getText().toString());

        // Extras without the screen type open the about screen too.
        Intent other = new Intent(RuntimeEnvironment.getApplication(), InfoActivity.class).putExtra("source", "settings");
        InfoActivity fallback = Robolectric.buildActivity(InfoActivity.class, other).setup().get();
        assertEquals("Smart Taxi V 2.1-test", ((TextView) fallback.findViewById(R.id.versionInfo)).getText().toString());
    }

    @Test
    public void theHelpScreenShowsTheHelpText() throws Exception {
        StandIn.start();
        StandIn.tablet();
        Intent help = new Intent(RuntimeEnvironment.getApplication(), InfoActivity.class).putExtra("typeInfoScreen", "helpScreen");
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class, help).setup().get();
        ArrayList<View> found = new ArrayList<View>();
        // The help text is searched for in the whole decor view, so the test does not depend on
        // which view holds it. Exactly one match means the text is shown once.
        info.getWindow().getDecorView().findViewsWithText(found, info.getString(R.string.help_text), View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, found.size());
    }
}
