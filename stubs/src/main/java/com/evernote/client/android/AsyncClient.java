// Stand-in: a plain stand-in for the Evernote Android SDK (1.x), which can't be had here.
// Runs a call of a Thrift client off the main thread and gives its answer on the main thread.
package com.evernote.client.android;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;

class AsyncClient {
	static <T> void execute(final Callable<T> call, final OnClientCallback<T> callback) {
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					final T data = call.call();
					handler.post(new Runnable() {
						@Override
						public void run() {
							callback.onSuccess(data);
						}
					});
				} catch (final Exception e) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							callback.onException(e);
						}
					});
				}
			}
		}, "EvernoteClient").start();
	}
}
