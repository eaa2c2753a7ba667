// Stand-in: a plain stand-in for Google Play services' fused location provider (the client library
// can't be had here): the last known location, read from the platform's LocationManager.
package com.google.android.gms.location;

import android.location.Location;
import android.location.LocationManager;
import android.content.Context;

import com.google.android.gms.common.api.GoogleApiClient;

public class FusedLocationProviderApi {
	FusedLocationProviderApi() {
	}

	/**
	 * The newest last known fix of the device's location providers, or null without one (or
	 * without the location permission, or with the client not connected).
	 */
	public Location getLastLocation(GoogleApiClient client) {
		if (client == null || !client.isConnected() || !client.hasApi(LocationServices.API))
			return null;
		LocationManager manager = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
		if (manager == null)
			return null;
		Location best = null;
		for (String provider : manager.getProviders(true)) {
			try {
				Location location = manager.getLastKnownLocation(provider);
				if (location != null && (best == null || location.getTime() > best.getTime()))
					best = location;
			} catch (SecurityException e) {
			}
		}
		return best;
	}
}
