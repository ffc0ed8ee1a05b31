/*
 * Maps the landmark search reply with getters only. places, and each place's photos and languages,
 * are null when the reply omits them and in the reply's order otherwise.
 */
package com.ralnotec.android.data.landmarks;

import java.util.List;

/**
 * A landmark search answer: the places found near the point asked about.
 */
public class LandMarks {
	private List<Place> places;

	public List<Place> getPlaces() {
		return places;
	}

	/**
	 * One place found, with its photos and the languages it is described in.
	 */
	public static class Place {
		private String title;
		private List<Photos> photos;
		private AvailableLanguages availableLanguages;

		public String getTitle() {
			return title;
		}

		public List<Photos> getPhotos() {
			return photos;
		}

		public AvailableLanguages getAvailableLanguages() {
			return availableLanguages;
		}
	}
}
