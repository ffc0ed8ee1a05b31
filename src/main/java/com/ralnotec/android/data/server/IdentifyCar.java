/*
 * The token arrives inside an IdentifyCarResponse; it is null when absent.
 */
package com.ralnotec.android.data.server;

/**
 * The token that /service/identify issues to the device.
 */
public class IdentifyCar {
	private String token;

	public String getToken() {
		return token;
	}
}
