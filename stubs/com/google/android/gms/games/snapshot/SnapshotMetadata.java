package com.google.android.gms.games.snapshot;

import android.graphics.Bitmap;

/** Stand-in for Google Play services' SnapshotMetadata: a saved game's name, description and cover image. */
public class SnapshotMetadata {
	private final String UniqueName;
	private final String Description;
	private final Bitmap CoverImage;

	SnapshotMetadata(String uniqueName, String description, Bitmap coverImage) {
		UniqueName = uniqueName;
		Description = description;
		CoverImage = coverImage;
	}

	public String getUniqueName() {
		return UniqueName;
	}

	public String getDescription() {
		return Description;
	}

	public Bitmap getCoverImage() {
		return CoverImage;
	}
}
