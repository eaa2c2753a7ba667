// Stand-in: a plain stand-in for Google Play services (the client library can't be had here): the
// status codes of a connection to Play services. Only what the app and the other stand-ins use.
package com.google.android.gms.common;

public class ConnectionResult {
	public static final int SUCCESS = 0;
	public static final int SERVICE_MISSING = 1;
	public static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;
	public static final int SERVICE_DISABLED = 3;
	public static final int SERVICE_INVALID = 9;

}
