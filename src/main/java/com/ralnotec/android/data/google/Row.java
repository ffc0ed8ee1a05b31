/*
 * getDistanceETA asks with one destination, so elements holds one entry.
 */
package com.ralnotec.android.data.google;

import java.util.List;

/**
 * One origin of a Distance Matrix answer: one element per destination.
 */
public class Row {
	private List<Elemants> elements;

	public List<Elemants> getElements() {
		return elements;
	}
}
