/*
 * Runs every PluginTool call once in order and prints each result. Shadows play the device's part,
 * with mounted storage and a chosen free space, and the activity plays the engine's. System
 * properties can override the free space, client version, game define, asset and APK path. The
 * threaded copy is given up to 10 s to report, and the run ends with the install intent and
 * whether the process was killed.
 */
package com.cm.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Process;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowStatFs;

import com.unity3d.player.UnityPlayer;

import java.io.File;

// The start: plays the device's and Unity's part, then makes the calls a game's scripts make.
// mvn -B -q test -Dtest=UnityHostExample [-DfreeMB=..] [-DclientVersion=..] [-DgameDefine=..] [-Dasset=..] [-Dapk=..]
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

	@Test
	public void Run() throws Exception {
		// the device
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Echoes the log to the console, so the "Loader" messages from the copy thread appear
		// among the printed results.
		ShadowLog.stream = System.out;
		// the engine
		UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
		PluginTool tool = PluginTool.SharedInstance();
		Print("PluginTool.SharedInstance()", tool);
		int freeMB = Integer.parseInt(System.getProperty("freeMB", "64"));
		// At 4096 bytes a block, freeMB * 256 blocks is exactly freeMB MB; the default of 64 gives
		// 16384 blocks.
		ShadowStatFs.registerStats(StorageList.GetSDPath(), freeMB * 256, freeMB * 256, freeMB * 256);
		Print("SDCardExists()", tool.SDCardExists());
		String path = tool.GetPersistentDataPath();
		Print("GetPersistentDataPath()", path);
		Print("GetClientFreeStorage()", tool.GetClientFreeStorage());
		Print("GetVersionName()", tool.GetVersionName());
		tool.SetClientVersion(System.getProperty("clientVersion", "1.0.0"));
		Print("GetClientVersion()", tool.GetClientVersion());
		tool.SetGameDefineContent(System.getProperty("gameDefine", "DEBUG"));
		Print("GetGameDefineContent()", tool.GetGameDefineContent());
		Print("GetPlatformConfigContent(\"android\", \"1\")", tool.GetPlatformConfigContent("android", "1"));

		String asset = System.getProperty("asset", "data/level1.txt");
		tool.CopyAssetFromPackageToSdcard(asset, path);
		File copy = new File(path + asset);
		Print("CopyAssetFromPackageToSdcard(\"" + asset + "\", " + path + ")", copy + (copy.exists() ? ", " + copy.length() + " bytes" : ": no file"));
		tool.ThreadCopyAssetFromPackageToSdcard("Loader", asset, path + "thread/");
		// Polls up to 100 times at 100 ms, 10 s in all, until a success or error message is
		// logged.
		for (int i = 0; i < 100 && !Ended(); i++) {
			Thread.sleep(100);
		}
		Print("ThreadCopyAssetFromPackageToSdcard(\"Loader\", \"" + asset + "\", " + path + "thread/)", Ended() ? "ended" : "no answer in 10 s");

		tool.InstallApk(System.getProperty("apk", path + "update.apk"));
		Intent intent = shadowOf(UnityPlayer.currentActivity).getNextStartedActivity();
		// toUri(0) shows the intent's data, type and flags on one line.
		Print("InstallApk()", intent.getAction() + " " + intent.toUri(0) + ", process ended: " + ShadowProcess.wasKilled(Process.myPid()));
	}

	/**
	 * The copy counts as ended once either final message is logged; progress messages alone do not
	 * end it.
	 */
	private static boolean Ended(){
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Loader")) {
			if (item.msg.startsWith("AndroidReadFileSuccess") || item.msg.startsWith("AndroidReadFileError")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Prints each result as "call = result".
	 */
	private static void Print(String call, Object result){
		System.out.println(call + " = " + result);
	}
}
