/*
 * Application subclass with no extra startup work, plus a static check for whether a fixed other
 * package is installed.
 */
package net.ixsaza.pi3;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;

public class InformantApp extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
	}

	public static boolean checkNewAppInstalled(Context context) {
		try {
			// The lookup throws NameNotFoundException when the package is absent, which yields
			// false.
			context.getPackageManager().getApplicationInfo("com.pocketinformant", 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

}
