package com.FireproofStudios.TheRoom2;

import android.content.Intent;

import com.unity3d.player.UnityPlayerNativeActivity;

/**
 * The game's activity. Unity's player activity sets it as UnityPlayer.currentActivity; each
 * activity result is handed on to the registered listener.
 */
public class TheRoom2NativeActivity extends UnityPlayerNativeActivity {
	public interface ActivityResultListener {
		void onActivityResult(int requestCode, int resultCode, Intent data);
	}

	private ActivityResultListener ResultListener = null;

	public void setActivityResultListener(ActivityResultListener listener) {
		ResultListener = listener;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (ResultListener != null)
			ResultListener.onActivityResult(requestCode, resultCode, data);
	}
}
