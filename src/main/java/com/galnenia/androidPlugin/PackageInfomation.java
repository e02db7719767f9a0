/*
 * Reports the running app's package name, version name and version code as one JSON string, read
 * from the current Unity activity's PackageManager.
 */
package com.galnenia.androidPlugin;

import android.app.Activity;
import android.content.pm.PackageInfo;

import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

public class PackageInfomation {
	/**
	 * パッケージ情報のJSON文字列化
	 * @return {"packageName", "versionName", "versionCode"}
	 */
	static String getPackageInfo() {
		JSONObject json = new JSONObject();
		try {
			Activity activity = UnityPlayer.currentActivity;
			PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
			json.put("packageName", info.packageName);
			json.put("versionName", info.versionName);
			json.put("versionCode", info.versionCode);
		} catch (Throwable e) {
			// On failure the error is logged and the JSON built so far is returned, at worst "{}".
			PluginUncaughtExceptionHandler.saveState(e);
		}
		return json.toString();
	}
}
