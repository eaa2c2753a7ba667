// Stand-in: a plain stand-in for the Evernote Android SDK (1.x), which can't be had here.
// Wraps evernote-api's real NoteStore.Client; getClient() hands it out for synchronous calls.
package com.evernote.client.android;

import com.evernote.edam.notestore.NoteStore;
import com.evernote.edam.type.Notebook;

import java.util.List;
import java.util.concurrent.Callable;

public class AsyncNoteStoreClient {
	private final NoteStore.Client mClient;
	private final String mAuthenticationToken;

	AsyncNoteStoreClient(NoteStore.Client client, String authenticationToken) {
		mClient = client;
		mAuthenticationToken = authenticationToken;
	}

	public NoteStore.Client getClient() {
		return mClient;
	}

	public String getAuthenticationToken() {
		return mAuthenticationToken;
	}

	public void listNotebooks(OnClientCallback<List<Notebook>> callback) {
		AsyncClient.execute(new Callable<List<Notebook>>() {
			@Override
			public List<Notebook> call() throws Exception {
				return mClient.listNotebooks(mAuthenticationToken);
			}
		}, callback);
	}
}
