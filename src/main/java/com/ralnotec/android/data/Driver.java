/*
 * Holds the driver as the login reply maps it, plus values the app sets afterwards through the
 * setters. config and message have getters only, so they come solely from the reply.
 */
package com.ralnotec.android.data;

import java.util.Date;

/**
 * The logged-in driver, as /service/login-taxi answers it, with the counts kept on the device.
 */
public class Driver {
	private String name;
	private String surname;
	private String status;
	private String phone;
	private String numberId;
	private String licenseNumber;
	/**
	 * Null until the reply or setLogingTime supplies a Date.
	 */
	private Date logingTime;
	/**
	 * Boxed counts: null until set, so adding to one needs a null check first, because unboxing
	 * null throws.
	 */
	private Integer numberOfRequest;
	private Integer numberOfCallClients;
	/**
	 * Read-only here; it changes only when a new reply is mapped.
	 */
	private Config config;
	private String message;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSurname() {
		return surname;
	}

	public void setSurname(String surname) {
		this.surname = surname;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getNumberId() {
		return numberId;
	}

	public void setNumberId(String numberId) {
		this.numberId = numberId;
	}

	public String getLicenseNumber() {
		return licenseNumber;
	}

	public void setLicenseNumber(String licenseNumber) {
		this.licenseNumber = licenseNumber;
	}

	public Date getLogingTime() {
		return logingTime;
	}

	public void setLogingTime(Date logingTime) {
		this.logingTime = logingTime;
	}

	public Integer getNumberOfRequest() {
		return numberOfRequest;
	}

	public void setNumberOfRequest(Integer numberOfRequest) {
		this.numberOfRequest = numberOfRequest;
	}

	public Integer getNumberOfCallClients() {
		return numberOfCallClients;
	}

	public void setNumberOfCallClients(Integer numberOfCallClients) {
		this.numberOfCallClients = numberOfCallClients;
	}

	public Config getConfig() {
		return config;
	}

	public String getMessage() {
		return message;
	}
}
