// Stand-in: a plain stand-in for Google Play services' maps (the maps library can't be had here): there
// is nothing to load, so initializing always succeeds.
package com.google.android.gms.maps;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;

public class MapsInitializer {
	public static synchronized int initialize(Context context) {
		return ConnectionResult.SUCCESS;
	}
}
