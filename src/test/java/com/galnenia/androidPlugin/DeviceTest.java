/*
 * Tests PluginMain's device calls: package info, the network and battery listeners, the crash log
 * handler, the root check and vibration. Broadcasts are sent on the launched activity, and the
 * main looper is idled so the receivers run. Sent messages are read from the Unity log and
 * filtered by receiver name.
 */
package com.galnenia.androidPlugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Vibrator;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowVibrator;

public class DeviceTest extends PluginTest {
	private final PluginMain plugin = PluginMain.getInstance();

	@Test
	public void packageInfoDescribesTheAppsPackage() throws Exception {
		JSONObject info = new JSONObject(plugin.getPackageInfo());

		assertEquals(activity.getPackageName(), info.getString("packageName"));
		// These are the version values that the test app's package reports under Robolectric.
		assertEquals("1.0", info.getString("versionName"));
		assertEquals(1, info.getInt("versionCode"));
	}

	@Test
	public void networkChangesReachUnityUntilStopped() {
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		plugin.startNetworkInfoListener();
		activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// The idle lets the receiver handle this broadcast before the network changes again.
		ShadowLooper.idleMainLooper();
		// With no active network, the second message has isConnected false and an empty typeName,
		// so it differs from the first.
		shadowOf(cm).setActiveNetworkInfo(null);
		activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		ShadowLooper.idleMainLooper();

		List<String> sent = messages("NetworkInfoReceiver");
		assertEquals(2, sent.size());
		assertTrue(sent.get(0), sent.get(0).contains("\"isConnected\":true"));
		assertNotEquals(sent.get(0), sent.get(1));

		plugin.stopNetworkInfoListener();
		// The repeated stop checks that stopping twice is allowed.
		plugin.stopNetworkInfoListener();
		activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		ShadowLooper.idleMainLooper();
		// The count stays 2, so the broadcast sent after stopping reached no receiver.
		assertEquals(2, messages("NetworkInfoReceiver").size());
	}

	@Test
	public void batteryStateReachesUnityAtOnceUntilStopped() {
		// The sticky broadcast is delivered when the listener registers, so exactly one message
		// arrives with no further broadcast.
		activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 42).putExtra(BatteryManager.EXTRA_SCALE, 100));
		plugin.startBatteryInfoListener();
		ShadowLooper.idleMainLooper();

		List<String> sent = messages("BatteryInfoReceiver");
		assertEquals(1, sent.size());
		assertTrue(sent.get(0), sent.get(0).contains("\"level\":42") && sent.get(0).contains("\"scale\":100"));

		plugin.stopBatteryInfoListener();
		activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED));
		ShadowLooper.idleMainLooper();
		// After the stop, a new battery broadcast adds no message.
		assertEquals(1, messages("BatteryInfoReceiver").size());
	}

	@Test
	public void uncaughtExceptionIsLoggedAndHandedOn() throws Exception {
		Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
		final List<Throwable> handedOn = new ArrayList<Throwable>();
		// A recording handler is installed first, so the plug-in's handler captures it as the one
		// to pass exceptions on to.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn.add(e));
		File log = File.createTempFile("crash", ".log");
		try {
			plugin.setExceptionHandler(log.getPath());
			RuntimeException crash = new RuntimeException("boom");
			// This calls the plug-in's handler, which now holds the default place, as a thread
			// crash would.
			Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
			// An explicit saveState appends after the crash entry, which the indexOf check relies
			// on.
			PluginUncaughtExceptionHandler.saveState(new Exception("survived"));

			String text = new String(Files.readAllBytes(log.toPath()), "UTF-8");
			assertTrue(text, text.contains("java.lang.RuntimeException: boom"));
			// The printed stack trace includes the test's own frames.
			assertTrue(text, text.contains("at com.galnenia.androidPlugin.DeviceTest"));
			assertTrue(text, text.indexOf("survived") > text.indexOf("boom"));
			assertSame(crash, handedOn.get(0));
		} finally {
			// The original default is restored even when an assertion fails.
			Thread.setDefaultUncaughtExceptionHandler(original);
		}
	}

	@Test
	public void rootCheckFollowsWhetherSuRuns() {
		boolean suFound = false;
		// The expected answer is whether an executable su exists in any PATH directory. For
		// example, /usr/bin/su with execute permission makes it true.
		for (String dir : System.getenv("PATH").split(File.pathSeparator)) {
			suFound |= new File(dir, "su").canExecute();
		}
		assertEquals(suFound, plugin.hasRootPrivileges());
	}

	@Test
	public void vibrationStartsFollowsAPatternAndStops() {
		ShadowVibrator vibrator = shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE));
		plugin.vibrate(500);
		assertTrue(vibrator.isVibrating());
		assertEquals(500, vibrator.getMilliseconds());

		// The pattern is wait 0, on 100, off 50, on 100. Repeat index 1 loops back to the 100 ms
		// on step.
		plugin.vibrate(new long[] { 0, 100, 50, 100 }, 1);
		assertArrayEquals(new long[] { 0, 100, 50, 100 }, vibrator.getPattern());
		assertEquals(1, vibrator.getRepeat());

		plugin.vibrateOff();
		assertFalse(vibrator.isVibrating());
	}

	/**
	 * This keeps only messages whose text starts with "PluginController.<method>: ".
	 */
	private static List<String> messages(String method) {
		List<String> sent = new ArrayList<String>();
		for (String message : unity()) {
			if (message.startsWith("PluginController." + method + ": ")) {
				sent.add(message);
			}
		}
		return sent;
	}
}
