/*
 * Plays Unity's part from end to end on the activity that PluginTest launches, printing what each
 * step gives. It reads the package info and starts the battery listener after a sticky battery
 * broadcast. It shows a dialog and presses its positive button, then starts the Galnenia login.
 * Last, it runs a Google sign-in against a local sign-in server until a state 10 message arrives,
 * and prints every UnitySendMessage call it saw.
 */
package com.galnenia.example;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.BatteryManager;

import com.galnenia.androidPlugin.PluginMain;
import com.galnenia.androidPlugin.PluginTest;
import com.galnenia.GalneniaAuthPlugin.GalneniaAuthForUnity;

import example.vendor.SignInServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Does Unity's part: the activity is launched, then the scripts call the plug-in. */
public class UnityExample extends PluginTest {
	@Test
	public void run() throws Exception {
		PluginMain plugin = PluginMain.getInstance();
		System.out.println("getPackageInfo: " + plugin.getPackageInfo());

		// The broadcast is sticky, so the receiver that startBatteryInfoListener registers is
		// handed this 80/100 state at once, with no second broadcast.
		activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
		plugin.startBatteryInfoListener();

		plugin.showAlertDialog(1, "Download the update?", new String[] { "Yes", "No" }, false);
		// showAlertDialog only posts the work to the UI thread. Idling the main looper runs it, so
		// the dialog exists before it is looked up.
		ShadowLooper.idleMainLooper();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// This idles again after the click, as DialogTest does, before the result is read. The
		// positive button is button 0, so the line below prints "0".
		ShadowLooper.idleMainLooper();
		System.out.println("getDialogResult(1): " + plugin.getDialogResult(1));

		GalneniaAuthForUnity galnenia = new GalneniaAuthForUnity();
		galnenia.setCallbackTargetObjectName("GalneniaAuth");
		galnenia.initialize(activity, "en", "https://example.test/", "/");
		galnenia.login();

		// The server is started before the account and token are added and before
		// authenticateGoogleID runs.
		SignInServer server = new SignInServer(443);
		server.start();
		Account account = new Account("player@example.test", "com.google");
		AccountManager am = AccountManager.get(activity);
		shadowOf(am).addAccount(account);
		am.setAuthToken(account, "ah", "google-token");
		plugin.authenticateGoogleID(false, true);
		// await idles the main looper for up to ten seconds until some Unity message carries state
		// 10, the state the sign-in tests wait for as the end of a successful flow.
		await(() -> unity().stream().anyMatch(message -> message.contains("\"state\":10")));
		server.stop();

		System.out.println("UnitySendMessage received:");
		for (String message : unity()) {
			System.out.println("  " + message);
		}
	}
}
