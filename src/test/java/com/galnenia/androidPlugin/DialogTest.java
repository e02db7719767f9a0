/*
 * Tests DialogManager through PluginMain. show displays a cancelable dialog under an ID and checks
 * that it is showing with the given message. The tests read back the pressed button's index, the
 * cancel result, and new content under a reused ID.
 */
package com.galnenia.androidPlugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

public class DialogTest extends PluginTest {
	private final PluginMain plugin = PluginMain.getInstance();

	private AlertDialog show(int id, String message, String... buttons) {
		plugin.showAlertDialog(id, message, buttons, true);
		// The dialog is shown on the UI thread, so the looper must run before it can be found.
		ShadowLooper.idleMainLooper();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(message, shadowOf(dialog).getMessage().toString());
		return dialog;
	}

	@Test
	public void pressedButtonIsReadBackUntilRemoved() {
		AlertDialog dialog = show(5, "Update now?", "Yes", "No");
		assertEquals("Yes", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		// No answer is stored until a button is pressed or the dialog is cancelled.
		assertNull(plugin.getDialogResult(5));

		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		// The negative button is button 1, so "1" is stored.
		assertEquals("1", plugin.getDialogResult(5));

		plugin.removeDiarogResult(5);
		assertNull(plugin.getDialogResult(5));
	}

	@Test
	public void cancelIsStoredAsSuch() {
		show(6, "Leave?", "OK").cancel();
		ShadowLooper.idleMainLooper();
		// Cancelling stores "cancel" instead of a button index.
		assertEquals(DialogManager.RESULT_CANCEL, plugin.getDialogResult(6));
	}

	@Test
	public void sameIdShowsTheNewMessage() {
		show(7, "first", "OK").dismiss();
		// show asserts the message "second". This holds because showAlertDialog removes the dialog
		// cached under ID 7 before showing it again.
		show(7, "second", "OK");
	}
}
