package com.google.android.gms.games;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.snapshot.Snapshots;

/**
 * Stand-in for Google Play services' Games: the API and scope a client is built with, and the
 * player's achievements and saved games. A run may replace Snapshots and Achievements with new,
 * empty ones.
 */
public final class Games {
	public static final Api API = new Api();
	public static final Scope SCOPE_GAMES = new Scope();
	public static Snapshots Snapshots = new Snapshots();
	public static Achievements Achievements = new Achievements();
}
