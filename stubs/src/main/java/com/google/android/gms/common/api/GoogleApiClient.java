// Stand-in: a plain stand-in for Google Play services' API client (the client library can't be had
// here). Only the members the app calls: connecting needs no service, so it reports connected
// (on the main thread) with the APIs it was built with.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;

public class GoogleApiClient {
	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	public static class Builder {
		private final Context mContext;
		private final ArrayList<Api> mApis = new ArrayList<Api>();
		private final ArrayList<ConnectionCallbacks> mCallbacks = new ArrayList<ConnectionCallbacks>();

		public Builder(Context context) {
			mContext = context;
		}

		public Builder addApi(Api api) {
			mApis.add(api);
			return this;
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
			mCallbacks.add(callbacks);
			return this;
		}

		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient(mContext, mApis, mCallbacks);
		}
	}

	private final Context mContext;
	private final ArrayList<Api> mApis;
	private final ArrayList<ConnectionCallbacks> mCallbacks;
	private boolean mConnected = false;

	GoogleApiClient(Context context, ArrayList<Api> apis, ArrayList<ConnectionCallbacks> callbacks) {
		mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		mApis = apis;
		mCallbacks = callbacks;
	}

	public void connect() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				mConnected = true;
				for (ConnectionCallbacks callbacks : mCallbacks)
					callbacks.onConnected(null);
			}
		});
	}

	public boolean isConnected() {
		return mConnected;
	}

	public boolean hasApi(Api api) {
		return mApis.contains(api);
	}

	public Context getContext() {
		return mContext;
	}
}
