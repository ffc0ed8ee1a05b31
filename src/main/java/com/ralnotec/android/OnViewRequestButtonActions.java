/*
 * Callback contract for three request-screen buttons: map view, navigator and info.
 */
package com.ralnotec.android;

public interface OnViewRequestButtonActions {

	public void viewMapClick();
	public void navigatorClick();
	public void infoClick();
	
}
