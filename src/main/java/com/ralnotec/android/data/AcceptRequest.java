/*
 * Only getters, so the fields are set only when a reply is mapped onto it; any member the reply
 * lacks stays null.
 */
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

	public String getPhone() {
		return phone;
	}

	public String getName() {
		return name;
	}

	public String getMessage() {
		return message;
	}
}
