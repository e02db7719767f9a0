package com.galnenia.androidPlugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;

public class StartTest extends PluginTest {
	@Test
	public void launchingSetsTheCurrentActivityAndRoutesActivityResults() {
		assertEquals(activity, UnityPlayer.currentActivity);

		activity.onActivityResult(ExtendedSharedActivity.GOOGLE_GAE, Activity.RESULT_CANCELED, null);

		String last = unity().get(unity().size() - 1);
		assertTrue(last, last.startsWith("PluginController.AuthInfoReceiver: {\"state\":120"));
	}
}
