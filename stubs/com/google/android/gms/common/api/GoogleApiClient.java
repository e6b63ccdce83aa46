/*
 * addApi and addScope ignore their arguments, and build() succeeds with no API added, where the
 * real builder requires at least one; each callbacks or listener call replaces the single one
 * kept, while the real builder keeps every one registered.
 */
package com.google.android.gms.common.api;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

/**
 * Stand-in for Google Play services' GoogleApiClient, the signed-in player's link to the
 * services. connect() signs in later on the main thread, unless a run set FailNextConnection:
 * then that connection fails with a resolution, a sign-in screen to start. With no active network
 * it fails with NETWORK_ERROR and no resolution.
 */
public class GoogleApiClient {
	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	public static boolean FailNextConnection = false;

	private final Context Context;
	private ConnectionCallbacks Callbacks;
	private OnConnectionFailedListener FailedListener;
	private boolean Connected = false;

	private GoogleApiClient(Context context) {
		Context = context;
	}

	public static class Builder {
		private final GoogleApiClient Client;

		public Builder(Context context) {
			Client = new GoogleApiClient(context);
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
			Client.Callbacks = callbacks;
			return this;
		}

		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
			Client.FailedListener = listener;
			return this;
		}

		public Builder addApi(Api api) {
			return this;
		}

		public Builder addScope(Scope scope) {
			return this;
		}

		public GoogleApiClient build() {
			return Client;
		}
	}

	public void connect() {
		final boolean fail = FailNextConnection;
		FailNextConnection = false;
		new Handler(Looper.getMainLooper()).post(() -> {
			NetworkInfo network = ((ConnectivityManager) Context.getSystemService(android.content.Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
			if (network == null || !network.isConnected()) {
				if (FailedListener != null)
					FailedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.NETWORK_ERROR, null));
			} else if (fail) {
				PendingIntent signIn = PendingIntent.getActivity(Context, 0,
						new Intent("com.google.android.gms.SIGN_IN"), PendingIntent.FLAG_IMMUTABLE);
				if (FailedListener != null)
					FailedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, signIn));
			} else {
				Connected = true;
				if (Callbacks != null)
					Callbacks.onConnected(null);
			}
		});
	}

	public void disconnect() {
		Connected = false;
	}

	public boolean isConnected() {
		return Connected;
	}
}
