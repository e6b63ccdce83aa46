/*
 * Copies up to four legacy AppStateManager slots into empty Saved Games snapshots on a background
 * AsyncTask. Each slot that loads successfully is written into the next snapshot, among the first
 * NumSlots save names, that opens and holds no data. NextAvailableSlot advances past each snapshot
 * examined, so no snapshot is picked twice in one run. At the end, OnMigrationComplete on the
 * named Unity object receives true, or false if any loaded slot found no free snapshot.
 * GooglePlayWrapperInstance must be set before StartMigrating, because the task uses its client.
 */
package com.unity3d.plugin.googleplayplugin;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.google.android.gms.appstate.AppStateManager;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.Snapshots;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;

public class CloudSaveMigration
{
	public GooglePlayWrapper GooglePlayWrapperInstance;
	private int NextAvailableSlot;
	private int NumSlots;
	private AsyncTask<Void,Void,Boolean> MigrateTask;
	
	public CloudSaveMigration()
	{
		NextAvailableSlot = 0;
	}

	public void StartMigrating(int numSlots, final String callbackName, final String metaDataDescription, final int metaDataImageWidth, final int metaDataImageHeight, final int[] metaDataImageData )
	{
		NumSlots = numSlots;
		// The metadata image is built once from width times height ARGB pixels and shared by every
		// migrated slot.
		final Bitmap metaDataImage = Bitmap.createBitmap(metaDataImageData, metaDataImageWidth, metaDataImageHeight, Bitmap.Config.ARGB_8888);
		NextAvailableSlot = 0;
		MigrateTask = new AsyncTask<Void,Void,Boolean>()
   		{
   			@Override 
   			protected Boolean doInBackground(Void ... params) 
   			{
				GooglePlayConnection.Log("MIGRATION - STARTING MIGRATION");
				String success = "true";
				// The legacy range is fixed at four slots regardless of numSlots, which only
				// bounds the snapshot search.
				int maxSlots = 4;
				for (int slot=0;slot<maxSlots;++slot )
				{
					GooglePlayConnection.Log("Migration - Loading slot " + slot + " for migration");
					AppStateManager.StateResult stateResult = AppStateManager.load( GooglePlayWrapperInstance.GoogleApiClient, slot ).await();
					// Slots that fail to load are skipped and do not affect the reported result.
					if ( stateResult.getStatus().isSuccess() )
					{
						GooglePlayConnection.Log("Migration - Slot " + slot + " loaded successfully for migration");
						Snapshot snapshot = GetNextAvailableSlot();
						if ( snapshot != null )
						{
							GooglePlayWrapperInstance.WriteSnapshot( snapshot, stateResult.getLoadedResult().getLocalData(), metaDataImage, metaDataDescription );
							GooglePlayConnection.Log("Migration - Slot " + slot + " migrated successfully");
						}
						else
						{
							GooglePlayConnection.Error("Migration - Slot " + slot + " failed to migrate, no free slots");
							success = "false";
						}
					}
				}
				UnityPlayer.UnitySendMessage( callbackName, "OnMigrationComplete", success);
   				// The task's Boolean result is always true; the outcome reaches Unity only through
   				// the message above.
   				return true;
   			}
   		};	
   		MigrateTask.execute();
	}
	
	public boolean IsMigrating()
	{
		// True from StartMigrating until the task finishes; false if migration was never started.
		return ( MigrateTask != null && MigrateTask.getStatus() != AsyncTask.Status.FINISHED );
	}

	private Snapshot GetNextAvailableSlot()
	{
		GooglePlayConnection.Log("NextAvailableSlot " + NextAvailableSlot + " NumSlots " + NumSlots);
		Snapshot result = null;
		
		// Each candidate is opened with create set to true. An empty snapshot is kept open and
		// returned for writing, while one with data, or one whose read threw, is discarded and
		// closed. Returns null once NumSlots is reached.
		while ( NextAvailableSlot < NumSlots)
		{
			String saveName = GooglePlayWrapper.SlotToSaveName(NextAvailableSlot);
			Snapshots.OpenSnapshotResult openResult =  Games.Snapshots.open(GooglePlayWrapperInstance.GoogleApiClient, saveName, true).await();
		       if ( openResult.getStatus().isSuccess() )
		       {
		    	   GooglePlayConnection.Log("Migration - GetNextAvailableSlot - Successful open " + NextAvailableSlot);
		    	   result = openResult.getSnapshot();
		    	   if ( result != null )
		    	   {
		    		   try
		    		   {
		    			   byte[] snapshotData = result.getSnapshotContents().readFully();	
		    			   if ( snapshotData == null || snapshotData.length == 0)
		    			   {
		    				   GooglePlayConnection.Log("Migration - Snapshot " + NextAvailableSlot + " has no data");
			    			   //use this slot
		    				   ++NextAvailableSlot;
		    				   break;
		    			   }
		    			   else
		    			   {//slot already holds data, try the next one
		    				   GooglePlayConnection.Log("Migration - Snapshot " + NextAvailableSlot + " has data");
		    			   }
		    		   }
		    		   catch(IOException e)
		    		   {
		    			   GooglePlayConnection.Error("Exception processing snapshot result: " + e.getMessage());
		    		   	   e.printStackTrace();
		    		   }
		    	   }
		       }
		       else
		       {
		    	   GooglePlayConnection.Error("Failed to open snapshot " + saveName + " " + openResult);
		       }
		       if ( result != null )
		       {//opened but not used, release it
		    	   Games.Snapshots.discardAndClose(GooglePlayWrapperInstance.GoogleApiClient, result);
		       }
			   ++NextAvailableSlot;
			   result = null;
		}
		
		return result;
	}
	
}
