// Stand-in for the Google Maps v1 add-on's Projection: GeoPoints to pixels of a MapView.
package com.google.android.maps;

import android.graphics.Point;

public interface Projection {
    Point toPixels(GeoPoint in, Point out);

    float metersToEquatorPixels(float meters);
}
