/*
 * Filled by MapUtil.getPointToDraw: the points come from the decoded route line as GeoPoint
 * microdegrees, and distance and duration are sums over all legs of the route.
 */
package com.ralnotec.android.data;

import com.google.android.maps.GeoPoint;

import java.util.List;

/**
 * A route to draw: its points, its length in metres and its duration in seconds.
 */
public class PathData {
	private List<GeoPoint> pointToDraw;
	/**
	 * Boxed, so null until a setter runs.
	 */
	private Integer distance;
	private Integer duration;

	public List<GeoPoint> getPointToDraw() {
		return pointToDraw;
	}

	public void setPointToDraw(List<GeoPoint> pointToDraw) {
		this.pointToDraw = pointToDraw;
	}

	public Integer getDistance() {
		return distance;
	}

	public void setDistance(Integer distance) {
		this.distance = distance;
	}

	public Integer getDuration() {
		return duration;
	}

	public void setDuration(Integer duration) {
		this.duration = duration;
	}
}
