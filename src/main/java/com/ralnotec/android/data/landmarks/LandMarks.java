package com.ralnotec.android.data.landmarks;

import java.util.List;

/**
 * A landmark search answer: the places found near the point asked about.
 */
public class LandMarks {
	private List<Place> places;
	private Integer found;

	public List<Place> getPlaces() {
		return places;
	}

	public Integer getFound() {
		return found;
	}

	/**
	 * One place found, with its photos and the languages it is described in.
	 */
	public static class Place {
		private Number id;
		private String title;
		private Number distance;
		private List<Photos> photos;
		private AvailableLanguages availableLanguages;

		public Number getId() {
			return id;
		}

		public String getTitle() {
			return title;
		}

		public Number getDistance() {
			return distance;
		}

		public List<Photos> getPhotos() {
			return photos;
		}

		public AvailableLanguages getAvailableLanguages() {
			return availableLanguages;
		}
	}
}
