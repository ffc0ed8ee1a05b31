package com.ralnotec.android.data.landmarks;

/**
 * Language entry with the same fields as Ar. Values are stored exactly as given, and every field
 * stays null until set.
 */
public class En {

	/**
	 * Declared as Number, so a reader picks the primitive via intValue() or longValue(). It is
	 * null when never set.
	 */
	private Number lang_id;
	private String lang_name;
	private String native_name;
	private String object_local_slug;
	private String object_url;
	
	/**
	 * @return the lang_id
	 */
	public Number getLang_id() {
		return lang_id;
	}
	/**
	 * @param lang_id the lang_id to set
	 */
	public void setLang_id(Number lang_id) {
		this.lang_id = lang_id;
	}
	/**
	 * @return the lang_name
	 */
	public String getLang_name() {
		return lang_name;
	}
	/**
	 * @param lang_name the lang_name to set
	 */
	public void setLang_name(String lang_name) {
		this.lang_name = lang_name;
	}
	/**
	 * @return the native_name
	 */
	public String getNative_name() {
		return native_name;
	}
	/**
	 * @param native_name the native_name to set
	 */
	public void setNative_name(String native_name) {
		this.native_name = native_name;
	}
	/**
	 * @return the object_local_slug
	 */
	public String getObject_local_slug() {
		return object_local_slug;
	}
	/**
	 * @param object_local_slug the object_local_slug to set
	 */
	public void setObject_local_slug(String object_local_slug) {
		this.object_local_slug = object_local_slug;
	}
	/**
	 * @return the object_url
	 */
	public String getObject_url() {
		return object_url;
	}
	/**
	 * @param object_url the object_url to set
	 */
	public void setObject_url(String object_url) {
		this.object_url = object_url;
	}
}
