/*
 * Shows alert dialogs for Unity and records, per dialog ID, which button was pressed.
 * showAlertDialog packs the message, the buttons and the cancelable flag into a Bundle, and asks
 * the current activity, on its UI thread, to show a managed dialog with that ID. createDialog
 * builds the dialog from such a Bundle. Its click and cancel listeners write into the shared
 * results table, which Unity reads with getDialogResult and clears with removeDialogResult.
 */
package com.galnenia.androidPlugin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

import java.util.Hashtable;

/**
 * Unityから表示するアラートダイアログ
 * 押されたボタンの番号（文字列）をダイアログIDごとに保持する
 */
public class DialogManager {
	private static final String KEY_MESSAGE = "MESSAGE";
	private static final String KEY_BUTTONS = "BUTTONS";
	private static final String KEY_CANCELABLE = "CANCELABLE";

	static final String RESULT_CANCEL = "cancel";

	// AlertDialogのボタンは3つまで: 0 肯定, 1 否定, 2 中立
	private static final int BUTTON_MAX = 3;

	/**
	 * One table serves all dialogs, keyed by ID. An answer stays until it is removed or
	 * overwritten, so a reused ID shows the old answer until the new dialog is pressed.
	 */
	private static final Hashtable<Integer, String> results = new Hashtable<Integer, String>();

	@SuppressWarnings("deprecation")
	static void showAlertDialog(final int id, String message, String[] buttons, boolean cancelable) {
		// The Bundle travels with showDialog(id, args) to the activity's onCreateDialog(id, args).
		final Bundle args = new Bundle();
		args.putString(KEY_MESSAGE, message);
		args.putStringArray(KEY_BUTTONS, buttons);
		args.putBoolean(KEY_CANCELABLE, cancelable);

		final Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Activityは同じIDのダイアログを使い回すので、新しい内容で作り直す
				activity.removeDialog(id);
				activity.showDialog(id, args);
			}
		});
	}

	static Dialog createDialog(final int id, Context context, Bundle args) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context)
		.setMessage(args.getString(KEY_MESSAGE))
		.setCancelable(args.getBoolean(KEY_CANCELABLE))
		.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// Cancel is stored as "cancel". It only happens when the dialog was cancelable or
				// cancel() was called on it.
				results.put(id, RESULT_CANCEL);
			}
		});

		String[] buttons = args.getStringArray(KEY_BUTTONS);
		// Only the first three buttons are used, and a null array gives a dialog with no buttons.
		// For example, Yes, No, Later, Skip gives Yes as positive "0", No as negative "1", Later
		// as neutral "2", and Skip is dropped.
		for (int i = 0; buttons != null && i < buttons.length && i < BUTTON_MAX; i++) {
			// The stored answer is this loop index as a string, "0" to "2", not the Android which
			// constant passed to onClick.
			final String index = String.valueOf(i);
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					results.put(id, index);
				}
			};
			if (i == 0) {
				builder.setPositiveButton(buttons[i], listener);
			} else if (i == 1) {
				builder.setNegativeButton(buttons[i], listener);
			} else {
				builder.setNeutralButton(buttons[i], listener);
			}
		}
		return builder.create();
	}

	static String getDialogResult(int id) {
		return results.get(id);
	}

	static void removeDialogResult(int id) {
		results.remove(id);
	}
}
