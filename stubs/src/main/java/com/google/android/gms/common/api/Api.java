// Stand-in: a plain stand-in for Google Play services (the client library can't be had here): the
// name of an API a GoogleApiClient is built with.
package com.google.android.gms.common.api;

public class Api {
	private final String mName;

	public Api(String name) {
		mName = name;
	}

	@Override
	public String toString() {
		return mName;
	}
}
