/*
 * getDistanceETA asks with one origin, so rows holds one Row.
 */
package com.ralnotec.android.data.google;

import java.util.List;

/**
 * A Distance Matrix answer: one row per origin.
 */
public class GeoDestination {
	private List<Row> rows;

	public List<Row> getRows() {
		return rows;
	}
}
