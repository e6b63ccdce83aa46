package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for Google Play services' PendingResult: the call is carried out when it is made;
 * await() answers at once, and a callback gets the result later on the main thread, as the
 * service delivers it.
 */
public class PendingResult<R> {
	private final R Result;

	public PendingResult(R result) {
		Result = result;
	}

	public R await() {
		return Result;
	}

	public void setResultCallback(final ResultCallback<R> callback) {
		new Handler(Looper.getMainLooper()).post(() -> callback.onResult(Result));
	}
}
