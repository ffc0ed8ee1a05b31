// Stand-in for the Google Maps v1 add-on's MapView (the add-on is not served): no tiles, only a
// centre and zoom level whose Web Mercator projection overlays draw through.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Point;
import android.view.View;

public class MapView extends View {
    private static final double EQUATOR_METERS = 40075016.686;

    private final GeoPoint center;
    private final int zoomLevel;

    public MapView(Context context, GeoPoint center, int zoomLevel) {
        super(context);
        this.center = center;
        this.zoomLevel = zoomLevel;
    }

    public Projection getProjection() {
        final double worldSize = 256 * Math.pow(2, zoomLevel);
        return new Projection() {
            @Override
            public Point toPixels(GeoPoint in, Point out) {
                Point result = out == null ? new Point() : out;
                result.x = (int) Math.round(getWidth() / 2.0 + x(in) - x(center));
                result.y = (int) Math.round(getHeight() / 2.0 + y(in) - y(center));
                return result;
            }

            @Override
            public float metersToEquatorPixels(float meters) {
                return (float) (meters / EQUATOR_METERS * worldSize);
            }

            private double x(GeoPoint point) {
                return (point.getLongitudeE6() / 1E6 + 180) / 360 * worldSize;
            }

            private double y(GeoPoint point) {
                double sin = Math.sin(Math.toRadians(point.getLatitudeE6() / 1E6));
                return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize;
            }
        };
    }
}
