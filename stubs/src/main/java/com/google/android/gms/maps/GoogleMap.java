// Stand-in: a plain stand-in for Google Play services' maps (the maps library can't be had here): a map
// without tiles that keeps its settings and its click listener. Only the members the app calls.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public class GoogleMap {
	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	private final UiSettings mUiSettings = new UiSettings();
	boolean mMyLocationEnabled = false;
	OnMapClickListener mOnMapClickListener;

	GoogleMap() {
	}

	public UiSettings getUiSettings() {
		return mUiSettings;
	}

	public void setMyLocationEnabled(boolean enabled) {
		mMyLocationEnabled = enabled;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		mOnMapClickListener = listener;
	}
}
