package com.ralnotec.android.data;

/**
 * Plain holder for server-supplied settings. Every value is kept as a String and may be null until
 * set; callers parse and validate each value themselves.
 */
public class Config {

	private String update_taxi_location_time;
	/**
	 * ViewMapRequestFragment parses this with Tools.parseInt and multiplies it by 1000, so "20"
	 * becomes 20000. If the result is 0, that fragment uses 30000 instead.
	 */
	private String update_taxi_road_time;
	private String update_taxi_location_time_available;
	private String update_taxi_location_time_booked;
	private String update_taxi_location_time_arrived;
	private String update_taxi_location_time_busy;
	private String update_taxi_location_time_booked_less_2;
	private String update_taxi_location_time_booked_less_1;
	/**
	 * Kept as text like the other settings. A caller comparing it with a location accuracy must
	 * parse it first and handle a null or non-numeric value.
	 */
	private String max_accuracy;
	/**
	 * @return the update_taxi_location_time
	 */
	public String getUpdate_taxi_location_time() {
		return update_taxi_location_time;
	}
	/**
	 * @param update_taxi_location_time the update_taxi_location_time to set
	 */
	public void setUpdate_taxi_location_time(String update_taxi_location_time) {
		this.update_taxi_location_time = update_taxi_location_time;
	}
	/**
	 * @return the update_taxi_road_time
	 */
	public String getUpdate_taxi_road_time() {
		return update_taxi_road_time;
	}
	/**
	 * @param update_taxi_road_time the update_taxi_road_time to set
	 */
	public void setUpdate_taxi_road_time(String update_taxi_road_time) {
		this.update_taxi_road_time = update_taxi_road_time;
	}
	/**
	 * @return the update_taxi_location_time_available
	 */
	public String getUpdate_taxi_location_time_available() {
		return update_taxi_location_time_available;
	}
	/**
	 * @param update_taxi_location_time_available the update_taxi_location_time_available to set
	 */
	public void setUpdate_taxi_location_time_available(
			String update_taxi_location_time_available) {
		this.update_taxi_location_time_available = update_taxi_location_time_available;
	}
	/**
	 * @return the update_taxi_location_time_booked
	 */
	public String getUpdate_taxi_location_time_booked() {
		return update_taxi_location_time_booked;
	}
	/**
	 * @param update_taxi_location_time_booked the update_taxi_location_time_booked to set
	 */
	public void setUpdate_taxi_location_time_booked(
			String update_taxi_location_time_booked) {
		this.update_taxi_location_time_booked = update_taxi_location_time_booked;
	}
	/**
	 * @return the update_taxi_location_time_arrived
	 */
	public String getUpdate_taxi_location_time_arrived() {
		return update_taxi_location_time_arrived;
	}
	/**
	 * @param update_taxi_location_time_arrived the update_taxi_location_time_arrived to set
	 */
	public void setUpdate_taxi_location_time_arrived(
			String update_taxi_location_time_arrived) {
		this.update_taxi_location_time_arrived = update_taxi_location_time_arrived;
	}
	/**
	 * @return the update_taxi_location_time_busy
	 */
	public String getUpdate_taxi_location_time_busy() {
		return update_taxi_location_time_busy;
	}
	/**
	 * @param update_taxi_location_time_busy the update_taxi_location_time_busy to set
	 */
	public void setUpdate_taxi_location_time_busy(
			String update_taxi_location_time_busy) {
		this.update_taxi_location_time_busy = update_taxi_location_time_busy;
	}
	/**
	 * @return the update_taxi_location_time_booked_less_2
	 */
	public String getUpdate_taxi_location_time_booked_less_2() {
		return update_taxi_location_time_booked_less_2;
	}
	/**
	 * @param update_taxi_location_time_booked_less_2 the update_taxi_location_time_booked_less_2 to set
	 */
	public void setUpdate_taxi_location_time_booked_less_2(
			String update_taxi_location_time_booked_less_2) {
		this.update_taxi_location_time_booked_less_2 = update_taxi_location_time_booked_less_2;
	}
	/**
	 * @return the update_taxi_location_time_booked_less_1
	 */
	public String getUpdate_taxi_location_time_booked_less_1() {
		return update_taxi_location_time_booked_less_1;
	}
	/**
	 * @param update_taxi_location_time_booked_less_1 the update_taxi_location_time_booked_less_1 to set
	 */
	public void setUpdate_taxi_location_time_booked_less_1(
			String update_taxi_location_time_booked_less_1) {
		this.update_taxi_location_time_booked_less_1 = update_taxi_location_time_booked_less_1;
	}
	/**
	 * @return the max_accuracy
	 */
	public String getMax_accuracy() {
		return max_accuracy;
	}
	/**
	 * @param max_accuracy the max_accuracy to set
	 */
	public void setMax_accuracy(String max_accuracy) {
		this.max_accuracy = max_accuracy;
	}
	
}
