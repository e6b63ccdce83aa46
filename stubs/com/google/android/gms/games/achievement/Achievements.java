/*
 * unlock ignores its client and only records the id locally.
 */
package com.google.android.gms.games.achievement;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/** Stand-in for Google Play services' Achievements: records the player's unlocked ids. */
public class Achievements {
	public final Set<String> Unlocked = Collections.synchronizedSet(new HashSet<String>());

	public void unlock(GoogleApiClient client, String id) {
		Unlocked.add(id);
	}

	public Intent getAchievementsIntent(GoogleApiClient client) {
		return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS");
	}
}
