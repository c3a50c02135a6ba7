/*
 * Bridges a Unity game to Android through one lazily created instance whose construction runs
 * StorageList's storage detection, so the path, mount and free-space getters read that state.
 * Version and game-define strings are held in fields that callers set and read back. The class can
 * also launch the system installer for an APK and copy a packaged asset to a storage directory.
 * The copy runs either synchronously or on a new thread that reports progress, success or errors
 * to a named Unity GameObject through UnitySendMessage. UnityPlayer.currentActivity must be
 * available before the first SharedInstance call.
 */
package com.cm.plugin;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.Uri;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PluginTool {
	
	private static PluginTool manager = null;
	private String clientVersion;

	private PluginTool(){
		// Fills StorageList's static mount flag and path once; every storage getter below reads
		// what this step computed.
		StorageList.InitStorageList(UnityPlayer.currentActivity);
	}
	
	/**
	 * Returns the single instance, creating it and running storage detection only on the first
	 * call.
	 */
	public static PluginTool SharedInstance(){
		if (manager == null) {
			manager = new PluginTool();
		}
		return manager;
	}
	
	/*****************Resource Folder*****************/
	public String GetPersistentDataPath(){
		String path = null;
		// Yields null when no usable storage was found, otherwise the detected directory plus
		// "assets/".
		if (StorageList.isMounted) {
			path = StorageList.mountedPathString +"assets/";
		}
		return path;
	}
	
	public String GetClientVersion(){
		return clientVersion;
	}
	
	public String GetPlatformConfigContent(String name, String id){
		// Returns the same fixed string whatever name and id are passed.
		return "1111";
	}
	
	public String GetGameDefineContent(){
		return gameDefineContent;
	}
	
	public void SetClientVersion(String cVersion){
		this.clientVersion = cVersion;
	}
	
	private String gameDefineContent = "";
	public void SetGameDefineContent(String content){
		gameDefineContent = content;
	}
	
	public boolean SDCardExists(){
		return StorageList.IsMounted();
	}
	
	public int GetClientFreeStorage(){
		// Free space in whole megabytes from StorageList, narrowed to int.
		return (int) StorageList.GetStorage();
	}
	
	public void InstallApk(String file_name){
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(Intent.ACTION_VIEW);
		File apk = new File(file_name);
		intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
		UnityPlayer.currentActivity.startActivity(intent);
		// Ends the app's own process right after handing the APK to the installer, which was
		// started in a new task through FLAG_ACTIVITY_NEW_TASK.
		android.os.Process.killProcess(android.os.Process.myPid());
	}
	
	/**
	 * A missing package surfaces as NameNotFoundException to the caller.
	 */
	public String GetVersionName() throws PackageManager.NameNotFoundException{
		PackageManager pm = UnityPlayer.currentActivity.getPackageManager();
	    PackageInfo info = pm.getPackageInfo(UnityPlayer.currentActivity.getPackageName(),0);
	    return info.versionName;
	}
	
	public void CopyAssetFromPackageToSdcard(String from_filename, String sdcardPath) {
		 AssetManager am = UnityPlayer.currentActivity.getAssets();
		 InputStream fin_stream = null;
		 try {
			fin_stream = am.open(from_filename);
		 } catch (IOException e1) {
			e1.printStackTrace();
			return;
		 }
		 // The destination is sdcardPath joined directly to the asset name, so sdcardPath must end
		 // in a separator; "/x/files/" + "data/a.bin" gives "/x/files/data/a.bin".
		 String to_filename = sdcardPath + from_filename;
		 // Parent directories are created first; the joined path must contain '/', or lastIndexOf
		 // returns -1 and substring throws.
		 File to_file = new File(to_filename.substring(0, to_filename.lastIndexOf('/')));
		 if (!to_file.exists()) {
			to_file.mkdirs();
		 }
		 to_file = new File(to_filename);
		if (!to_file.exists()) {
			try {
				to_file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		 OutputStream fout_stream = null;
		 try {
			// Opening the output stream truncates an existing file, so an earlier copy is
			// overwritten.
			fout_stream = new FileOutputStream(new File(to_filename));
			int base_buf_size = 1024 * 1024;
			byte temp[] = new byte[base_buf_size];
			// Copies in 1 MiB chunks until read returns -1 at end of stream.
			while(true){
				int read_size = fin_stream.read(temp);
				if(read_size == -1){
					break;
				}
				fout_stream.write(temp, 0, read_size);
			}
			fin_stream.close();
			fout_stream.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Closes both streams again; any IOException from close is swallowed in CloseStreams.
			CloseStreams(fin_stream, fout_stream);
		}
	}
	
	/**
	 * Returns at once; the worker thread sends gameObject AndroidReadFileProgress with a fraction,
	 * AndroidReadFileSuccess, or AndroidReadFileError with the exception message.
	 */
	public void ThreadCopyAssetFromPackageToSdcard(final String gameObject, final String fileInPackage, final String destDir) {
		new Thread(new Runnable() 
		{
			@Override
			public void run() 
			{
				 Log.d("Unity", "copyyyyyyyyyyyyyyyyyyyyyyy");
				 AssetManager am = UnityPlayer.currentActivity.getAssets();
				 InputStream fin_stream = null;
				 try {
					fin_stream = am.open(fileInPackage);
				 } catch (IOException e1) {
					 UnityPlayer.UnitySendMessage(gameObject, "AndroidReadFileError", e1.getMessage());
					 e1.printStackTrace();
					 return;
				 }
				 String to_filename = destDir + fileInPackage;
				 File to_file = new File(to_filename.substring(0, to_filename.lastIndexOf('/')));
				 if (!to_file.exists()) {
					to_file.mkdirs();
				 }
				 to_file = new File(to_filename);
					if (!to_file.exists()) {
						try {
							to_file.createNewFile();
						} catch (IOException e) {
							UnityPlayer.UnitySendMessage(gameObject, "AndroidReadFileError", e.getMessage());
							e.printStackTrace();
						}
					}
				int totalLength = 0;
				 try {
					// The stream's available() count serves as the total size for the progress
					// fraction.
					totalLength = fin_stream.available();
				 } catch (IOException e1) {
					 UnityPlayer.UnitySendMessage(gameObject, "AndroidReadFileError", e1.getMessage());
					 e1.printStackTrace();
				 }
				 OutputStream fout_stream = null;
				 try {
					fout_stream = new FileOutputStream(new File(to_filename));
					int base_buf_size = 1024 * 1024;
					int fileReadLength = 0;
					byte temp[] = new byte[base_buf_size];
					while(true){
						int read_size = fin_stream.read(temp);
						if(read_size == -1){
							break;
						}
						fout_stream.write(temp, 0, read_size);
						fileReadLength += read_size;
						// Progress is bytes copied over the total; 1 MiB copied of a 4 MiB asset
						// sends "0.25".
						UnityPlayer.UnitySendMessage(gameObject, "AndroidReadFileProgress", String.valueOf((float)fileReadLength / totalLength));
					}
					fin_stream.close();
					fout_stream.close();
					// Success is sent only after both streams closed without an exception.
					UnityPlayer.UnitySendMessage(gameObject, "AndroidReadFileSuccess", "");
				} catch (Exception e) {
					UnityPlayer.UnitySendMessage(gameObject, "AndroidReadFileError", e.getMessage());
					e.printStackTrace();
				} finally {
					CloseStreams(fin_stream, fout_stream);
				}
			}
		}).start();	
	}
	
	/**
	 * Expects a non-null input stream; both callers return before this point when the asset could
	 * not be opened.
	 */
	private static void CloseStreams(InputStream fin_stream, OutputStream fout_stream){
		try {
			fin_stream.close();
		} catch (IOException e) {
		}
		try {
			if (fout_stream != null) {
				fout_stream.close();
			}
		} catch (IOException e) {
		}
	}
}
