/*
 * new_version is a Boolean, not a boolean, so it is null when the reply omits it and must be
 * checked before unboxing.
 */
package com.ralnotec.android.data;

/**
 * The app version the server holds; new_version is true when it is newer than the one sent.
 */
public class CurrentVersion {
	private Boolean new_version;
	private String url;
	private String message;

	public Boolean getNew_version() {
		return new_version;
	}

	public String getUrl() {
		return url;
	}

	public String getMessage() {
		return message;
	}
}
