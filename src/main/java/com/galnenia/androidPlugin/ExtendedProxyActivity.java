/*
 * Unity's player activity, extended to forward dialog creation and activity results to
 * ExtendedSharedActivity, so the plug-in builds its managed dialogs and receives the results of
 * activities it started.
 */
package com.galnenia.androidPlugin;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;

import com.unity3d.player.UnityPlayerActivity;

/**
 * The Unity app's activity: hands dialogs and activity results to the plug-in.
 */
public class ExtendedProxyActivity extends UnityPlayerActivity {
	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		return ExtendedSharedActivity.onCreateDialog(this, id, args);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// super runs first, so Unity's own handling comes before the plug-in's.
		super.onActivityResult(requestCode, resultCode, data);
		ExtendedSharedActivity.onActivityResult(requestCode, resultCode, data);
	}
}
