package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for Unity's engine player (com.unity3d.player.UnityPlayer): holds the game's activity
 * and, in place of the engine's scripts, prints each message sent to the game and keeps it in
 * Messages as "object.method(message)", oldest first.
 */
public class UnityPlayer {
	public static Activity currentActivity;
	public static final List<String> Messages = Collections.synchronizedList(new ArrayList<String>());

	public static void UnitySendMessage(String gameObject, String method, String message) {
		String line = gameObject + "." + method + "(" + message + ")";
		System.out.println("UnitySendMessage " + line);
		Messages.add(line);
	}
}
