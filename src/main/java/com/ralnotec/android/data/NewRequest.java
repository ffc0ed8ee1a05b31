/*
 * Carries one ride request from where it arrives to the request screens. The socket path in
 * WebSocketManager fills only the id, point, name and phone, so address, eta, distance, landmarks
 * and passengerUdid stay null until something else sets them.
 */
package com.ralnotec.android.data;

import java.util.List;

/**
 * A ride request: where the passenger waits and, once accepted, who the passenger is. The id and
 * the point are public, as MessageParser and LogicFacade read and write them directly.
 */
public class NewRequest {
	public String requestId;
	/**
	 * A float holds about seven significant digits, so a coordinate keeps roughly five decimal
	 * places once it passes through here.
	 */
	public float latitude;
	public float longitude;
	private String passengerUdid;
	private String phone;
	private String name;
	private String address;
	private String eta;
	private String distance;
	private List<String> landMarks;

	/**
	 * The area is the part of the address after its last comma, as the request screens show it;
	 * null without an address.
	 */
	public String extractArea() {
		if (address == null) {
			return null;
		}
		// lastIndexOf gives -1 when there is no comma, so the whole address is returned trimmed.
		// For A, B, C the result is C, and an address ending in a comma gives an empty string.
		return address.substring(address.lastIndexOf(",") + 1).trim();
	}

	public String getRequestId() {
		return requestId;
	}

	public void setRequestId(String requestId) {
		this.requestId = requestId;
	}

	public float getLatitude() {
		return latitude;
	}

	public void setLatitude(float latitude) {
		this.latitude = latitude;
	}

	public float getLongitude() {
		return longitude;
	}

	public void setLongitude(float longitude) {
		this.longitude = longitude;
	}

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

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getEta() {
		return eta;
	}

	public void setEta(String eta) {
		this.eta = eta;
	}

	public String getDistance() {
		return distance;
	}

	public void setDistance(String distance) {
		this.distance = distance;
	}

	public List<String> getLandMarks() {
		return landMarks;
	}

	public void setLandMarks(List<String> landMarks) {
		this.landMarks = landMarks;
	}
}
