package com.google.android.gms.games.snapshot;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Stand-in for Google Play services' Snapshot: a saved game as one client opened it, at one
 * version of the cloud copy. For the cloud copy itself, Client is the client that committed it.
 */
public class Snapshot {
	final GoogleApiClient Client;
	final int Version;
	SnapshotMetadata Metadata;
	private final SnapshotContents Contents;

	Snapshot(GoogleApiClient client, int version, SnapshotMetadata metadata, byte[] data) {
		Client = client;
		Version = version;
		Metadata = metadata;
		Contents = new SnapshotContents(data);
	}

	Snapshot Copy(GoogleApiClient client, int version) {
		return new Snapshot(client, version, Metadata, Contents.Data.clone());
	}

	public SnapshotContents getSnapshotContents() {
		return Contents;
	}

	public SnapshotMetadata getMetadata() {
		return Metadata;
	}
}
