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

	public void setNumber(String number) {
		this.number = number;
	}

	public String getLicense() {
		return license;
	}

	public void setLicense(String license) {
		this.license = license;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
