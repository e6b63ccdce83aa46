/*
 * Keeps per-slot local save files in step with the cloud saves that GooglePlayWrapper handles, and
 * shows the dialogs the Unity side asks for. Callers start a load with UpdateFileFromCloud and
 * then poll IsFileDownloading, IsFileDownloaded and HasFileBeenUpdated. Meanwhile the wrapper
 * calls back into OnSaveLoaded, OnCloudSaveConflict or OnSlotLoadError, which write the local file
 * and set the per-slot flags. When local and server bytes differ, the server copy is parked in the
 * cache directory and a ConflictInfo is kept until GetFileConflictingVersions and SetFileResolved
 * settle it. All per-slot arrays are indexed by slot number from 0 to MAX_CLOUD_SAVE_SLOTS minus
 * one.
 */
package com.unity3d.plugin.googleplayplugin;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class CloudSave 
{
	//class to temporarily store conflict data
	private class ConflictInfo
	{
		/**
		 * ResolvedVersion holds the slot's local file path, FilePath holds the cached server copy,
		 * and ConflictId is the id passed back to ResolveCloudSave; OnCloudSaveConflict sets all
		 * three together.
		 */
		public String ResolvedVersion;
		public String FilePath;
		public String ConflictId;
	}
	
	//private variables
	private String[] SlotFilePaths = new String[GooglePlayWrapper.MAX_CLOUD_SAVE_SLOTS];
	/**
	 * Per-slot flags: Downloaded is set once a load, a conflict or an offline save has produced
	 * the local file, and Downloading runs from UpdateFileFromCloud until the matching callback.
	 * Updated is a read-once flag that HasFileBeenUpdated clears.
	 */
	private boolean[] FilesDownloaded = new boolean[GooglePlayWrapper.MAX_CLOUD_SAVE_SLOTS];
	private boolean[] FilesDownloading = new boolean[GooglePlayWrapper.MAX_CLOUD_SAVE_SLOTS];
	private boolean[] FilesUpdated = new boolean[GooglePlayWrapper.MAX_CLOUD_SAVE_SLOTS];
	/**
	 * A non-null entry marks an unresolved conflict for that slot; SetFileResolved clears it when
	 * signed in.
	 */
	private ConflictInfo[] ConflictInfos = new ConflictInfo[GooglePlayWrapper.MAX_CLOUD_SAVE_SLOTS];
	/**
	 * Set before the alert is posted to the UI thread and cleared only by its button, so
	 * SaveChangedAlertDismissed reports false from the moment DisplaySaveChangedAlert is called.
	 */
	private boolean SaveChangedAlertShown = false;
	/**
	 * Sticky flag: OnNetworkError sets it and only ClearNetworkError resets it.
	 */
	private boolean NetworkErrorOccurred = false;
	
	//constructor
	public CloudSave()
	{
		// Registers with the wrapper singleton so its cloud callbacks reach this object;
		// constructing another CloudSave replaces the registration.
		GooglePlayWrapper.GetInstance().CloudSaveInstance = this;
	}
	
	//methods
	public String GetCloudDirectory()
	{
		Context context = GooglePlayConnection.Instance.GetContext();
		File rootDir = context.getFilesDir();
		// Saves live in a CloudSave folder under the app's private files directory, which is
		// created on first use.
		File cloudSaveDir = new File(rootDir.getAbsolutePath(), "CloudSave");
		
		//if directory doesn't exist create it
		if (!cloudSaveDir.exists())
			cloudSaveDir.mkdir();
		
		return cloudSaveDir.getAbsolutePath();
	}
	
	public void DisplaySaveChangedAlert(final String title, final String message, final String buttonText)
	{
		SaveChangedAlertShown = true;
		//due to the async nature of how alert boxes are displayed we need to run this method in the ui thread
		UnityPlayer.currentActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run() 
			{
				//create the alert
				AlertDialog dialog = new AlertDialog.Builder(GooglePlayConnection.Instance.GetContext())
					.setTitle(title)
		   			.setMessage(message)
		   			.setPositiveButton(buttonText, new DialogInterface.OnClickListener() 
		   			{
		   				public void onClick(DialogInterface dialog, int which) 
		   				{
		   					//alert has been dismissed
		   					SaveChangedAlertShown = false;
		   				}
		   			}).create();

				//ensure that we only close the dialog from pressing the button
				dialog.setCancelable(false);
				dialog.setCanceledOnTouchOutside(false);
				dialog.show();
			}
		});
	}
	
	public void DisplayLocalToCloudAlert(final String title, final String message, final String buttonYesText, final String buttonNoText, final String callbackObject)
	{
		//due to the async nature of how alert boxes are displayed we need to run this method in the ui thread
		UnityPlayer.currentActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run() 
			{
				//create the alert
				AlertDialog dialog = new AlertDialog.Builder(GooglePlayConnection.Instance.GetContext())
				.setTitle(title)
	   			.setMessage(message)
	   			.setPositiveButton(buttonYesText, new DialogInterface.OnClickListener() 
	   			{
	   				// The reply goes to LocalToCloudAlertClosed on the named Unity object as the
	   				// string true or false.
	   				public void onClick(DialogInterface dialog, int which) 
	   				{
	   					UnityPlayer.UnitySendMessage( callbackObject, "LocalToCloudAlertClosed", "true");
	   				}
	   			}).
	   			setNegativeButton(buttonNoText, new DialogInterface.OnClickListener() 
	   			{
	   				public void onClick(DialogInterface dialog, int which) 
	   				{
	   					UnityPlayer.UnitySendMessage( callbackObject, "LocalToCloudAlertClosed", "false");
	   				}
	   			}).
	   			setOnCancelListener(new DialogInterface.OnCancelListener()
	   			{
	   				// Backing out of the dialog or touching outside it counts as No and sends
	   				// false.
	   				public void onCancel(DialogInterface dialog)
	   				{
	   					UnityPlayer.UnitySendMessage( callbackObject, "LocalToCloudAlertClosed", "false");
	   				}
	   			}).create();

				dialog.show();
			}
		});
	}
	
	/**
	 * Same shape as DisplayLocalToCloudAlert, but replies go to SignOutAlertClosed, and cancelling
	 * also answers false.
	 */
	public void DisplaySignOutAlert(final String title, final String message, final String buttonYesText, final String buttonNoText, final String callbackObject)
	{
		//due to the async nature of how alert boxes are displayed we need to run this method in the ui thread
		UnityPlayer.currentActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run() 
			{
				//create the alert
				AlertDialog dialog = new AlertDialog.Builder(GooglePlayConnection.Instance.GetContext())
				.setTitle(title)
	   			.setMessage(message)
	   			.setPositiveButton(buttonYesText, new DialogInterface.OnClickListener() 
	   			{
	   				public void onClick(DialogInterface dialog, int which) 
	   				{
	   					UnityPlayer.UnitySendMessage( callbackObject, "SignOutAlertClosed", "true");
	   				}
	   			}).
	   			setNegativeButton(buttonNoText, new DialogInterface.OnClickListener() 
	   			{
	   				public void onClick(DialogInterface dialog, int which) 
	   				{
	   					UnityPlayer.UnitySendMessage( callbackObject, "SignOutAlertClosed", "false");
	   				}
	   			}).
	   			setOnCancelListener(new DialogInterface.OnCancelListener()
	   			{
	   				public void onCancel(DialogInterface dialog)
	   				{
	   					UnityPlayer.UnitySendMessage( callbackObject, "SignOutAlertClosed", "false");
	   				}
	   			}).create();

				dialog.show();
			}
		});
	}
	
	public boolean SaveChangedAlertDismissed()
	{
		return (SaveChangedAlertShown == false);
	}
	
	public void StartMigrating(String callbackName, String metaDataDescription, int metaDataImageWidth, int metaDataImageHeight, int[] metaDataImageData)
	{
		GooglePlayWrapper.GetInstance().StartMigrating(callbackName, metaDataDescription, metaDataImageWidth, metaDataImageHeight, metaDataImageData);
	}
	
	public boolean IsMigrating()
	{
		return GooglePlayWrapper.GetInstance().IsMigrating();
	}
	
	public void UpdateFileFromCloud(int slot, String filePath)
	{//if the user is signed in start the load of the file
		GooglePlayConnection.Log("UpdateFileFromCloud " + slot + " " + filePath);
		if (GooglePlayWrapper.GetInstance().IsSignedIn() == true)
		{//store the file path and start the load process
			// The path is stored before loading starts because the wrapper's callbacks write the
			// downloaded bytes to SlotFilePaths[slot]. When signed out, nothing changes and the
			// flags keep their previous values.
			SlotFilePaths[slot] = filePath;
			GooglePlayWrapper.GetInstance().StartLoadingCloudSave(slot);
			FilesDownloading[slot] = true;
			FilesDownloaded[slot] = false;
		}
	}
	
	public boolean IsFileDownloaded(int slot)
	{
		return (FilesDownloaded[slot] == true);
	}
	
	public boolean IsFileDownloading(int slot)
	{
		// A slot the wrapper marks as errored stops counting as downloading even if no callback
		// has cleared the flag.
		return (FilesDownloading[slot] == true) && !GooglePlayWrapper.GetInstance().HasSlotError(slot);
	}
		
	public void UpdateDownloading()
	{
		GooglePlayWrapper.GetInstance().UpdateCloudSaveDownloading();
	}

	//method that moves a file into the cloud
	public boolean MoveFileToCloud(int slot, String filePath, final String description, final int imageWidth, final int imageHeight, final int[] pixelData ) throws FileNotFoundException, IOException
	{
		boolean success = true;
		GooglePlayConnection.Log("CloudSave.java : MoveFileToCloud( " + slot + ", " + filePath + " )");		
		// The file is read before the sign-in check, so a read IOException propagates even when
		// signed out.
		byte[] byteArray = FileToByteArray(filePath);
		// When signed out, the upload is skipped, the local file counts as downloaded and the
		// method returns true.
		if (GooglePlayWrapper.GetInstance().IsSignedIn() == true)
			success = GooglePlayWrapper.GetInstance().SaveToCloud(slot, byteArray, description, imageWidth, imageHeight, pixelData);
		else
			FilesDownloaded[slot] = true;
		return success;
	}
	
	public void DeleteFile(int slot, String filePath)
	{
		File file = new File(filePath);
		if (file.exists())
			file.delete();	
		
		if (GooglePlayWrapper.GetInstance().IsSignedIn() == true)
			GooglePlayWrapper.GetInstance().DeleteCloudSave(slot);
		// The downloaded flag is cleared whether or not a cloud delete was attempted.
		FilesDownloaded[slot] = false;
	}
	
	public boolean DoesFileHaveConflictingVersions(int slot)
	{
		return (ConflictInfos[slot] != null);
	}
	
	public String GetFileConflictingVersions(int slot)
	{
		// Returns null when the slot has no conflict. Otherwise the result is 0|0|, then the
		// length-prefixed local path and resolved version, then 0|0| again, then the cached server
		// path and resolved version. ResolvedVersion equals the local path, so for a local path
		// /sv/1 (5 characters) the first part reads 0|0|5|/sv/15|/sv/1.
		String result = null;
		System.err.println("GetFileConflictingVersions");
		if (DoesFileHaveConflictingVersions(slot) == true)
		{
			String sep = "|";
			String cloudProviderName = "0";
			String lastModifiedTimeCloud = "0";
			String localFilePath = "0";
			String localFileLastModifiedTime = "0";
			String receivedFilePath = "0";
			String receivedFileLastModifiedTime = "0";
			
			result = "";
			result += (cloudProviderName + sep);
			result += (lastModifiedTimeCloud + sep);
			
			//each value is written as its length, a separator and the value itself
			localFilePath = SlotFilePaths[slot];
			result += ( localFilePath.length() + sep);
			result += localFilePath;
			
			localFileLastModifiedTime = ConflictInfos[slot].ResolvedVersion;
			result += (localFileLastModifiedTime.length() + sep);
			result += localFileLastModifiedTime;
			
			result += (cloudProviderName + sep);
			result += (lastModifiedTimeCloud + sep);
			
			receivedFilePath = ConflictInfos[slot].FilePath;
			result += (receivedFilePath.length() + sep);
			result += receivedFilePath;
			
			receivedFileLastModifiedTime = ConflictInfos[slot].ResolvedVersion;
			result += (receivedFileLastModifiedTime.length() + sep);
			result += receivedFileLastModifiedTime;
			System.err.println(result);
		}
		return result;
	}
	
	public void SetFileResolved(int slot, String resolvedVersion, String selectedFilePath ) throws FileNotFoundException, IOException
	{
		// When signed out, nothing happens and the conflict stays pending. When signed in,
		// ConflictInfos[slot] must be non-null; the chosen file's bytes go out with the stored
		// conflict id, and then the entry is cleared.
		if (GooglePlayWrapper.GetInstance().IsSignedIn() == true )
		{
			byte[] data = FileToByteArray(selectedFilePath);
			GooglePlayWrapper.GetInstance().ResolveCloudSave(slot, data, ConflictInfos[slot].ConflictId);
			ConflictInfos[slot] = null;	
		}
	}
	
	public boolean HasFileBeenUpdated(int slot)
	{
		// Read-and-clear: a second call returns false until a callback sets the flag again.
		boolean result = FilesUpdated[slot];
		FilesUpdated[slot] = false;
		return result;
	}
	
	public int GetNumFilesUpdated()
	{
		// Counts the flags without clearing them, unlike HasFileBeenUpdated.
		int numFilesUpdated = 0;
		for (int i=0;i<GooglePlayWrapper.MAX_CLOUD_SAVE_SLOTS;i++)
		{
			if (FilesUpdated[i] == true)
				numFilesUpdated++;
		}
		return numFilesUpdated;
	}
	
	public void OnCloudSaveConflict( final int slot, final byte[] localData, final byte[] serverData, String conflictId )
	{									  
		GooglePlayConnection.Log("onStateConflict( " + slot + " ) conflictId: " + conflictId );
   		   
		// Cases are tried in order: both empty, local empty, server empty, identical bytes, then a
		// real conflict. Null and zero-length arrays are treated alike.
		if ( (localData == null || localData.length == 0) && (serverData == null || serverData.length == 0) )
		{//we have a file created on the cloud that isn't created locally and thats empty
			GooglePlayConnection.Log("localData and serverData null");
			File file = new File(SlotFilePaths[slot]);
			if (file.exists())
				file.delete();
			// In the both-empty case the local file is removed and the slot is left not
			// downloaded.
			GooglePlayWrapper.GetInstance().ResolveCloudSave(slot, localData, conflictId);
			FilesDownloaded[slot] = false;
		}
		else if ( localData == null || localData.length == 0 )
		{//no local file exists so update to server version 
			GooglePlayConnection.Log("localData null");
			// FileEqualsByteArray returns false for a missing or unreadable file, so in those
			// cases the server bytes are written.
			if ( !FileEqualsByteArray(SlotFilePaths[slot], serverData))
			{//only overwite if local and server are different
				ByteArrayToFile( serverData, SlotFilePaths[slot] );
			    FilesUpdated[slot] = true;
	
			}
			GooglePlayWrapper.GetInstance().ResolveCloudSave(slot, serverData, conflictId);
	    	FilesDownloaded[slot] = true;
		}
		else if ( serverData == null || serverData.length == 0)
		{//no server file exists 
			GooglePlayConnection.Log("serverData null");
			if ( !FileEqualsByteArray(SlotFilePaths[slot], localData))
			{//if our local file is different to the local data overwite the local file
				ByteArrayToFile( localData, SlotFilePaths[slot] );
			    FilesUpdated[slot] = true;	
			}
			GooglePlayWrapper.GetInstance().ResolveCloudSave(slot, localData, conflictId);
	    	FilesDownloaded[slot] = true;
		}
		else if ( Arrays.equals(localData, serverData) )
		{//if local and server are equal resolve using local version
			GooglePlayConnection.Log("localData and serverData are equal");
			GooglePlayWrapper.GetInstance().ResolveCloudSave(slot, localData, conflictId);
	    	FilesDownloaded[slot] = true;
		}
		else
		{
			// Only this branch leaves the conflict open. Local bytes go to the slot file and
			// server bytes to ConflictFile_<slot> in the cache directory, and no ResolveCloudSave
			// is sent until SetFileResolved.
			Context context = GooglePlayConnection.Instance.GetContext();
			File cacheDir = context.getCacheDir();
			
			//write the local version to the local file
			ByteArrayToFile( localData, SlotFilePaths[slot] );

			//update resolve folder
			File conflictFile = new File(cacheDir.getAbsolutePath(), "ConflictFile_" + slot);
			ByteArrayToFile( serverData, conflictFile.getAbsolutePath() );
		    		
			ConflictInfos[slot] = new ConflictInfo();
			ConflictInfos[slot].ResolvedVersion = SlotFilePaths[slot];
			ConflictInfos[slot].FilePath = conflictFile.getAbsolutePath();
			ConflictInfos[slot].ConflictId = conflictId;
			
			FilesUpdated[slot] = true;
			FilesDownloaded[slot] = true;
		}
		// Each branch ends the download here, so IsFileDownloading turns false.
		FilesDownloading[slot] = false;
	}
	
	public void OnSaveLoaded(int slot, byte[] data)
	{
		GooglePlayConnection.Log("Save " + slot + " loaded");
		//update files array
		if ( data == null || data.length <= 0 )
		{
			GooglePlayConnection.Log("Save loaded with no data");
			//delete save as its empty
			File file;
	    	if (SlotFilePaths[slot] != null)
	    	{
				file = new File(SlotFilePaths[slot]);
				if (file.exists())
					file.delete();
			}
		}
		else
		{
			FilesDownloaded[slot] = true;
			if (!FileEqualsByteArray(SlotFilePaths[slot], data))
			{
				GooglePlayConnection.Log("OnSaveLoaded writing data to " + SlotFilePaths[slot] + " numBytes = " + data.length);
		    	//update the users save
		    	ByteArrayToFile( data, SlotFilePaths[slot] );	
			}
			else
			{
				GooglePlayConnection.Log("OnSaveLoaded data equal to save file");
			}
		}
		
    	// Set in both cases, so pollers see the load finish even when the save was empty or
    	// unchanged.
    	FilesUpdated[slot] = true;
    	FilesDownloading[slot] = false;	
	}
	
	public void ClearNetworkError()
	{
		NetworkErrorOccurred = false;
	}
	
	public boolean DidNetworkErrorOccur()
	{
		return NetworkErrorOccurred;
	}
	
	public void OnNetworkError()
	{
		NetworkErrorOccurred = true;
	}
	
	public void OnSlotLoadError(int slot)
	{
		// A failed load also reports the slot as updated and no longer downloading, so pollers
		// stop waiting on it.
		FilesUpdated[slot] = true;
		FilesDownloading[slot] = false;
	}
	
	public void ShowSavedGamesUI()
	{
		GooglePlayWrapper.GetInstance().ShowSavedGamesUI();
	}
	
	//private methods
	private boolean FileEqualsByteArray(String filePath, byte[] byteArray)
	{
		// Any exception while reading is logged and yields false, the same as a missing file,
		// which leads callers to rewrite the file.
		boolean result = false;
		try
		{
			byte[] fileBytes = FileToByteArray(filePath);
			if (fileBytes != null)
				result = Arrays.equals(fileBytes, byteArray);
		}
		catch( Exception ex)
		{
			System.err.println("FileEqualsByteArray caught exception: " + ex);
		}
		return result;
	}
	
	//file stream operations
	private byte[] FileToByteArray(String filePath) throws FileNotFoundException, IOException
	{
		// Returns null for a missing file; otherwise reads in 1024-byte chunks and closes the
		// stream even when a read throws.
		byte[] result;
		File file = new File(filePath);
		if (file.exists())
		{
		    FileInputStream fis = new FileInputStream(file);
		    ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
	
			try {
			    for (int readNum; (readNum = fis.read(buf)) != -1;) {
			        bos.write(buf, 0, readNum); 
			    }
			} finally
			{
				fis.close();
			}
			result = bos.toByteArray();
		}
		else
			result = null;
		return result;
	}
	
	private void ByteArrayToFile(byte[] byteArray, String filePath)
	{
		if (byteArray != null)
		{
			 try
			 {
				 // Any existing file is deleted and recreated before writing. IOExceptions are
				 // logged rather than thrown, so callers see no failure.
				 File file = new File(filePath);
				 if (file.exists())
					 file.delete();
				 
				 file.createNewFile();
				 FileOutputStream fos = new FileOutputStream(file);
				 try
				 {
				     fos.write(byteArray);
				 }
				 finally
				 {
				     fos.close();
				 }
			 }
			 catch (IOException ex)
			 {
				 System.err.println("IOException writing to file " + filePath);
			 }
		}
		else
		{
			System.err.println("ByteArrayToFile: data is null");
		}
	}
}
