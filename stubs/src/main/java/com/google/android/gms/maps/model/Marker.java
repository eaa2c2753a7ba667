// Stand-in: a plain stand-in for Google Play services' maps (the maps library can't be had here): a
// marker on the map. Only the members the app calls.
package com.google.android.gms.maps.model;

public final class Marker {
	public void remove() {
		// a map without tiles draws no markers
	}
}
