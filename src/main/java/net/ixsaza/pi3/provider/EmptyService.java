package net.ixsaza.pi3.provider;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Does nothing. PIProvider keeps it started while a change broadcast is pending, so the process
 * is not dropped before the broadcast goes out.
 */
public class EmptyService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_NOT_STICKY;
	}
}
