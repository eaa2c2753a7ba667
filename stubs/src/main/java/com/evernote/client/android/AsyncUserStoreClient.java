// Stand-in: a plain stand-in for the Evernote Android SDK (1.x), which can't be had here.
// Wraps evernote-api's real UserStore.Client; getClient() hands it out for synchronous calls.
package com.evernote.client.android;

import com.evernote.edam.type.User;
import com.evernote.edam.userstore.UserStore;

import java.util.concurrent.Callable;

public class AsyncUserStoreClient {
	private final UserStore.Client mClient;
	private final String mAuthenticationToken;

	AsyncUserStoreClient(UserStore.Client client, String authenticationToken) {
		mClient = client;
		mAuthenticationToken = authenticationToken;
	}

	public UserStore.Client getClient() {
		return mClient;
	}

	public void getUser(OnClientCallback<User> callback) {
		AsyncClient.execute(new Callable<User>() {
			@Override
			public User call() throws Exception {
				return mClient.getUser(mAuthenticationToken);
			}
		}, callback);
	}
}
