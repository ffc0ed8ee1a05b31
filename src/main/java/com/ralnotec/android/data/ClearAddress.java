/*
 * A plain holder that MapUtil.geoCodeAddress fills through its setter; fullAddress is empty when
 * the address had no lines.
 */
package com.ralnotec.android.data;

/**
 * A reverse-geocoded address, its lines joined by ", ".
 */
public class ClearAddress {
	private String fullAddress;

	public String getFullAddress() {
		return fullAddress;
	}

	public void setFullAddress(String fullAddress) {
		this.fullAddress = fullAddress;
	}
}
