/*
 * Tests DLInstaller, the activity that PluginMain.startDLInstaller opens to download an update and
 * hand it to the package installer. A local HttpServer serves a fixed body at /update and records
 * the posted form. A SecurityManager turns System.exit into an exception and records its status,
 * so the test JVM keeps running. The tests check the stored file and its permissions, the form's
 * encoding, the installer intent, and what happens on a failed download and with no URL.
 */
package com.galnenia.androidPlugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.security.Permission;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class DLInstallerTest extends PluginTest {
	private static final byte[] UPDATE = "update body".getBytes();

	private HttpServer server;
	private String postedForm;
	private Integer exitStatus;

	@Before
	public void serve() throws Exception {
		// Port 0 takes a free port, which download reads back from getAddress.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/update", exchange -> {
			// The raw request body is kept so a test can check how the form was encoded.
			postedForm = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
			exchange.sendResponseHeaders(200, UPDATE.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(UPDATE);
			}
		});
		server.start();
		// DLInstaller ends the process once the installer is started: keep it from ending the tests.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				exitStatus = status;
				throw new SecurityException("exit " + status);
			}
		});
	}

	@After
	public void stop() {
		// The manager is removed after each test, so System.exit works normally again.
		System.setSecurityManager(null);
		server.stop(0);
	}

	/** Starts the download from PluginMain as Unity does, and runs DLInstaller until it is done. */
	private DLInstaller download(String path, Bundle form) throws Exception {
		PluginMain.getInstance().startDLInstaller("http://127.0.0.1:" + server.getAddress().getPort() + path);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(DLInstaller.class.getName(), started.getComponent().getClassName());
		// The form travels in the "POST" extra. The failed-download test passes null.
		ActivityController<DLInstaller> installer = Robolectric.buildActivity(DLInstaller.class, started.putExtra("POST", form));
		try {
			installer.setup();
			// The wait ends when the activity finishes, or earlier when System.exit throws out of
			// setup or await.
			await(() -> installer.get().isFinishing());
		} catch (SecurityException exited) {
			// System.exit(0), after the installer was started
		}
		return installer.get();
	}

	@Test
	public void downloadedUpdateIsHandedToTheInstaller() throws Exception {
		Bundle form = new Bundle();
		// A space encodes as "+", so the server receives "user=a+b".
		form.putString("user", "a b");
		DLInstaller installer = download("/update", form);

		// Kept in the app's own storage, where no other app can replace it; the installer may read it.
		File file = new File(installer.getFilesDir(), "update.dat");
		assertArrayEquals(UPDATE, Files.readAllBytes(file.toPath()));
		// Read access for others lets the separate installer app open the file.
		assertTrue(Files.getPosixFilePermissions(file.toPath()).contains(PosixFilePermission.OTHERS_READ));
		assertEquals("user=a+b", postedForm);
		Intent install = shadowOf(installer).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(Uri.fromFile(file), install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The installer ends the process with status 0 after starting the install.
		assertEquals(Integer.valueOf(0), exitStatus);
	}

	@Test
	public void failedDownloadShowsTheToastAndCancels() throws Exception {
		// /missing has no context on the server, so the download fails.
		DLInstaller installer = download("/missing", null);

		assertEquals("Failed to download", ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(installer).getResultCode());
		assertTrue(installer.isFinishing());
	}

	@Test
	public void noUrlFinishesAtOnce() {
		// With no URL extra, the activity is already finishing right after setup.
		assertTrue(Robolectric.buildActivity(DLInstaller.class).setup().get().isFinishing());
	}
}
