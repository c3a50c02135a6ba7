/*
 * Finds an app-specific storage directory and keeps the result in static fields that PluginTool
 * reads. InitStorageList tries primary external storage first; when that is not mounted it asks
 * StorageManager for volume paths through reflection and takes the first. In either branch the
 * ".../Android/data/<package>/files/" directory is created if absent, and isMounted is cleared
 * when creation fails. GetStorage then reports the free space under that directory in megabytes.
 */
package com.cm.plugin;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.util.Log;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class StorageList {
	/**
	 * Both fields keep their defaults until InitStorageList runs; a set path always ends with '/'.
	 */
	public static boolean isMounted = false;
	public static String mountedPathString ="";
	
	public static void InitStorageList(Activity activity){
		String state = Environment.getExternalStorageState();
		if(state.equals(Environment.MEDIA_MOUNTED)){
			isMounted = true;
			String path = Environment.getExternalStorageDirectory().getPath();
			// For root "/storage/emulated/0" and package "com.a.b" this gives
			// "/storage/emulated/0/Android/data/com.a.b/files/".
			mountedPathString = path +"/Android/data/"+activity.getPackageName()+"/files/";
			File dirPath = new File(mountedPathString);
			if(!dirPath.exists()){
			   boolean create_result = dirPath.mkdirs();
			   // The computed path stays in mountedPathString even when isMounted is cleared here.
			   if (!create_result) {
				isMounted = false;
			   }
			 }
			 Log.d("Unity", mountedPathString);
		}else{
			StorageManager sm = (StorageManager)activity.getSystemService(Activity.STORAGE_SERVICE);
			try {
				// getVolumePaths is hidden API, so it is reached through reflection
				Class volume = sm.getClass();
				Method call_volume = volume.getMethod("getVolumePaths");
				String paths[] = (String [])call_volume.invoke(sm);
				// Only the first volume is used; an empty array leaves isMounted false.
				if(paths.length>0){
					isMounted = true;
					mountedPathString = paths[0] +"/Android/data/"+activity.getPackageName()+"/files/";
					File dirPath = new File(mountedPathString);
					if(!dirPath.exists()){
					   boolean create_result = dirPath.mkdirs();
					 if(!create_result){
						 File prFile = new File(paths[0]);
						 
						 boolean isCanRead = prFile.canRead();
						 boolean isCanWrite = prFile.canWrite();
						 Log.d("Unity", "Create Folder Failed: isCanRead = " + isCanRead + " ,isCanWrite = " + isCanWrite);
						 isMounted = false;
					 } 
					 } 
					 Log.d("Unity", "StorageManager SDCARD = " + mountedPathString);
				}
			} catch (NoSuchMethodException e) {
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}
	}
	
	public static boolean IsMounted(){
		return isMounted;
	}
	
	public static String GetSDPath(){
		return mountedPathString;
	}

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    @SuppressLint("NewApi")
	public static long GetStorage(){
    	// Stays 0 when nothing is mounted; the method also returns 0 if the directory cannot be
    	// created.
    	long nSDFreeSize = 0;
        if(isMounted)
        {
        	 File dirPath = new File(mountedPathString);
        	 if(!dirPath.exists()){
        		 boolean create_result = dirPath.mkdirs();
        		 if(!create_result){
        			 Log.d("Unity", "dir not exists");
        			 return 0;
        		 }
        	 }

            StatFs statfs = new StatFs(mountedPathString);
            // From API 18 the long getters are used; older releases use the int getters, whose
            // results are widened to long before multiplying.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                long nBlockSize = statfs.getBlockSizeLong();
                long nAvailableBlocks = statfs.getAvailableBlocksLong();
                nSDFreeSize = nAvailableBlocks * nBlockSize;
                Log.d("Unity", String.valueOf(nSDFreeSize));

            }
            else{
                long nBlockSize = statfs.getBlockSize();
                long nAvailableBlocks = statfs.getAvailableBlocks();
                nSDFreeSize = nAvailableBlocks * nBlockSize;
            }
            // Integer division down to whole MiB: 3,000,000,000 bytes / 1024 / 1024 gives 2861.
            nSDFreeSize = nSDFreeSize/1024/1024;//单位M
        }
        return nSDFreeSize;
    }
}
