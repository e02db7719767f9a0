// A stand-in for Unity's com.unity3d.player.UnityPlayer: only what the plug-in calls. In a Unity
// build Unity brings the real class; this one logs each message under the tag "Unity".
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
	public static Activity currentActivity;

	public static void UnitySendMessage(String gameObject, String method, String message) {
		Log.i("Unity", gameObject + "." + method + ": " + message);
	}
}
