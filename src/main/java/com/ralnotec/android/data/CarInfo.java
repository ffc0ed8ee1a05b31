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

	public void setCode(String code) {
		this.code = code;
	}

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getYear() {
		return year;
	}

	public void setYear(String year) {
		this.year = year;
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public String getTaxi_company() {
		return taxi_company;
	}

	public void setTaxi_company(String taxi_company) {
		this.taxi_company = taxi_company;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
