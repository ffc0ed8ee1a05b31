/*
 * Reply data with getters only; number, license and phone are text as the reply gives them, and
 * null when absent.
 */
package com.ralnotec.android.data;

/**
 * The driver that an ID number and licence name, as /driver/info answers it.
 */
public class DriverInfo {
	private String number;
	private String license;
	private String phone;
	private String message;

	public String getNumber() {
		return number;
	}

	public String getLicense() {
		return license;
	}

	public String getPhone() {
		return phone;
	}

	public String getMessage() {
		return message;
	}
}
