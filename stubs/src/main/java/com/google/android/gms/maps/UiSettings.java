// Stand-in: a plain stand-in for Google Play services' maps (the maps library can't be had here): the
// map's controls, kept as set.
package com.google.android.gms.maps;

public class UiSettings {
	boolean mAllGestures = true;
	boolean mMyLocationButton = true;
	boolean mCompass = true;
	boolean mZoomControls = false;

	UiSettings() {
	}

	public void setAllGesturesEnabled(boolean enabled) {
		mAllGestures = enabled;
	}

	public void setMyLocationButtonEnabled(boolean enabled) {
		mMyLocationButton = enabled;
	}

	public void setCompassEnabled(boolean enabled) {
		mCompass = enabled;
	}

	public void setZoomControlsEnabled(boolean enabled) {
		mZoomControls = enabled;
	}
}
