// Stand-in: a plain stand-in for the Evernote Android SDK (1.x), which can't be had here.
// It makes evernote-api's real Thrift clients for the session's service URL.
package com.evernote.client.android;

import com.evernote.edam.notestore.NoteStore;
import com.evernote.edam.userstore.UserStore;
import com.evernote.thrift.protocol.TBinaryProtocol;
import com.evernote.thrift.transport.THttpClient;
import com.evernote.thrift.transport.TTransportException;

public class ClientFactory {
	private final String mServiceUrl;
	private final String mAuthToken;

	ClientFactory(String serviceUrl, String authToken) {
		mServiceUrl = serviceUrl;
		mAuthToken = authToken;
	}

	public AsyncNoteStoreClient createNoteStoreClient() throws TTransportException {
		THttpClient transport = new THttpClient(mServiceUrl + "/shard/s1/notestore");
		return new AsyncNoteStoreClient(new NoteStore.Client(new TBinaryProtocol(transport)), mAuthToken);
	}

	public AsyncUserStoreClient createUserStoreClient() throws TTransportException {
		THttpClient transport = new THttpClient(mServiceUrl + "/edam/user");
		return new AsyncUserStoreClient(new UserStore.Client(new TBinaryProtocol(transport)), mAuthToken);
	}
}
