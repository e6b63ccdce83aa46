import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.FireproofStudios.TheRoom2.TheRoom2NativeActivity;
import com.unity3d.plugin.googleplayplugin.CloudSave;
import com.unity3d.plugin.googleplayplugin.GooglePlayConnection;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/**
 * Does the Unity scripts' part under Robolectric: starts the game's activity, signs in, saves a
 * small file into slot 2 and loads that slot back into another path. Asserts nothing.
 * Run with: mvn -q test -Pexample
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
	private CloudSave cloudSave;

	@Test
	public void run() throws Exception {
		Robolectric.buildActivity(TheRoom2NativeActivity.class).setup();
		GooglePlayConnection connection = new GooglePlayConnection();
		cloudSave = new CloudSave();
		connection.Initialise("GooglePlayCallbacks");
		connection.UserSignIn();
		UpdateLoop();

		File save = new File(cloudSave.GetCloudDirectory(), "save2.dat");
		File loaded = new File(cloudSave.GetCloudDirectory(), "loaded2.dat");
		// The game checks the slot first, which opens its snapshot for saving.
		cloudSave.UpdateFileFromCloud(2, save.getPath());
		UpdateLoop();
		Files.write(save.toPath(), "level=3;keys=2".getBytes(UTF_8));
		cloudSave.MoveFileToCloud(2, save.getPath(), "Level 3", 2, 1, new int[] { 0xff336699, 0xff996633 });
		UpdateLoop();
		cloudSave.UpdateFileFromCloud(2, loaded.getPath());
		UpdateLoop();

		System.out.println("Messages sent to Unity: " + UnityPlayer.Messages);
		System.out.println("IsSignedIn: " + connection.IsSignedIn());
		System.out.println("Saved: " + new String(Files.readAllBytes(save.toPath()), UTF_8));
		System.out.println("Loaded: " + new String(Files.readAllBytes(loaded.toPath()), UTF_8));
	}

	// One frame of the game's update loop.
	private void UpdateLoop() {
		cloudSave.UpdateDownloading();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
