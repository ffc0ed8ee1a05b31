package com.ralnotec.android.data.landmarks;

/**
 * Photo record whose values are stored exactly as set. The Number fields are null until set, so
 * calling intValue() or longValue() on an unset field throws NullPointerException.
 */
public class Photos {

	private String big_url;
	private Number id;
	private Number last_user_id;
	private String last_user_name;
	private Number object_id;
	/**
	 * Declared as Number with no unit or range enforced here. Any numeric type can be stored.
	 */
	private Number size;
	private Number status;
	private String thumbnail_url;
	/**
	 * The numeric time and the text in time_str are set separately. Nothing here keeps the two in
	 * step.
	 */
	private Number time;
	private String time_str;
	private Number user_id;
	private String user_name;
	
	/**
	 * @return the big_url
	 */
	public String getBig_url() {
		return big_url;
	}
	/**
	 * @param big_url the big_url to set
	 */
	public void setBig_url(String big_url) {
		this.big_url = big_url;
	}
	/**
	 * @return the id
	 */
	public Number getId() {
		return id;
	}
	/**
	 * @param id the id to set
	 */
	public void setId(Number id) {
		this.id = id;
	}
	/**
	 * @return the last_user_id
	 */
	public Number getLast_user_id() {
		return last_user_id;
	}
	/**
	 * @param last_user_id the last_user_id to set
	 */
	public void setLast_user_id(Number last_user_id) {
		this.last_user_id = last_user_id;
	}
	/**
	 * @return the last_user_name
	 */
	public String getLast_user_name() {
		return last_user_name;
	}
	/**
	 * @param last_user_name the last_user_name to set
	 */
	public void setLast_user_name(String last_user_name) {
		this.last_user_name = last_user_name;
	}
	/**
	 * @return the object_id
	 */
	public Number getObject_id() {
		return object_id;
	}
	/**
	 * @param object_id the object_id to set
	 */
	public void setObject_id(Number object_id) {
		this.object_id = object_id;
	}
	/**
	 * @return the size
	 */
	public Number getSize() {
		return size;
	}
	/**
	 * @param size the size to set
	 */
	public void setSize(Number size) {
		this.size = size;
	}
	/**
	 * @return the status
	 */
	public Number getStatus() {
		return status;
	}
	/**
	 * @param status the status to set
	 */
	public void setStatus(Number status) {
		this.status = status;
	}
	/**
	 * @return the thumbnail_url
	 */
	public String getThumbnail_url() {
		return thumbnail_url;
	}
	/**
	 * @param thumbnail_url the thumbnail_url to set
	 */
	public void setThumbnail_url(String thumbnail_url) {
		this.thumbnail_url = thumbnail_url;
	}
	/**
	 * @return the time
	 */
	public Number getTime() {
		return time;
	}
	/**
	 * @param time the time to set
	 */
	public void setTime(Number time) {
		this.time = time;
	}
	/**
	 * @return the time_str
	 */
	public String getTime_str() {
		return time_str;
	}
	/**
	 * @param time_str the time_str to set
	 */
	public void setTime_str(String time_str) {
		this.time_str = time_str;
	}
	/**
	 * @return the user_id
	 */
	public Number getUser_id() {
		return user_id;
	}
	/**
	 * @param user_id the user_id to set
	 */
	public void setUser_id(Number user_id) {
		this.user_id = user_id;
	}
	/**
	 * @return the user_name
	 */
	public String getUser_name() {
		return user_name;
	}
	/**
	 * @param user_name the user_name to set
	 */
	public void setUser_name(String user_name) {
		this.user_name = user_name;
	}
}
