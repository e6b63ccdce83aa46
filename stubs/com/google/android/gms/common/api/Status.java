package com.google.android.gms.common.api;

/** Stand-in for Google Play services' Status: a call's status code and message. */
public final class Status {
	private final int StatusCode;
	private final String StatusMessage;

	public Status(int statusCode, String statusMessage) {
		StatusCode = statusCode;
		StatusMessage = statusMessage;
	}

	public boolean isSuccess() {
		return StatusCode == 0;
	}

	public int getStatusCode() {
		return StatusCode;
	}

	public String getStatusMessage() {
		return StatusMessage;
	}
}
