package com.ralnotec.android.data;

/**
 * The passenger of an accepted request, as /request/accept answers it.
 */
public class AcceptRequest {
	private String passengerUdid;
	private String phone;
	private String name;
	private String message;

	public String getPassengerUdid() {
		return passengerUdid;
	}

	public void setPassengerUdid(String passengerUdid) {
		this.passengerUdid = passengerUdid;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
