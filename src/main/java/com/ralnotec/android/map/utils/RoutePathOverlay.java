/*
 * Draws a route on a map view as a thick stroked polyline. Each stored GeoPoint is projected to
 * screen pixels on every draw, so the line follows panning and zooming. When start/end marking is
 * on, a pin bitmap goes on the first point, with an optional accuracy circle around it. A second
 * pin goes on either an explicitly given client point or the last route point. The two shorter
 * constructors fix red, marking on and no client point, while the six-argument one fixes yellow.
 */
package com.ralnotec.android.map.utils;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

import java.util.List;

public class RoutePathOverlay extends Overlay {
	/**
	 * Held by reference as passed in; draw walks it on every frame, so changes the owner makes to
	 * the list appear on the next redraw.
	 */
	private final List<GeoPoint> points;

	private int pathColor;
	private boolean drawStartEnd;
	private BitmapDrawable pinStart;
	private BitmapDrawable pinEnd;
	/**
	 * Accuracy radius in meters around the start point; null means no circle is drawn.
	 */
	private Float  startAccuracy = null;   
	 
	/**
	 * When non-null, the end pin is drawn here instead of at the last route point.
	 */
	private GeoPoint pointClient = null;    

	public RoutePathOverlay(List<GeoPoint> Points, int color,
			boolean markStartEnd, BitmapDrawable pinStart,
			BitmapDrawable pinEnd, GeoPoint pointClient, Float accuracy) {
		this.points = Points;
		this.pathColor = color;	 
		this.drawStartEnd = markStartEnd;
		this.pinStart = pinStart;
		this.pinEnd = pinEnd;
		this.startAccuracy = accuracy;
		if (pointClient != null)//avem destinatie setata
			this.pointClient = pointClient;
	}

	public RoutePathOverlay(List<GeoPoint> Points, BitmapDrawable pinStart,
			BitmapDrawable pinEnd) {
		this(Points, Color.RED, true, pinStart, pinEnd, null, null);
	}

	public RoutePathOverlay(List<GeoPoint> Points, BitmapDrawable pinStart,
			BitmapDrawable pinEnd, Float accuracy) {
		this(Points, Color.RED, true, pinStart, pinEnd, null, accuracy);
	}

	public RoutePathOverlay(List<GeoPoint> Points, boolean markStartEnd,
			BitmapDrawable pinStart, BitmapDrawable pinEnd, GeoPoint pointClient,
			Float accuracy) {
		this(Points, Color.YELLOW, markStartEnd, pinStart, pinEnd, pointClient, accuracy);
	}
	
		
	/**
	 * Anchors the pin by its bottom centre on the point: a 32x48 bitmap at (100,200) is drawn from
	 * (84,152), so the tip of the pin sits on the location.
	 */
	private void drawPin(Canvas canvas, Point point, BitmapDrawable image) {
				
		Paint pain = new Paint();
		int x = point.x - image.getBitmap().getWidth() / 2;
		int y = point.y - image.getBitmap().getHeight();
		canvas.drawBitmap(image.getBitmap(), x, y, pain);
	}

	@Override
	public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
		try {
		Projection projection = mapView.getProjection();
		
		Point startPoint = null;
		Point endPoint = null;

		// The framework calls draw in a shadow pass and a normal pass; drawing only in the normal
		// pass keeps the route from being painted twice.
		if (!shadow && points != null) {
			Path path = new Path();
			for (int i = 0; i < points.size(); i++) {
				GeoPoint gPointA = points.get(i);
				Point pointA = new Point();
				projection.toPixels(gPointA, pointA);

				// Index 0 starts the path, and only a last index greater than 0 becomes endPoint.
				// A one-point route therefore has no endPoint and gets no end pin unless
				// pointClient is set. With three points the path is moveTo p0, lineTo p1, lineTo
				// p2, and endPoint is p2.
				if (i == 0) {
					startPoint = pointA;
					path.moveTo(pointA.x, pointA.y);
				} else {
					if (i == (points.size() - 1)) {
						endPoint = pointA;
					}
					path.lineTo(pointA.x, pointA.y);
				}
			}

			Paint paint = new Paint();
			paint.setAntiAlias(true);
			paint.setColor(pathColor);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth((float) 8.0);

			// An empty point list leaves the path empty, so nothing is stroked.
			if (!path.isEmpty()) {
				canvas.drawPath(path, paint);
				}				
			if (this.getDrawStartEnd()) {
				if (startPoint != null) {
					if (startAccuracy != null){
						Paint mPaintBorder = new Paint();
						mPaintBorder.setStyle(Paint.Style.STROKE);
						mPaintBorder.setAntiAlias(true);
						mPaintBorder.setColor(0xee4d2eff);
						Paint mPaintFill = new Paint();							
						mPaintFill.setStyle(Paint.Style.FILL);
						mPaintFill.setColor(0x154d2eff);						
						// Converts the meter radius to pixels at the current zoom, truncated to
						// int; the border and fill circles share this radius.
						int interval = (int) mapView.getProjection().metersToEquatorPixels(this.startAccuracy);
						canvas.drawCircle(startPoint.x, startPoint.y, interval, mPaintBorder);
						canvas.drawCircle(startPoint.x, startPoint.y, interval, mPaintFill);
					}
					drawPin(canvas, startPoint, pinStart);
				}
				// The client point is not part of the route list, so it is projected on its own
				// here.
				if (this.pointClient != null){
					   Point pointA = new Point();
					   projection.toPixels(pointClient, pointA);
					   drawPin(canvas, pointA, pinEnd);
				}
				else 
				if (endPoint != null) {
					drawPin(canvas, endPoint, pinEnd);
				}
			}
		}
		} catch (Exception e){
			
		}
		// Any exception while projecting or drawing is caught and ignored, so the base draw still
		// runs and its result is returned.
		return super.draw(canvas, mapView, shadow, when);
	}

	public boolean getDrawStartEnd() {
		return drawStartEnd;
	}

	public void setDrawStartEnd(boolean markStartEnd) {
		this.drawStartEnd = markStartEnd;
	}
}
