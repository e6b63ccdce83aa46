/*
 * Signs the game in to Google Play games services through one shared GoogleApiClient, and moves
 * saved-game snapshots for a fixed set of cloud slots between the service and the CloudSave and
 * GooglePlayConnection objects it reports to. GetInstance creates the single wrapper, whose
 * constructor builds the client; BeginSignIn connects it, and the connection callbacks report
 * sign-in success or failure. Slot loads run one at a time: StartLoadingCloudSave opens a
 * snapshot, onResult routes the asynchronous answer to ProcessSnapshotResult, and loads asked for
 * mid-load wait in DownloadRequested until UpdateCloudSaveDownloading is called. Saving, deleting
 * and conflict resolution work on the snapshot cached per slot by the last open, and each is
 * refused while a CloudSaveMigration is running. The callbacks dereference CloudSaveInstance and
 * GooglePlayConnectionInstance, so both need to be set before sign-in starts.
 */
package com.unity3d.plugin.googleplayplugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.FireproofStudios.TheRoom2.TheRoom2NativeActivity;
import com.google.android.gms.appstate.AppStateManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.games.snapshot.Snapshots;
import com.google.android.gms.plus.Plus;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;

public class GooglePlayWrapper implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
		ResultCallback<Snapshots.OpenSnapshotResult>, TheRoom2NativeActivity.ActivityResultListener {
	
	/**
	 * Sizes the per-slot arrays when the wrapper is created, so valid slot indices are 0 to 8; the
	 * arrays keep their size if this value changes later.
	 */
	public static int MAX_CLOUD_SAVE_SLOTS = 9;
	
	/**
	 * Request codes for startActivityForResult; onActivityResult acts only on the
	 * connection-resolution code.
	 */
	private static final int RC_SAVED_GAMES = 9009;
	private static final int REQUEST_ACHIEVEMENTS = 1001;
	private static final int REQUEST_CODE_RESOLVE_GOOGLE_PLAY_CONNECTION_ERR = 7;

	public CloudSave CloudSaveInstance = null;
	public GooglePlayConnection GooglePlayConnectionInstance = null;
	
	private static GooglePlayWrapper Instance = null;
	
	/**
	 * Null until StartMigrating runs, which IsMigrating reads as not migrating.
	 */
	private CloudSaveMigration CloudSaveMigration;
	/**
	 * Snapshot from the slot's last successful or conflicting open; SaveToCloud, DeleteCloudSave
	 * and ResolveCloudSave all work on it.
	 */
	private Snapshot[] Snapshots = new Snapshot[MAX_CLOUD_SAVE_SLOTS];
	/**
	 * Slots asked for while another load was running; UpdateCloudSaveDownloading starts them
	 * later.
	 */
	private boolean[] DownloadRequested = new boolean[MAX_CLOUD_SAVE_SLOTS];
	/**
	 * Set when a slot's load fails; StartLoadingCloudSave skips the slot until a later successful
	 * open of it or a new connection clears the flag.
	 */
	private boolean[] SlotError = new boolean[MAX_CLOUD_SAVE_SLOTS];
	private boolean IsLoadInProgress = false;
	/**
	 * Only the open result for this slot ends the load in progress.
	 */
	private int LoadingSlot = 0;
	
	public GoogleApiClient GoogleApiClient;
	
	public GooglePlayWrapper() {
		GooglePlayConnection.Log("Creating GoogleApiClient");
		// The client is tied to UnityPlayer.currentActivity as it is at construction, and this
		// wrapper takes both its connection and failure callbacks.
		GoogleApiClient = new GoogleApiClient.Builder(UnityPlayer.currentActivity)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.addApi(AppStateManager.API)
				.addScope(AppStateManager.SCOPE_APP_STATE)
				.addApi(Plus.API)
				.addScope(Plus.SCOPE_PLUS_LOGIN)
				.addApi(Games.API)
				.addScope(Games.SCOPE_GAMES)
				.addApi(Drive.API)
				.addScope(Drive.SCOPE_APPFOLDER)
				.build();
	}
	
	/**
	 * Creates the wrapper on the first call and returns that same one afterwards.
	 */
	public static GooglePlayWrapper GetInstance() {
		if (Instance == null) {
			GooglePlayConnection.Log("Creating GooglePlayWrapper");
			Instance = new GooglePlayWrapper();
		}
		
		return Instance;
	}

	public boolean AreGooglePlayServicesEnabled() {
		// Any status other than SUCCESS, such as services missing or needing an update, gives
		// false.
		return GooglePlayServicesUtil.isGooglePlayServicesAvailable(UnityPlayer.currentActivity) == ConnectionResult.SUCCESS;
	}

	public boolean IsSignedIn() {
		// Signed-in means only that the client is connected, so it turns false after SignOut or a
		// suspended connection.
		return GoogleApiClient.isConnected();
	}
	
	public void BeginSignIn() {
		GooglePlayConnection.Log("Begin sign in");
		// The outcome arrives later, in onConnected or onConnectionFailed.
		GoogleApiClient.connect();
	}
	
	public static boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager =
		        (ConnectivityManager) UnityPlayer.currentActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		// No active network gives null info and so false.
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}
	
	public void SignOut() {
		GooglePlayConnection.Log("Sign out");
		// Cached snapshots and slot flags are kept here; onConnected resets the flags on the next
		// connect.
		GoogleApiClient.disconnect();
	}
	
	@Override
	public void onConnectionFailed(ConnectionResult result) {
		GooglePlayConnection.Log("Connection failed: " + result);
		// A failure with a resolution starts it, and its outcome arrives in onActivityResult under
		// request code 7. Any other failure fails the sign-in at once.
		if (result.hasResolution()) {
			try {
				GooglePlayConnection.Log("Attempting to resolve");
				result.startResolutionForResult(UnityPlayer.currentActivity, REQUEST_CODE_RESOLVE_GOOGLE_PLAY_CONNECTION_ERR);
			} catch (IntentSender.SendIntentException e) {
				GooglePlayConnection.Log("Exception while trying to resolve connection failure: " + e.getMessage());
				GooglePlayConnectionInstance.onSignInFailed();
			}
		}
		else {
			GooglePlayConnectionInstance.onSignInFailed();
		}
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		GooglePlayConnection.Log("Connected!");
		GooglePlayConnectionInstance.onSignInSucceeded();
		
		// A new connection drops queued requests and earlier slot errors, so a slot that failed in
		// the previous session can be loaded again; the cached snapshots are not cleared.
		IsLoadInProgress = false;
		for (int i=0; i<MAX_CLOUD_SAVE_SLOTS; i++) {
			DownloadRequested[i] = false;
			SlotError[i] = false;
		}
	}

	@Override
	public void onConnectionSuspended(int cause) {
		GooglePlayConnection.Log("Connection suspended: " + cause);
	}
	
	/**
	 * Handles the outcome of a started resolution: RESULT_OK reconnects, which may fail and
	 * resolve again, while a cancel is reported to CloudSave as a network error.
	 */
	private void OnGooglePlayConnectionResolved(int resultCode) {
		if (resultCode == Activity.RESULT_OK) {
			BeginSignIn();
		}
		else {
			CloudSaveInstance.OnNetworkError();
		}
	}
	
	public void StartMigrating(String callbackName, String metaDataDescription, int metaDataImageWidth, int metaDataImageHeight, int[] metaDataImageData) {
		// Each call replaces the migration object, which gets the slot count and the cover
		// metadata and calls back through its reference to this wrapper.
		CloudSaveMigration = new CloudSaveMigration();
		CloudSaveMigration.GooglePlayWrapperInstance = this;
		CloudSaveMigration.StartMigrating(MAX_CLOUD_SAVE_SLOTS, callbackName, metaDataDescription, metaDataImageWidth, metaDataImageHeight, metaDataImageData);
	}

	public boolean IsMigrating() {
		return (CloudSaveMigration != null) ? CloudSaveMigration.IsMigrating() : false;
	}
	
	/**
	 * Checks run in order: migration, earlier slot error, busy, then start. For example, while
	 * slot 2 loads a request for slot 5 only sets DownloadRequested[5], and slot 5 starts once
	 * onResult for slot 2 clears IsLoadInProgress and UpdateCloudSaveDownloading runs.
	 */
	public void StartLoadingCloudSave(int slotIndex) {
		if (IsMigrating()) {
			GooglePlayConnection.Error("Trying to load cloud save while we're still migrating");
		}
		else if (SlotError[slotIndex]) {
			GooglePlayConnection.Error("Not loading slot " + slotIndex + " because of previous error");
		}
		else if (IsLoadInProgress) {
			// Mark as requested and process in update function
			DownloadRequested[slotIndex] = true;
		}
		else {
			GooglePlayConnection.Log("StartLoadingCloudSave " + slotIndex);
			
			try {
				// Set before the open so onResult can match its result to LoadingSlot; the open
				// creates the snapshot if the slot has none yet.
				IsLoadInProgress = true;
				LoadingSlot = slotIndex;
				DownloadRequested[slotIndex] = false;
				Games.Snapshots.open(GoogleApiClient, SlotToSaveName(slotIndex), true).setResultCallback(this);
			} catch (Exception e) {
				GooglePlayConnection.Log("Exception while trying to load: " + e.getMessage());
				IsLoadInProgress = false;
				DownloadRequested[slotIndex] = false;
				// A failed open marks the slot in error, so it is not retried until the flag is
				// cleared.
				SlotError[slotIndex] = true;
				CloudSaveInstance.OnSlotLoadError(slotIndex);
			}
		}
	}
	
	/**
	 * Meant to be polled. Slots start in index order; once one starts, later requested slots in
	 * the same pass stay queued because IsLoadInProgress is now set, unless that open threw.
	 */
	public void UpdateCloudSaveDownloading() {
		if (!IsMigrating() && !IsLoadInProgress) {
			for (int i=0; i<MAX_CLOUD_SAVE_SLOTS; i++) {
				if (DownloadRequested[i]) {
					StartLoadingCloudSave(i);
				}
			}
		}
	}

	@Override
	public void onResult(Snapshots.OpenSnapshotResult result) {
		// A failed open carries no snapshot, so it is taken as the result of the load in progress.
		String name = (result.getSnapshot() != null) ? result.getSnapshot().getMetadata().getUniqueName()
				: (IsLoadInProgress ? SlotToSaveName(LoadingSlot) : "");
		// Cleared first so that UpdateCloudSaveDownloading can start the next queued slot even if
		// processing below throws. Every open, reopen and conflict resolution in this class
		// reports here, and only the result for the slot being loaded ends the load.
		if (name.equals(SlotToSaveName(LoadingSlot))) {
			IsLoadInProgress = false;
		}
		
		try {
			GooglePlayConnection.Log("OpenSnapshotResult " + result.getStatus().getStatusMessage() + " name: " + name);
			// A name such as "CloudSave_3" splits into "CloudSave" and "3", giving slot 3; other
			// names, including the empty fallback, are ignored.
			String[] tokens = name.split("_");
			GooglePlayConnection.Log("NameStart " + tokens[0]);
			if (tokens[0].equals("CloudSave")) {
				int slotIndex = Integer.parseInt(tokens[1]);
				// The slot's queued request is dropped because this result already holds its
				// current data.
				DownloadRequested[slotIndex] = false;
				GooglePlayConnection.Log("SlotIndex " + slotIndex);
				ProcessSnapshotResult(slotIndex, result, 0);
			}
		} catch (IOException e) {
			GooglePlayConnection.Error("Exception processing snapshot result: " + e.getMessage());
			e.printStackTrace();
		}
	}
	
	/**
	 * Handles three outcomes: success passes the bytes to CloudSave, a conflict passes both
	 * versions, and anything else or any exception marks the slot in error.
	 */
	private void ProcessSnapshotResult(int slotIndex, Snapshots.OpenSnapshotResult result, int retryCount) throws IOException {
		boolean success = true;
		
		try {
			if (result.getStatus().isSuccess()) {
				GooglePlayConnection.Log("Snapshot open successful: " + result.getStatus().getStatusMessage());
				Snapshots[slotIndex] = result.getSnapshot();
				if (Snapshots[slotIndex] != null) {
					// readFully reads the whole snapshot content into one array for OnSaveLoaded.
					byte[] data = Snapshots[slotIndex].getSnapshotContents().readFully();
					CloudSaveInstance.OnSaveLoaded(slotIndex, data);
					
					SlotError[slotIndex] = false;
				}
				else {
					GooglePlayConnection.Error("Snapshot result was null");
					// This path reports the error without setting SlotError, so the slot can still
					// be loaded again.
					CloudSaveInstance.OnSlotLoadError(slotIndex);
				}
			}
			else if (result.getStatus().getStatusCode() == GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT) {
				GooglePlayConnection.Log("Snapshot conflict detected: " + result.getStatus().getStatusMessage());
				// The cached snapshot becomes the result's snapshot; either side's data stays null
				// when it has no contents, and the conflict id goes to the game so it can pick a
				// version and call ResolveCloudSave.
				Snapshots[slotIndex] = result.getSnapshot();
				Snapshot conflictSnapshot = result.getConflictingSnapshot();
				
				byte[] snapshotData = null;
				byte[] conflictSnapshotData = null;
				
				if (Snapshots[slotIndex] != null && Snapshots[slotIndex].getSnapshotContents() != null)
				{
					snapshotData = Snapshots[slotIndex].getSnapshotContents().readFully();
				}
				if (conflictSnapshot != null && conflictSnapshot.getSnapshotContents() != null)
				{
					conflictSnapshotData = conflictSnapshot.getSnapshotContents().readFully();
				}
				
				CloudSaveInstance.OnCloudSaveConflict(slotIndex, snapshotData, conflictSnapshotData, result.getConflictId());
			}
			else {
				// Any other status, for example a network failure, counts as a failed load.
				success = false;
			}
		}
		catch (Exception e) {
			GooglePlayConnection.Log("Exception processing snapshot result: " + e.getMessage());
			success = false;
		}
		if (!success) {
			GooglePlayConnection.Error("Error while loading: " + result.getStatus().getStatusMessage());
	
			DownloadRequested[slotIndex] = false;
			SlotError[slotIndex] = true;
			CloudSaveInstance.OnSlotLoadError(slotIndex);
		}
	}

	public boolean HasSlotError(int slot) {
		return SlotError[slot];
	}
	
	/**
	 * Returns true only when the write and commit were issued; the commit result is not awaited.
	 * With no cached snapshot it opens the slot instead and returns false, so the caller must save
	 * again after the load arrives.
	 */
	public boolean SaveToCloud(int slotIndex, byte[] data, String description, int imageWidth, int imageHeight, int[] imageData) {
		boolean saved = false;
	    	
		if (IsMigrating()) {
			GooglePlayConnection.Error("Trying to save to cloud while we're still migrating");
		}
		else {
			GooglePlayConnection.Log("SaveToCloud " + slotIndex + " desciption ");
		
			if (Snapshots[slotIndex] == null) {
				GooglePlayConnection.Error("Snapshot is null, trying to open");
	    		Games.Snapshots.open(GoogleApiClient, SlotToSaveName(slotIndex), true).setResultCallback(this);
			}
			else {
				try {
					// An imageData array shorter than imageWidth × imageHeight makes createBitmap
					// throw, which is caught below, and nothing is written.
					Bitmap bitmapImage = Bitmap.createBitmap(imageData, imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
					WriteSnapshot(Snapshots[slotIndex], data, bitmapImage, description);
	    				
					// The commit closes the cached snapshot, so the slot is reloaded at once to
					// cache a fresh open one for the next save.
					StartLoadingCloudSave(slotIndex);
					saved = true;
				} catch (Exception e) {
					GooglePlayConnection.Error("Exception while trying to save: " + e.getMessage());
					e.printStackTrace();
				}
			}
		}
		return saved;
	}
	
	/**
	 * Slot 4 gives "CloudSave_4", the form onResult parses back into a slot index.
	 */
	public static String SlotToSaveName(int slotIndex) {
		return "CloudSave_" + slotIndex;
	}
	
	/**
	 * Writes the bytes and changes metadata only when the description differs, so a save with the
	 * same description keeps the old cover image. The commit is returned without a callback
	 * attached.
	 */
	public PendingResult<Snapshots.CommitSnapshotResult> WriteSnapshot(Snapshot snapshot, byte[] data, Bitmap coverImage, String desc) {
		if (data == null) {
			GooglePlayConnection.Error("Writing snapshot with null data");
		}
		if (snapshot == null) {
			GooglePlayConnection.Error("Trying to write snapshot but snapshot is null");
		}
		
		snapshot.getSnapshotContents().writeBytes(data);

		// Check meta data
		String currentDescription = "";
		if (snapshot.getMetadata() != null && snapshot.getMetadata().getDescription() != null) {
			currentDescription = snapshot.getMetadata().getDescription();
		}
			
		SnapshotMetadataChange.Builder metadataChangeBuilder = new SnapshotMetadataChange.Builder();
		if (!desc.equals(currentDescription)) {
			GooglePlayConnection.Log("Setting meta data");
			metadataChangeBuilder = metadataChangeBuilder.setCoverImage(coverImage).setDescription(desc);
		}
		SnapshotMetadataChange metadataChange = metadataChangeBuilder.build();
			
		// Commit the operation
		return Games.Snapshots.commitAndClose(GoogleApiClient, snapshot, metadataChange);
	}
	
	public void DeleteCloudSave(int slotIndex) {
		if (IsMigrating()) {
			GooglePlayConnection.Error("Trying to delete from cloud while we're still migrating");
		}
		else {
			GooglePlayConnection.Log("DeleteCloudSave " + slotIndex);
		
			if (Snapshots[slotIndex] != null) {
				// The delete result is not awaited; reopening with create caches a fresh snapshot
				// for the slot, which reports through onResult.
				Games.Snapshots.delete(GoogleApiClient, Snapshots[slotIndex].getMetadata());
				Games.Snapshots.open(GoogleApiClient, SlotToSaveName(slotIndex), true).setResultCallback(this);
			}
			else {
				GooglePlayConnection.Error("Can't delete snapshot because it's null");
			}
		}
	}
	
	/**
	 * With resolvedSave, its bytes are written into the cached snapshot before resolving; with
	 * null, the cached snapshot's content is kept as the winner. The resolution result comes back
	 * to onResult, which may report a further conflict.
	 */
	public void ResolveCloudSave(int slotIndex, byte[] resolvedSave, String conflictId) {
		try {
			if (IsMigrating()) {
				GooglePlayConnection.Error("Trying to resolve cloud save while we're still migrating");
			}
			else {
				GooglePlayConnection.Log("ResolveCloudSave " + slotIndex);
				Snapshot snapshot = Snapshots[slotIndex];
				if (resolvedSave != null) {
					if (snapshot == null) {
						GooglePlayConnection.Error("Snapshot is null - resolve failed");
						return;
					}
					else {
						snapshot.getSnapshotContents().writeBytes(resolvedSave);
					}
				}
				Games.Snapshots.resolveConflict(GoogleApiClient, conflictId, snapshot).setResultCallback(this);
			}
		}
		catch (Exception e) {
			GooglePlayConnection.Log("Exception while trying to resolve cloud save: " + e.getMessage());
		}
	}
	
	public void ShowSavedGamesUI() {
		GooglePlayConnection.Log("ShowSavedGamesUI");
		// Set up the UI
		int maxNumberOfSavedGamesToShow = 5;
	
		// allowAddButton = Set to true to display the "+" button that allows creating new saved games
		// allowDelete = Set to true to allow deleting saved games by a button
		Intent savedGamesIntent = Games.Snapshots.getSelectSnapshotIntent(GoogleApiClient,
				"See My Saves", true, true, maxNumberOfSavedGamesToShow);
		
		UnityPlayer.currentActivity.startActivityForResult(savedGamesIntent, RC_SAVED_GAMES);
	}
	
	public void UnlockAchievement(String id) {
		GooglePlayConnection.Log("UnlockAchievement " + id);
		// The unlock result is not observed.
		Games.Achievements.unlock(GoogleApiClient, id);
	}
	
	public void ShowAchievements() {
		GooglePlayConnection.Log("ShowAchievements");
		UnityPlayer.currentActivity.startActivityForResult(Games.Achievements.getAchievementsIntent(GoogleApiClient), REQUEST_ACHIEVEMENTS);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the connection-resolution code is handled; the achievements and saved-games screens
		// return here with no effect.
		switch (requestCode) {
		case REQUEST_CODE_RESOLVE_GOOGLE_PLAY_CONNECTION_ERR:
			OnGooglePlayConnectionResolved(resultCode);
			break;
		}
	}
}
