/*
 * Mirrors one element of a Distance Matrix reply; both measures stay null when the element has
 * none, because members absent from the reply are left unset.
 */
package com.ralnotec.android.data.google;

/**
 * The way from one origin to one destination: its distance in metres and its duration in seconds,
 * each with the text to show.
 */
public class Elemants {
	private Measure distance;
	private Measure duration;

	public Measure getDistance() {
		return distance;
	}

	public Measure getDuration() {
		return duration;
	}

	public static class Measure {
		private String text;
		private Integer value;

		public String getText() {
			return text;
		}

		public Integer getValue() {
			return value;
		}
	}
}
