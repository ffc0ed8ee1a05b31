/*
 * Draws RoutePathOverlay onto a white 400 by 400 bitmap over a MapView centred on the route's
 * start at zoom 15, then reads pixels back. It expects red on the route, white 20 pixels below it,
 * and each pin's corner colour above each end.
 */
package com.ralnotec.android.map.utils;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.ralnotec.android.R;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RoutePathOverlayTest {

    @Test
    public void theRouteIsDrawnAsARedLineWithItsPins() {
        Application app = RuntimeEnvironment.getApplication();
        // GeoPoint takes micro-degrees, so 31950000 and 35900000 are 31.95 and 35.90; the end
        // point is 5000 micro-degrees (0.005 degrees) further east.
        GeoPoint start = new GeoPoint(31950000, 35900000);
        MapView map = new MapView(app, start, 15);
        // Laying the map out at 400 by 400 gives it a size to project with, which puts its centre
        // at pixel (200, 200).
        map.layout(0, 0, 400, 400);
        BitmapDrawable pinStart = (BitmapDrawable) app.getResources().getDrawable(R.drawable.pin_available);
        BitmapDrawable pinEnd = (BitmapDrawable) app.getResources().getDrawable(R.drawable.pin_client);
        RoutePathOverlay overlay = new RoutePathOverlay(Arrays.asList(start, new GeoPoint(31950000, 35905000)), pinStart, pinEnd);
        Bitmap bitmap = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        overlay.draw(new Canvas(bitmap), map, false, 0);

        // 0.005 degrees of longitude at zoom 15 is 116.5 pixels: the route runs from (200,200) to (317,200).
        assertEquals(Color.RED, bitmap.getPixel(250, 200));
        assertEquals(Color.WHITE, bitmap.getPixel(250, 220));
        // Ten pixels above each end lies inside the drawn pin, so the pin bitmap's top-left colour
        // must appear there.
        assertEquals(pinStart.getBitmap().getPixel(0, 0), bitmap.getPixel(200, 190));
        assertEquals(pinEnd.getBitmap().getPixel(0, 0), bitmap.getPixel(317, 190));
    }
}
