/*
 * One map holds the cloud for every client; a conflict is found by comparing version counters, and
 * its id is the file name, where the real service sends its own conflict id.
 */
package com.google.android.gms.games.snapshot;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.GamesStatusCodes;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Google Play services' Snapshots: one in-memory cloud of saved games, shared by
 * every client (a second client plays a second device). A commit made from a handle older than
 * another client's commit is kept as a conflict, which the committing client's next open reports
 * with both versions, under the snapshot's name as conflict id; resolveConflict stores the
 * snapshot it is given. A failed open carries no snapshot.
 */
public class Snapshots {
	public static class OpenSnapshotResult {
		private final Status Status;
		private final Snapshot Snapshot;
		private final Snapshot ConflictingSnapshot;
		private final String ConflictId;

		OpenSnapshotResult(Status status, Snapshot snapshot, Snapshot conflictingSnapshot, String conflictId) {
			Status = status;
			Snapshot = snapshot;
			ConflictingSnapshot = conflictingSnapshot;
			ConflictId = conflictId;
		}

		public Status getStatus() {
			return Status;
		}

		public Snapshot getSnapshot() {
			return Snapshot;
		}

		public Snapshot getConflictingSnapshot() {
			return ConflictingSnapshot;
		}

		public String getConflictId() {
			return ConflictId;
		}
	}

	public static class CommitSnapshotResult {
	}

	private final Map<String, Snapshot> Cloud = new HashMap<String, Snapshot>();
	private final Map<String, Snapshot> Conflicts = new HashMap<String, Snapshot>();

	public synchronized PendingResult<OpenSnapshotResult> open(GoogleApiClient client, String fileName, boolean createIfNotFound) {
		if (!client.isConnected())
			return Answer(GamesStatusCodes.STATUS_CLIENT_RECONNECT_REQUIRED, "STATUS_CLIENT_RECONNECT_REQUIRED", null, null, null);
		if (!Cloud.containsKey(fileName) && createIfNotFound)
			Cloud.put(fileName, new Snapshot(client, 0, new SnapshotMetadata(fileName, null, null), new byte[0]));
		Snapshot stored = Cloud.get(fileName);
		Snapshot conflict = Conflicts.get(fileName);
		if (stored == null)
			return Answer(GamesStatusCodes.STATUS_SNAPSHOT_NOT_FOUND, "STATUS_SNAPSHOT_NOT_FOUND", null, null, null);
		if (conflict != null && conflict.Client == client)
			return Answer(GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT, "STATUS_SNAPSHOT_CONFLICT",
					conflict.Copy(client, stored.Version), stored.Copy(client, stored.Version), fileName);
		return Answer(GamesStatusCodes.STATUS_OK, "STATUS_OK", stored.Copy(client, stored.Version), null, null);
	}

	public synchronized PendingResult<CommitSnapshotResult> commitAndClose(GoogleApiClient client, Snapshot snapshot, SnapshotMetadataChange metadataChange) {
		Snapshot committed = snapshot.Copy(client, snapshot.Version);
		committed.Metadata = metadataChange.ApplyTo(snapshot.getMetadata());
		String name = committed.getMetadata().getUniqueName();
		Snapshot stored = Cloud.get(name);
		if (stored != null && stored.Version > snapshot.Version && stored.Client != client)
			Conflicts.put(name, committed);
		else
			Store(client, committed);
		return new PendingResult<CommitSnapshotResult>(new CommitSnapshotResult());
	}

	/** Drops an opened snapshot without committing it; the in-memory copy needs no other release. */
	public void discardAndClose(GoogleApiClient client, Snapshot snapshot) {
	}

	/**
	 * Returns nothing and acts at once, where the real delete returns a pending result.
	 */
	public synchronized void delete(GoogleApiClient client, SnapshotMetadata metadata) {
		Cloud.remove(metadata.getUniqueName());
		Conflicts.remove(metadata.getUniqueName());
	}

	public synchronized PendingResult<OpenSnapshotResult> resolveConflict(GoogleApiClient client, String conflictId, Snapshot snapshot) {
		Conflicts.remove(conflictId);
		Store(client, snapshot);
		return open(client, conflictId, false);
	}

	/**
	 * Ignores its title, button flags and limit, which the real screen uses.
	 */
	public Intent getSelectSnapshotIntent(GoogleApiClient client, String title, boolean allowAddButton, boolean allowDelete, int maxSnapshots) {
		return new Intent("com.google.android.gms.games.SHOW_SELECT_SNAPSHOT");
	}

	private void Store(GoogleApiClient client, Snapshot snapshot) {
		String name = snapshot.getMetadata().getUniqueName();
		Snapshot stored = Cloud.get(name);
		Cloud.put(name, snapshot.Copy(client, stored == null ? 0 : stored.Version + 1));
	}

	private static PendingResult<OpenSnapshotResult> Answer(int statusCode, String statusMessage, Snapshot snapshot, Snapshot conflictingSnapshot, String conflictId) {
		return new PendingResult<OpenSnapshotResult>(new OpenSnapshotResult(new Status(statusCode, statusMessage), snapshot, conflictingSnapshot, conflictId));
	}
}
