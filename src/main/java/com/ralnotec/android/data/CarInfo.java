/*
 * Read-only reply data; taxi_company keeps the reply's own member name, underscore included, so it
 * maps without renaming, and any member the reply omits stays null.
 */
package com.ralnotec.android.data;

/**
 * The car a code names, as /car/info answers it.
 */
public class CarInfo {
	private String code;
	private String model;
	private String type;
	private String year;
	private String color;
	private String taxi_company;
	private String message;

	public String getCode() {
		return code;
	}

	public String getModel() {
		return model;
	}

	public String getType() {
		return type;
	}

	public String getYear() {
		return year;
	}

	public String getColor() {
		return color;
	}

	public String getTaxi_company() {
		return taxi_company;
	}

	public String getMessage() {
		return message;
	}
}
