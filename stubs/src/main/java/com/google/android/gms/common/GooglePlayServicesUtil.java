// Stand-in: a plain stand-in for Google Play services (the client library can't be had here). The
// Play-services pieces the app uses are the local stand-ins beside this file, so they count as
// available.
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {
	public static int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}

	/** Whether the user could mend the status (install, update or enable Play services). */
	public static boolean isUserRecoverableError(int errorCode) {
		switch (errorCode) {
			case ConnectionResult.SERVICE_MISSING:
			case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
			case ConnectionResult.SERVICE_DISABLED:
			case ConnectionResult.SERVICE_INVALID:
				return true;
			default:
				return false;
		}
	}
}
