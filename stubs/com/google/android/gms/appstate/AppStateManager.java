/*
 * load ignores its client and answers at once from Stored, a static map that each run fills, where
 * the real AppStateManager reads the player's state through the service.
 */
package com.google.android.gms.appstate;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for Google Play services' old app-state store. Stored holds each key's data, as a
 * run put it there; a key with none loads as not found.
 */
public final class AppStateManager {
	public static final Api API = new Api();
	public static final Scope SCOPE_APP_STATE = new Scope();
	public static final int STATUS_STATE_KEY_NOT_FOUND = 2002;
	public static final Map<Integer, byte[]> Stored = new ConcurrentHashMap<Integer, byte[]>();

	public static class StateLoadedResult {
		private final byte[] LocalData;

		StateLoadedResult(byte[] localData) {
			LocalData = localData;
		}

		public byte[] getLocalData() {
			return LocalData;
		}
	}

	public static class StateResult {
		private final Status Status;
		private final StateLoadedResult LoadedResult;

		StateResult(Status status, StateLoadedResult loadedResult) {
			Status = status;
			LoadedResult = loadedResult;
		}

		public Status getStatus() {
			return Status;
		}

		public StateLoadedResult getLoadedResult() {
			return LoadedResult;
		}
	}

	public static PendingResult<StateResult> load(GoogleApiClient client, int stateKey) {
		byte[] data = Stored.get(stateKey);
		if (data == null)
			return new PendingResult<StateResult>(new StateResult(new Status(STATUS_STATE_KEY_NOT_FOUND, "STATUS_STATE_KEY_NOT_FOUND"), null));
		return new PendingResult<StateResult>(new StateResult(new Status(0, "STATUS_OK"), new StateLoadedResult(data.clone())));
	}
}
