/*
 * Robolectric tests that drive the PluginTool singleton the way a game's scripts would and check
 * what it writes, logs and starts. Each test runs after SetUp has mounted external storage,
 * pointed UnityPlayer at a fresh activity and rebuilt StorageList. Messages sent to the game go
 * through the UnityPlayer class, which writes them to Android's log with the game object's name as
 * tag. The thread tests read them back from ShadowLog under tag "Loader". The storage tests
 * reshape the device through shadows and then call InitStorageList again, so the list reflects the
 * new state.
 */
package com.cm.plugin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.os.storage.StorageManager;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.StorageVolumeBuilder;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PluginToolTest {
	private Activity activity;
	private PluginTool tool;

	@Before
	public void SetUp(){
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The static activity is set before StorageList and the singleton are set up, so both see
		// this test's activity.
		UnityPlayer.currentActivity = activity;
		StorageList.InitStorageList(activity);
		tool = PluginTool.SharedInstance();
	}

	@Test
	public void MountedStorageGivesFilesFolder(){
		// The expected folder has a trailing slash, so callers can append relative names directly.
		String sd = Environment.getExternalStorageDirectory().getPath() + "/Android/data/com.cm.plugin/files/";
		assertTrue(tool.SDCardExists());
		assertEquals(sd, StorageList.GetSDPath());
		assertTrue(new File(sd).isDirectory());
		// The persistent data path is the SD folder plus "assets/".
		assertEquals(sd + "assets/", tool.GetPersistentDataPath());
	}

	@Test
	public void UnmountedStorageFallsBackToVolumeOrNothing(){
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		// The static flag that SetUp's pass left set is cleared along with the shadow state before
		// the list is rebuilt.
		StorageList.isMounted = false;
		StorageList.InitStorageList(activity);
		assertFalse(tool.SDCardExists());
		// With no mounted storage, the tests expect a null path and 0 MB free rather than an
		// exception.
		assertNull(tool.GetPersistentDataPath());
		assertEquals(0, tool.GetClientFreeStorage());

		File volume = new File(activity.getCacheDir(), "sdcard1");
		// Registers a mounted removable volume under the cache dir; after the rebuild the SD
		// folder must move onto it and be created.
		shadowOf(activity.getSystemService(StorageManager.class)).addStorageVolume(
				new StorageVolumeBuilder("sdcard1", volume, "SD card", Process.myUserHandle(), Environment.MEDIA_MOUNTED).build());
		StorageList.InitStorageList(activity);
		assertTrue(tool.SDCardExists());
		assertEquals(volume.getPath() + "/Android/data/com.cm.plugin/files/", StorageList.GetSDPath());
		assertTrue(new File(StorageList.GetSDPath()).isDirectory());
	}

	@Test
	public void FreeStorageIsAvailableMegabytes(){
		// ShadowStatFs uses 4096-byte blocks, so 5120 available blocks are 20,971,520 bytes,
		// exactly 20 MB. The 8000 free blocks would give 31 MB, so the expected 20 shows that
		// available blocks are counted.
		ShadowStatFs.registerStats(StorageList.GetSDPath(), 10000, 8000, 5120);
		assertEquals(20, tool.GetClientFreeStorage());
	}

	@Test
	public void VersionNameComesFromManifest() throws Exception {
		assertEquals("1.0", tool.GetVersionName());
	}

	@Test
	public void SingletonKeepsClientVersionAndGameDefine(){
		assertEquals("", tool.GetGameDefineContent());
		tool.SetClientVersion("2.3.4");
		tool.SetGameDefineContent("define");
		assertSame(tool, PluginTool.SharedInstance());
		assertEquals("2.3.4", PluginTool.SharedInstance().GetClientVersion());
		assertEquals("define", PluginTool.SharedInstance().GetGameDefineContent());
	}

	@Test
	public void CopyAssetWritesItByteForByte() throws Exception {
		String dir = tool.GetPersistentDataPath();
		// The asset's relative path, subfolder included, is recreated under the target folder.
		tool.CopyAssetFromPackageToSdcard("data/level1.txt", dir);
		assertArrayEquals(Files.readAllBytes(Paths.get("src/test/assets/data/level1.txt")),
				Files.readAllBytes(Paths.get(dir + "data/level1.txt")));
	}

	@Test
	public void ThreadCopyReportsProgressThenSuccess() throws Exception {
		String dir = tool.GetPersistentDataPath() + "thread/";
		RunCopyThread("data/level1.txt", dir);
		List<String> messages = Messages();
		// Only the last two messages are checked, because earlier progress messages may vary in
		// number.
		assertEquals("AndroidReadFileProgress(1.0)", messages.get(messages.size() - 2));
		assertEquals("AndroidReadFileSuccess()", messages.get(messages.size() - 1));
		assertArrayEquals(Files.readAllBytes(Paths.get("src/test/assets/data/level1.txt")),
				Files.readAllBytes(Paths.get(dir + "data/level1.txt")));
	}

	@Test
	public void MissingAssetGivesOneErrorAndNoFile() throws Exception {
		String dir = tool.GetPersistentDataPath();
		List<Throwable> uncaught = new ArrayList<>();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
		RunCopyThread("data/missing.txt", dir + "thread/");
		Thread.setDefaultUncaughtExceptionHandler(null);
		// The expected result is a single error message, with no progress message before it.
		assertEquals(1, Messages().size());
		assertTrue(Messages().get(0).startsWith("AndroidReadFileError("));
		assertEquals(new ArrayList<Throwable>(), uncaught);
		assertFalse(new File(dir + "thread/data/missing.txt").exists());

		// The synchronous copy of a missing asset must neither throw nor leave a file behind.
		tool.CopyAssetFromPackageToSdcard("data/missing.txt", dir);
		assertFalse(new File(dir + "data/missing.txt").exists());
	}

	@Test
	public void InstallApkViewsPackageAndEndsProcess(){
		File apk = new File(activity.getCacheDir(), "update.apk");
		tool.InstallApk(apk.getPath());
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.fromFile(apk), intent.getData());
		assertEquals("application/vnd.android.package-archive", intent.getType());
		assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		// ShadowProcess records the kill instead of ending the test JVM.
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	// Starts the copy thread for game object "Loader" and waits for the threads it started to end.
	private void RunCopyThread(String asset, String dir) throws InterruptedException {
		// Snapshot of live threads; any thread not in it afterwards was started by the call and is
		// joined for up to 10 s.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		tool.ThreadCopyAssetFromPackageToSdcard("Loader", asset, dir);
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (!before.contains(thread)) {
				thread.join(10000);
			}
		}
	}

	private List<String> Messages(){
		List<String> messages = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Loader")) {
			messages.add(item.msg);
		}
		return messages;
	}
}
