package com.google.android.gms.games.snapshot;

import java.io.IOException;

/** Stand-in for Google Play services' SnapshotContents: the bytes of a saved game. */
public class SnapshotContents {
	byte[] Data;

	SnapshotContents(byte[] data) {
		Data = data;
	}

	public byte[] readFully() throws IOException {
		return Data.clone();
	}

	public void writeBytes(byte[] content) {
		Data = content.clone();
	}
}
