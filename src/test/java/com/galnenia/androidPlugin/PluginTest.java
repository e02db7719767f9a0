package com.galnenia.androidPlugin;

import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import android.app.Activity;
import android.os.Bundle;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Reflector;

/** Launches the app's activity as Unity does, and reads what reaches UnitySendMessage. */
@RunWith(PluginTest.Runner.class)
@Config(shadows = PluginTest.ManagedDialogs.class)
public abstract class PluginTest {
	/** Keeps httpclient's org.apache.http out of the sandbox, where android-all's legacy copy would win. */
	public static class Runner extends RobolectricTestRunner {
		public Runner(Class<?> testClass) throws InitializationError {
			super(testClass);
		}

		@Override
		protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
			return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
					.doNotAcquirePackage("org.apache.http.")
					.doNotAcquireClass("org.apache.http.impl.client.DefaultHttpClient")
					.build();
		}
	}

	/**
	 * Robolectric's showDialog(id, args) calls onCreateDialog(id) without the args: let Android's own
	 * managed dialogs run, which call onCreateDialog(id, args) as a device does.
	 */
	@Implements(Activity.class)
	public static class ManagedDialogs extends ShadowActivity {
		@RealObject Activity real;

		@Implementation
		protected boolean showDialog(int id, Bundle args) {
			return Reflector.reflector(ActivityDialogs.class, real).showDialog(id, args);
		}

		@Implementation
		protected void removeDialog(int id) {
			Reflector.reflector(ActivityDialogs.class, real).removeDialog(id);
		}
	}

	@ForType(Activity.class)
	interface ActivityDialogs {
		@Direct
		boolean showDialog(int id, Bundle args);

		@Direct
		void removeDialog(int id);
	}

	protected ExtendedProxyActivity activity;

	@Before
	public void launch() {
		ShadowLog.clear();
		activity = Robolectric.buildActivity(ExtendedProxyActivity.class).setup().get();
	}

	/** "object.method: message" for each UnitySendMessage call so far. */
	public static List<String> unity() {
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
			messages.add(item.msg);
		}
		return messages;
	}

	/** Runs the main looper until the condition holds, for ten seconds at the most. */
	public static void await(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
	}
}
