/*
 * Static helpers shared across the plugin: a lazily started background HandlerThread, a cached
 * Vibrator, and routing of dialog creation and activity results by numeric id.
 */
package com.galnenia.androidPlugin;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Vibrator;

import com.unity3d.player.UnityPlayer;

public class ExtendedSharedActivity {

	final static int GOOGLE_ACCOUNT_DIALOG = 3000;
	final static int GOOGLE_GAE = 3000;
	final static int NORMAL_DIALOG_MAX = 1024;
	final static int SDK_VERSION_KITKAT = 19;

	private static Handler bgHandler;
	private static HandlerThread bgThread;

	private static Vibrator vibrator;

	static Handler getBgHandler() {
		if (bgHandler == null) {
			bgThread = new HandlerThread("BackGround");
			bgThread.start();
			bgHandler = new Handler(bgThread.getLooper());
		}
		return bgHandler;
	}

	static Vibrator getVibrator() {
		// Fetched from the current Unity activity on first use and then reused.
		if (vibrator == null) {
			vibrator = (Vibrator)UnityPlayer.currentActivity.getSystemService(Context.VIBRATOR_SERVICE);
		}
		return vibrator;
	}

	static Dialog onCreateDialog(Context activity, int id, Bundle args) {
		Dialog newDialog = null;

		// The id 3000 goes to AuthGoogle, an id such as 5 goes to DialogManager, and 2000 is
		// recorded as an error with null returned.
		if (id == GOOGLE_ACCOUNT_DIALOG) {
			newDialog = AuthGoogle.createGoogleAccountDialog(activity, args);
		} else if (id < NORMAL_DIALOG_MAX) {
			newDialog = DialogManager.createDialog(id, activity, args);
		} else {
			PluginUncaughtExceptionHandler.saveState(new Throwable("DIALOG_ID = " + id));
		}

		return newDialog;
	}

	static void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == GOOGLE_ACCOUNT_DIALOG) {
			AuthGoogle.onActivityResult(resultCode);
		}
	}

}
