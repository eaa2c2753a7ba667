// Stand-in: a plain stand-in for Google Play services' maps (the maps library can't be had here).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
	void onMapReady(GoogleMap googleMap);
}
