/*
 * Tests the Google Play plug-in's connection, alert, achievement, cloud-save and migration calls
 * under Robolectric, against in-memory Play services classes. Before each test, every static the
 * plug-in and the cloud keep is reset, then a game activity is set up, a connection is initialised
 * with the callback object "Callbacks", and a second client is connected to read and write the
 * shared cloud as another device would. Sign-ins, loads and result callbacks are posted to the
 * main looper, so each step that starts work is followed by idle() before its outcome is asserted.
 * UnityPlayer.Messages records each message the plug-in sends to Unity, and most checks on it
 * compare the whole list.
 */
package com.unity3d.plugin.googleplayplugin;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.FireproofStudios.TheRoom2.TheRoom2NativeActivity;
import com.google.android.gms.appstate.AppStateManager;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.games.snapshot.Snapshots;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayPluginTest {
	/**
	 * Cover pixels for the 2 by 1 image that the save calls ask for with width 2 and height 1;
	 * saveWritesFileDescriptionAndCoverImage reads pixel (1, 0) back and expects the second entry.
	 */
	private static final int[] PIXELS = { 0xffff0000, 0xff0000ff };
	private TheRoom2NativeActivity activity;
	private GooglePlayConnection connection;
	private CloudSave cloudSave;
	/**
	 * Another client on the same cloud: its commits raise the stored version and record it as the
	 * committer, so a later commit from the plug-in's older handle becomes a conflict.
	 */
	private GoogleApiClient secondDevice;

	@Before
	public void startGame() throws Exception {
		// The plug-in's singletons and the stand-ins' cloud live for the whole JVM: start each test afresh.
		Field wrapper = GooglePlayWrapper.class.getDeclaredField("Instance");
		// The field is looked up as declared and made accessible, so it can be cleared whatever
		// its access modifier.
		wrapper.setAccessible(true);
		wrapper.set(null, null);
		GooglePlayConnection.Instance = null;
		// Fresh stores drop the saved games and unlocked ids left by earlier tests in this JVM.
		Games.Snapshots = new Snapshots();
		Games.Achievements = new Achievements();
		AppStateManager.Stored.clear();
		// Cleared so that exact comparisons of Messages see only this test's replies.
		UnityPlayer.Messages.clear();

		// setup() runs the activity through its start-up calls; the first test checks that this
		// makes it UnityPlayer.currentActivity.
		activity = Robolectric.buildActivity(TheRoom2NativeActivity.class).setup().get();
		connection = new GooglePlayConnection();
		cloudSave = new CloudSave();
		connection.Initialise("Callbacks");
		// No API is added, which the in-memory client does not check.
		secondDevice = new GoogleApiClient.Builder(activity).build();
		secondDevice.connect();
		// connect() only posts the sign-in, and open() answers STATUS_CLIENT_RECONNECT_REQUIRED
		// with no snapshot to an unconnected client, so without this idle writeCloud would fail on
		// a null snapshot.
		idle();
	}

	// One test for each feature the game uses.

	@Test
	public void startMakesActivityCurrentAndHandsResultsToWrapper() {
		assertSame(activity, UnityPlayer.currentActivity);
		// Request code 7 is the one the sign-in resolution is started with (see
		// signInFailureStartsResolutionAndReportsItsOutcome); RESULT_OK under it is expected to
		// end in a signed-in connection once the looper runs.
		shadowOf(activity).callOnActivityResult(7, Activity.RESULT_OK, null);
		idle();
		assertTrue(connection.IsSignedIn());
	}

	@Test
	public void initialiseRegistersCallbackObjectAndNewestCloudSave() {
		// Made after the set-up's CloudSave; the canceled result below is expected to flag a
		// network error on this newest one only.
		CloudSave newest = new CloudSave();
		// A second Initialise replaces the callback object, so the sign-in reply is addressed to
		// "Other".
		connection.Initialise("Other");
		signIn();
		assertEquals(Arrays.asList("Other.ProcessAuthenticationAndroid(true)"), UnityPlayer.Messages);
		shadowOf(activity).callOnActivityResult(7, Activity.RESULT_CANCELED, null);
		assertTrue(newest.DidNetworkErrorOccur());
		assertFalse(cloudSave.DidNetworkErrorOccur());
	}

	@Test
	public void serviceAndNetworkChecks() {
		assertFalse(connection.IsServiceAvailable());
		assertFalse(GooglePlayWrapper.GetInstance().AreGooglePlayServicesEnabled());
		PackageInfo playServices = new PackageInfo();
		playServices.packageName = "com.google.android.gms";
		// Play services count as available only once their package is installed on the shadow
		// package manager.
		shadowOf(activity.getPackageManager()).installPackage(playServices);
		assertTrue(connection.IsServiceAvailable());
		assertTrue(GooglePlayWrapper.GetInstance().AreGooglePlayServicesEnabled());

		assertTrue(GooglePlayWrapper.isNetworkAvailable());
		// Robolectric starts with an active, connected network; clearing it makes the network
		// check fail.
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertFalse(GooglePlayWrapper.isNetworkAvailable());
	}

	@Test
	public void signInRepliesTrue() {
		connection.UserSignIn();
		// Still false because connect() has only posted the sign-in; it completes during idle().
		assertFalse(connection.IsSignedIn());
		idle();
		assertTrue(connection.IsSignedIn());
		assertEquals(Arrays.asList("Callbacks.ProcessAuthenticationAndroid(true)"), UnityPlayer.Messages);
	}

	@Test
	public void signInFailureStartsResolutionAndReportsItsOutcome() {
		// The flag affects one connect() only, which clears it, and makes that connection fail
		// with a sign-in resolution.
		GoogleApiClient.FailNextConnection = true;
		connection.UserSignIn();
		idle();
		// Robolectric records the resolution started through startIntentSenderForResult, and with
		// it its request code.
		assertEquals(7, shadowOf(activity).getLastIntentSenderRequest().requestCode);
		assertFalse(connection.IsSignedIn());
		shadowOf(activity).callOnActivityResult(7, Activity.RESULT_CANCELED, null);
		assertTrue(cloudSave.DidNetworkErrorOccur());
		cloudSave.ClearNetworkError();
		assertFalse(cloudSave.DidNetworkErrorOccur());

		// Starting the resolution now throws SendIntentException, after which the test expects a
		// false authentication reply.
		shadowOf(activity).setThrowIntentSenderException(true);
		GoogleApiClient.FailNextConnection = true;
		connection.UserSignIn();
		idle();
		assertEquals(Arrays.asList("Callbacks.ProcessAuthenticationAndroid(false)"), UnityPlayer.Messages);

		// A failure with no resolution, such as having no network, fails the sign-in at once.
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		connection.UserSignIn();
		idle();
		// The list grows from one entry to two: the failure with no resolution sends one more
		// reply, and no resolution is started.
		assertEquals(2, UnityPlayer.Messages.size());
	}

	@Test
	public void signOut() {
		signIn();
		connection.UserSignOut();
		// Asserted with no idle: signing out takes effect at once.
		assertFalse(connection.IsSignedIn());
	}

	@Test
	public void achievementsUnlockAndShow() {
		signIn();
		connection.UnlockAchievement("first_puzzle");
		assertTrue(Games.Achievements.Unlocked.contains("first_puzzle"));
		connection.ShowAchievements();
		// The achievements screen is started for a result under request code 1001.
		assertEquals(1001, shadowOf(activity).getNextStartedActivityForResult().requestCode);
	}

	@Test
	public void savedGamesScreen() {
		signIn();
		cloudSave.ShowSavedGamesUI();
		// The saved-games screen uses request code 9009.
		assertEquals(9009, shadowOf(activity).getNextStartedActivityForResult().requestCode);
	}

	@Test
	public void cloudDirectoryIsMadeUnderFilesDir() {
		String directory = cloudSave.GetCloudDirectory();
		// The directory is expected as the absolute path of "CloudSave" under the app's files
		// directory, and it must already exist.
		assertEquals(new File(activity.getFilesDir(), "CloudSave").getAbsolutePath(), directory);
		assertTrue(new File(directory).isDirectory());
	}

	@Test
	public void alertsReplyToTheirCallbacks() {
		cloudSave.DisplaySaveChangedAlert("Saved", "Your save changed", "OK");
		assertFalse(cloudSave.SaveChangedAlertDismissed());
		// Clicking only queues the dialog's handling, so the flag is checked after idle().
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(cloudSave.SaveChangedAlertDismissed());

		cloudSave.DisplayLocalToCloudAlert("Cloud", "Upload?", "Yes", "No", "Menu");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		cloudSave.DisplaySignOutAlert("Sign out", "Sure?", "Yes", "No", "Menu");
		// Backing out of the dialog counts as declining: the reply carries false.
		ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
		idle();
		// Both replies go to "Menu", the object passed as each alert's last argument.
		assertEquals(Arrays.asList("Menu.LocalToCloudAlertClosed(true)", "Menu.SignOutAlertClosed(false)"), UnityPlayer.Messages);
	}

	@Test
	public void loadWritesCloudCopyAndReportsUpdateOnce() throws Exception {
		// The second device is already connected by the set-up, so the cloud can be filled before
		// this connection signs in.
		writeCloud(1, "from the cloud");
		signIn();
		String path = path("slot1");
		cloudSave.UpdateFileFromCloud(1, path);
		// The load is marked as downloading as soon as it is asked for, before the looper runs.
		assertTrue(cloudSave.IsFileDownloading(1));
		idle();
		assertEquals("from the cloud", read(path));
		assertFalse(cloudSave.IsFileDownloading(1));
		assertTrue(cloudSave.IsFileDownloaded(1));
		assertEquals(1, cloudSave.GetNumFilesUpdated());
		// Reading the updated flag consumes it: true once, then false, and the count falls from 1
		// to 0.
		assertTrue(cloudSave.HasFileBeenUpdated(1));
		assertFalse(cloudSave.HasFileBeenUpdated(1));
		assertEquals(0, cloudSave.GetNumFilesUpdated());
	}

	@Test
	public void saveWritesFileDescriptionAndCoverImage() throws Exception {
		// The slot is loaded before it is saved, as the game does, so the plug-in holds an opened
		// snapshot for slot 2.
		String path = signInAndLoad(2);
		write(path, "progress");
		assertTrue(cloudSave.MoveFileToCloud(2, path, "Level 3", 2, 1, PIXELS));
		idle();
		Snapshot saved = cloud(2);
		assertEquals("progress", text(saved));
		assertEquals("Level 3", saved.getMetadata().getDescription());
		// With width 2 the pixels fill one row left to right, so pixel (1, 0) is PIXELS[1].
		assertEquals(PIXELS[1], saved.getMetadata().getCoverImage().getPixel(1, 0));
	}

	@Test
	public void deleteRemovesFileAndCloudCopy() throws Exception {
		writeCloud(3, "old");
		String path = signInAndLoad(3);
		cloudSave.DeleteFile(3, path);
		idle();
		assertFalse(new File(path).exists());
		assertFalse(cloudSave.IsFileDownloaded(3));
		// cloud() opens without creating, and a missing slot would give a null snapshot and a
		// NullPointerException in text(), so this checks that the slot still exists with no bytes.
		assertEquals("", text(cloud(3)));
	}

	@Test
	public void conflictKeepsBothVersionsUntilResolvedWhileSignedIn() throws Exception {
		String path = signInAndLoad(2);
		// Trace of the conflict: the load above opened slot 2 at version 0; this commit from the
		// second device stores version 1, so the plug-in's commit from its version 0 handle is
		// held as a conflict and reported with both versions.
		writeCloud(2, "theirs");
		write(path, "mine");
		cloudSave.MoveFileToCloud(2, path, "Level 3", 2, 1, PIXELS);
		idle();
		assertTrue(cloudSave.DoesFileHaveConflictingVersions(2));
		// The other version is written to the cache directory as ConflictFile_ followed by the
		// slot number.
		String theirs = new File(activity.getCacheDir(), "ConflictFile_2").getAbsolutePath();
		assertEquals("mine", read(path));
		assertEquals("theirs", read(theirs));

		connection.UserSignOut();
		// Resolving while signed out is expected to change nothing, so the conflict remains.
		cloudSave.SetFileResolved(2, path, theirs);
		assertTrue(cloudSave.DoesFileHaveConflictingVersions(2));
		signIn();
		cloudSave.SetFileResolved(2, path, theirs);
		idle();
		assertFalse(cloudSave.DoesFileHaveConflictingVersions(2));
		assertEquals("theirs", text(cloud(2)));
		assertEquals("theirs", read(path));
	}

	@Test
	public void migrationFillsEmptySlotsWhileLoadsAndSavesWait() throws Exception {
		// Old app-state keys 0 and 3 hold data to migrate; slot 0 is taken in the cloud, and slot
		// 5 is opened by the load below.
		AppStateManager.Stored.put(0, "key 0".getBytes(UTF_8));
		AppStateManager.Stored.put(3, "key 3".getBytes(UTF_8));
		writeCloud(0, "taken");
		String path = signInAndLoad(5);
		write(path, "local");
		cloudSave.StartMigrating("Migrator", "Old save", 2, 1, PIXELS);
		assertTrue(cloudSave.IsMigrating());
		// Saves are refused while migration runs.
		assertFalse(cloudSave.MoveFileToCloud(5, path, "Level 3", 2, 1, PIXELS));
		cloudSave.UpdateFileFromCloud(0, path("slot0"));
		finishMigration();
		assertEquals(Arrays.asList("Callbacks.ProcessAuthenticationAndroid(true)", "Migrator.OnMigrationComplete(true)"), UnityPlayer.Messages);
		// Key 0 lands in slot 1 and key 3 in slot 2, the lowest slots with no saved game, with the
		// description given to StartMigrating.
		assertEquals("key 0", text(cloud(1)));
		assertEquals("Old save", cloud(1).getMetadata().getDescription());
		assertEquals("key 3", text(cloud(2)));
		assertEquals("", text(cloud(5)));
		// The slot 0 load asked for during migration has written no file by the time migration
		// ends.
		assertFalse(new File(path("slot0")).exists());
	}

	// The rules and error paths behind those features.

	@Test
	public void conflictCasesAreTakenInOrder() throws Exception {
		String path = signInAndLoad(1);
		// Consumes the updated flag left by the load, so the later checks see only what each
		// conflict call sets.
		cloudSave.HasFileBeenUpdated(1);
		write(path, "old");
		// No local data with empty server data deletes the local file and clears its downloaded
		// state.
		cloudSave.OnCloudSaveConflict(1, null, new byte[0], "id");
		assertFalse(new File(path).exists());
		assertFalse(cloudSave.IsFileDownloaded(1));

		// Empty local data gives way to the server's bytes, which are written to the file and
		// reported as an update.
		cloudSave.OnCloudSaveConflict(1, new byte[0], "server".getBytes(UTF_8), "id");
		assertEquals("server", read(path));
		assertTrue(cloudSave.HasFileBeenUpdated(1));
		assertTrue(cloudSave.IsFileDownloaded(1));

		cloudSave.OnCloudSaveConflict(1, "local".getBytes(UTF_8), null, "id");
		assertEquals("local", read(path));
		assertTrue(cloudSave.HasFileBeenUpdated(1));

		// Identical versions change nothing: the file keeps its last content, no update is
		// reported and no conflict is recorded.
		cloudSave.OnCloudSaveConflict(1, "same".getBytes(UTF_8), "same".getBytes(UTF_8), "id");
		assertEquals("local", read(path));
		assertFalse(cloudSave.HasFileBeenUpdated(1));
		assertNull(cloudSave.GetFileConflictingVersions(1));

		// Differing versions keep the local bytes in the file and record a conflict.
		cloudSave.OnCloudSaveConflict(1, "mine".getBytes(UTF_8), "theirs".getBytes(UTF_8), "id");
		assertEquals("mine", read(path));
		assertTrue(cloudSave.HasFileBeenUpdated(1));
		assertFalse(cloudSave.IsFileDownloading(1));
		String theirs = new File(activity.getCacheDir(), "ConflictFile_1").getAbsolutePath();
		// Each path is written as its length, a bar and the path: a path of "/d/slot1" gives
		// "8|/d/slot1".
		String local = path.length() + "|" + path;
		assertEquals("0|0|" + local + local + "0|0|" + theirs.length() + "|" + theirs + local,
				cloudSave.GetFileConflictingVersions(1));
	}

	@Test
	public void queuedLoadsStartOneAtATimeLowestSlotFirst() throws Exception {
		writeCloud(3, "three");
		writeCloud(4, "four");
		signIn();
		String slot4 = path("slot4");
		// Slot 5 is asked for first; of the two loads queued behind it, slot 3 finishes one frame
		// before slot 4 though it was asked for last.
		cloudSave.UpdateFileFromCloud(5, path("slot5"));
		cloudSave.UpdateFileFromCloud(4, slot4);
		cloudSave.UpdateFileFromCloud(3, path("slot3"));
		idle();
		// Stands for one frame of the game's loop, as in the example's UpdateLoop.
		cloudSave.UpdateDownloading();
		idle();
		assertEquals("three", read(path("slot3")));
		assertTrue(cloudSave.IsFileDownloading(4));
		assertFalse(new File(slot4).exists());
		cloudSave.UpdateDownloading();
		idle();
		assertEquals("four", read(slot4));
	}

	@Test
	public void failedLoadBlocksSlotUntilNextConnection() throws Exception {
		writeCloud(6, "six");
		signIn();
		String slot6 = path("slot6");
		cloudSave.UpdateFileFromCloud(5, path("slot5"));
		cloudSave.UpdateFileFromCloud(6, slot6);
		idle();
		// The slot 6 load is still queued here, so it runs only after sign-out.
		connection.UserSignOut();
		cloudSave.UpdateDownloading();
		idle();
		assertTrue(GooglePlayWrapper.GetInstance().HasSlotError(6));
		assertFalse(cloudSave.IsFileDownloading(6));
		// The failed load still counts as an update, so the game is told about the slot.
		assertTrue(cloudSave.HasFileBeenUpdated(6));

		signIn();
		// A new sign-in clears the slot error, and the same load then succeeds.
		assertFalse(GooglePlayWrapper.GetInstance().HasSlotError(6));
		cloudSave.UpdateFileFromCloud(6, slot6);
		idle();
		assertEquals("six", read(slot6));
	}

	@Test
	public void signedOutCallsLeaveTheCloudAlone() throws Exception {
		writeCloud(4, "cloud");
		String path = path("slot4");
		write(path, "local");
		// A slot loaded before signing in changes nothing.
		cloudSave.UpdateFileFromCloud(4, path);
		idle();
		assertFalse(cloudSave.IsFileDownloading(4));
		assertEquals("local", read(path));
		assertEquals(0, cloudSave.GetNumFilesUpdated());

		// A signed-out save still returns true and marks the slot downloaded, but the cloud keeps
		// the second device's bytes.
		assertTrue(cloudSave.MoveFileToCloud(4, path, "Level 3", 2, 1, PIXELS));
		assertTrue(cloudSave.IsFileDownloaded(4));
		cloudSave.DeleteFile(4, path);
		assertFalse(new File(path).exists());
		assertFalse(cloudSave.IsFileDownloaded(4));
		assertEquals("cloud", text(cloud(4)));
	}

	@Test
	public void migrationWithNoEmptySlotRepliesFalse() throws Exception {
		// Fills every slot from 0 to MAX_CLOUD_SAVE_SLOTS - 1, so the migrated key has nowhere to
		// go.
		for (int slot = 0; slot < GooglePlayWrapper.MAX_CLOUD_SAVE_SLOTS; slot++)
			writeCloud(slot, "full");
		AppStateManager.Stored.put(1, "key 1".getBytes(UTF_8));
		signIn();
		cloudSave.StartMigrating("Migrator", "Old save", 2, 1, PIXELS);
		finishMigration();
		assertTrue(UnityPlayer.Messages.contains("Migrator.OnMigrationComplete(false)"));
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void signIn() {
		connection.UserSignIn();
		idle();
	}

	private String signInAndLoad(int slot) {
		signIn();
		String path = path("slot" + slot);
		cloudSave.UpdateFileFromCloud(slot, path);
		idle();
		return path;
	}

	private void finishMigration() throws InterruptedException {
		// Polls up to 500 times with a 10 ms sleep and an idle each round, about five seconds in
		// all, and returns whether or not migration has ended.
		for (int i = 0; i < 500 && cloudSave.IsMigrating(); i++) {
			Thread.sleep(10);
			idle();
		}
	}

	private String path(String name) {
		// Paths sit in the plug-in's cloud directory, which the tests' files share.
		return new File(cloudSave.GetCloudDirectory(), name).getAbsolutePath();
	}

	private static void write(String path, String text) throws Exception {
		Files.write(new File(path).toPath(), text.getBytes(UTF_8));
	}

	private static String read(String path) throws Exception {
		return new String(Files.readAllBytes(new File(path).toPath()), UTF_8);
	}

	// The second device's view of the cloud.
	private Snapshot cloud(int slot) {
		// Opens without creating and returns a copy taken at open time; a slot that was never
		// saved gives a null snapshot.
		return Games.Snapshots.open(secondDevice, GooglePlayWrapper.SlotToSaveName(slot), false).await().getSnapshot();
	}

	private void writeCloud(int slot, String text) {
		// The open creates the slot if it is missing, and the commit through the second device
		// raises the stored version and makes that device its committer.
		Snapshot snapshot = Games.Snapshots.open(secondDevice, GooglePlayWrapper.SlotToSaveName(slot), true).await().getSnapshot();
		snapshot.getSnapshotContents().writeBytes(text.getBytes(UTF_8));
		// An empty change keeps the existing description and cover image.
		Games.Snapshots.commitAndClose(secondDevice, snapshot, new SnapshotMetadataChange.Builder().build());
	}

	private static String text(Snapshot snapshot) throws Exception {
		return new String(snapshot.getSnapshotContents().readFully(), UTF_8);
	}
}
