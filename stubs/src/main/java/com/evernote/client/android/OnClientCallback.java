// Stand-in: a plain stand-in for the Evernote Android SDK (1.x), which can't be had here.
package com.evernote.client.android;

/**
 * The answer of an asynchronous note-service call, given on the main thread.
 */
public interface OnClientCallback<T> {
	void onSuccess(T data);

	void onException(Exception exception);
}
