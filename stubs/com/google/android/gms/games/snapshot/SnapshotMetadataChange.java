/*
 * Only description and cover image can be set, unlike the real builder, which also sets played
 * time and progress value.
 */
package com.google.android.gms.games.snapshot;

import android.graphics.Bitmap;

/** Stand-in for Google Play services' SnapshotMetadataChange: what a commit changes in the metadata. */
public final class SnapshotMetadataChange {
	private final String Description;
	private final Bitmap CoverImage;

	private SnapshotMetadataChange(String description, Bitmap coverImage) {
		Description = description;
		CoverImage = coverImage;
	}

	SnapshotMetadata ApplyTo(SnapshotMetadata metadata) {
		return new SnapshotMetadata(metadata.getUniqueName(),
				Description != null ? Description : metadata.getDescription(),
				CoverImage != null ? CoverImage : metadata.getCoverImage());
	}

	public static final class Builder {
		private String Description;
		private Bitmap CoverImage;

		public Builder setDescription(String description) {
			Description = description;
			return this;
		}

		public Builder setCoverImage(Bitmap coverImage) {
			CoverImage = coverImage;
			return this;
		}

		public SnapshotMetadataChange build() {
			return new SnapshotMetadataChange(Description, CoverImage);
		}
	}
}
