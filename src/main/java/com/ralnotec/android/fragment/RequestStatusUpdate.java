/*
 * Callbacks through which a request screen pushes status and location changes to its fragments.
 */
package com.ralnotec.android.fragment;

import android.location.Location;

public interface RequestStatusUpdate {
	public void notifyStatusChange(String newStatus);
	public void notifyLocationChange(Location lc);
}
