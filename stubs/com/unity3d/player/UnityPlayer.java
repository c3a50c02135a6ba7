// Stand-in for the Unity engine's UnityPlayer (Unity's classes.jar supplies the real one in a game):
// only what the plug-in calls. Messages to the game's scripts are written to Android's log.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
	public static Activity currentActivity;

	/**
	 * Unity calls the named method on the game object, but this stub only logs "method(message)"
	 * with the object as the tag.
	 */
	public static void UnitySendMessage(String gameObject, String methodName, String message){
		Log.i(gameObject, methodName + "(" + message + ")");
	}
}
