/*
 * Runs StandIn.start(), then asks LandMarksFacade for English landmarks within a radius of 2000
 * around 31.95, 35.91. It checks that exactly two places come back, in this order: Central Mall,
 * then City Hospital.
 */
package com.ralnotec.android.logic;

import static org.junit.Assert.assertEquals;

import com.ralnotec.android.StandIn;
import com.ralnotec.android.data.landmarks.LandMarks;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LandMarksFacadeTest {

    @Test
    public void thePlacesWithinTheRadiusAreFound() throws Exception {
        StandIn.start();
        LandMarks landMarks = LandMarksFacade.getLandMarks(31.95, 35.91, "en", 2000);
        List<String> titles = new ArrayList<String>();
        for (LandMarks.Place place : landMarks.getPlaces()) {
            titles.add(place.getTitle());
        }
        assertEquals(List.of("Central Mall", "City Hospital"), titles);
    }
}
