/*
 * Entry point the Unity side calls to use Google Play services: it forwards sign-in, sign-out and
 * achievement calls to the GooglePlayWrapper singleton and reports sign-in results back to Unity.
 * Initialise must run before the sign-in callbacks, because it stores the Unity object that
 * receives ProcessAuthenticationAndroid with true or false. Initialise also registers the wrapper
 * as the activity's result listener. The static Instance is set by the first constructor call, and
 * the other classes use it to reach the current activity.
 */
package com.unity3d.plugin.googleplayplugin;

import android.content.Context;
import android.util.Log;

import com.FireproofStudios.TheRoom2.TheRoom2NativeActivity;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.unity3d.player.UnityPlayer;

public class GooglePlayConnection 
{
	//main class variables
	public static String LogTag = "Unity";
	public static GooglePlayConnection Instance = null;
	private TheRoom2NativeActivity UnityActivity = null;
	private String CallbackObjectName = null;
	
	//constructor
	public GooglePlayConnection()
	{
		// A second construction is only logged; Instance keeps pointing at the first object.
		if (Instance != null)
			System.err.println("Trying to create 2nd Instance of GooglePlayConnection");
		else
			Instance = this;
 	}
	
	//sets the callback object and activity and registers with the wrapper
	public void Initialise(String callbackObject)
	{	
		Log("Initialising google play connection");
		CallbackObjectName = callbackObject;
		// The current Unity activity must be the game's own activity subclass, or this cast
		// throws.
		UnityActivity = (TheRoom2NativeActivity)UnityPlayer.currentActivity;
		GooglePlayWrapper.GetInstance().GooglePlayConnectionInstance = this;
		UnityActivity.setActivityResultListener(GooglePlayWrapper.GetInstance());
	}
	
	public boolean IsSignedIn()
	{
		boolean result = false;
		// Returns false when the wrapper singleton is null.
		if (GooglePlayWrapper.GetInstance() != null)
			result = GooglePlayWrapper.GetInstance().IsSignedIn();
		return result;
	}
	
	//log
	public static void Log(String message)
	{
		Log.i(LogTag, message);
	}
	
	public static void Error(String message)
	{
		Log.e(LogTag,message);
	}
		
	public boolean IsServiceAvailable()
	{
		// Falls back to the current activity when Initialise has not run yet.
		if (UnityActivity == null)
		{
			Error("UnityActivity not set");	
			UnityActivity = (TheRoom2NativeActivity)UnityPlayer.currentActivity;
		}
		return (GooglePlayServicesUtil.isGooglePlayServicesAvailable(UnityActivity) == ConnectionResult.SUCCESS);
	}
	
	public void UserSignIn()
	{
		GooglePlayWrapper.GetInstance().BeginSignIn();
	}
	
	public void UserSignOut()
	{
		GooglePlayWrapper.GetInstance().SignOut();
	}
	
	public void UnlockAchievement(String achievementId)
	{
		GooglePlayWrapper.GetInstance().UnlockAchievement(achievementId);
	}
	
	public void ShowAchievements()
	{
		GooglePlayWrapper.GetInstance().ShowAchievements();
	}
	
	//call back when sign in has failed
	public void onSignInFailed() 
	{
		Log("GooglePlayConnection onSignInFailed");
		// Sent to the object name given to Initialise, which is null until Initialise runs.
		UnityPlayer.UnitySendMessage(CallbackObjectName, "ProcessAuthenticationAndroid", "false");
	}
	
	//call back when signed in 
	public void onSignInSucceeded() 
	{
		Log("GooglePlayConnection onSignInSucceeded");	
		UnityPlayer.UnitySendMessage(CallbackObjectName, "ProcessAuthenticationAndroid", "true");
	}
	
	public Context GetContext()
	{
		return UnityPlayer.currentActivity;	
	}
}
