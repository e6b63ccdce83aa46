package com.google.android.gms.common;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.IntentSender;

/**
 * Stand-in for Google Play services' ConnectionResult: the outcome of a connection, with the
 * resolution (a sign-in screen) to start when there is one.
 */
public class ConnectionResult {
	public static final int SUCCESS = 0;
	public static final int SERVICE_MISSING = 1;
	public static final int SIGN_IN_REQUIRED = 4;
	public static final int NETWORK_ERROR = 7;

	private final int StatusCode;
	private final PendingIntent Resolution;

	public ConnectionResult(int statusCode, PendingIntent resolution) {
		StatusCode = statusCode;
		Resolution = resolution;
	}

	public boolean hasResolution() {
		return Resolution != null;
	}

	/** Starts the resolution; its answer reaches the activity's onActivityResult under requestCode. */
	public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
		if (hasResolution())
			activity.startIntentSenderForResult(Resolution.getIntentSender(), requestCode, null, 0, 0, 0);
	}

	@Override
	public String toString() {
		return "ConnectionResult{statusCode=" + StatusCode + ", resolution=" + Resolution + "}";
	}
}
