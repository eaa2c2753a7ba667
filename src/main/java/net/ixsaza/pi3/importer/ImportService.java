/*
 * Runs an import on a background thread when the service is started with an intent whose int extra
 * "serviceCommand" is 1. onCreate builds the ImportEngine before any start command arrives, and
 * each such command starts a new thread that calls startImport.
 */
package net.ixsaza.pi3.importer;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class ImportService extends Service {
	public static final String ACTION_REPORT_PROGRESS =
			"net.ixsaza.informant.importer.ImportService.ACTION_REPORT_PROGRESS";
	public static final String ACTION_REPORT_ERROR =
			"net.ixsaza.informant.importer.ImportService.ACTION_REPORT_ERROR";

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		 int s = super.onStartCommand(intent, flags, startId);
		 // A null intent or a missing extra (read as 0) starts nothing, and the superclass result
		 // is still returned.
		 if (intent != null) {
			 int command = intent.getIntExtra("serviceCommand", 0);
			 // Command 1 starts the import
			 if (command == 1) {
				  new Thread() {
					  @Override
					  public void run() {
							mEngine.startImport();
					  }
					}.start();
			 }
		 }
		 return s;
	}

	ImportEngine mEngine;

	@Override
	public void onCreate() {
		// Create the engine
		mEngine = new ImportEngine(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
