// Stand-in: a plain stand-in for Google Play services' maps (the maps library can't be had here): an
// empty view standing for the map. Once created it hands its (tile-less) GoogleMap to the
// callbacks, on the main thread. Only the members the app calls.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;

import java.util.ArrayList;

public class MapView extends FrameLayout {
	private GoogleMap mMap;
	private final ArrayList<OnMapReadyCallback> mPending = new ArrayList<OnMapReadyCallback>();

	public MapView(Context context) {
		super(context);
	}

	public void getMapAsync(final OnMapReadyCallback callback) {
		if (mMap == null) {
			mPending.add(callback);
			return;
		}
		post(new Runnable() {
			@Override
			public void run() {
				callback.onMapReady(mMap);
			}
		});
	}

	public void onCreate(Bundle savedInstanceState) {
		if (mMap != null)
			return;
		mMap = new GoogleMap();
		for (OnMapReadyCallback callback : mPending)
			getMapAsync(callback);
		mPending.clear();
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
		mPending.clear();
	}

	public void onLowMemory() {
	}

	public void onSaveInstanceState(Bundle outState) {
	}
}
