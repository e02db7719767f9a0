/*
 * Tests PluginMain.authenticateGoogleID's Google sign-in flow against a local SignInServer that
 * runs on port 443 during each test. Accounts and their Google tokens go into Robolectric's
 * AccountManager shadow. Each state the flow reports reaches Unity as JSON through
 * AuthInfoReceiver, and the helpers decode these into a list of states and wait for a given state.
 * The tests cover a first sign-in and a restart from the stored token, a refused stored token, no
 * account, an account picked from a list, an empty Google token and a stopped server.
 */
package com.galnenia.androidPlugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;

import example.vendor.SignInServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

public class AuthGoogleTest extends PluginTest {
	/**
	 * Every AuthInfoReceiver message starts with this prefix, and the rest is a JSON object.
	 */
	private static final String MESSAGE = "PluginController.AuthInfoReceiver: ";

	private final PluginMain plugin = PluginMain.getInstance();
	private SignInServer server;

	@Before
	public void startServer() throws Exception {
		server = new SignInServer(443);
		server.start();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	private Account addAccount(String name, String googleToken) {
		Account account = new Account(name, "com.google");
		AccountManager am = AccountManager.get(activity);
		shadowOf(am).addAuthenticator("com.google");
		shadowOf(am).addAccount(account);
		// The flow gets its Google token for this account from this cached "ah" entry.
		am.setAuthToken(account, "ah", googleToken);
		return account;
	}

	/**
	 * The whole Unity log is read again on each call, and messages for other receivers are
	 * skipped.
	 */
	private static List<JSONObject> sent() throws Exception {
		List<JSONObject> sent = new ArrayList<JSONObject>();
		for (String message : unity()) {
			if (message.startsWith(MESSAGE)) {
				sent.add(new JSONObject(message.substring(MESSAGE.length())));
			}
		}
		return sent;
	}

	private static List<Integer> states() throws Exception {
		List<Integer> states = new ArrayList<Integer>();
		for (JSONObject json : sent()) {
			states.add(json.getInt("state"));
		}
		return states;
	}

	/** Drives the main looper (the background handler runs by itself) until the flow reaches the state. */
	private static JSONObject awaitState(int state) throws Exception {
		await(() -> {
			List<Integer> states = states();
			// Only the last state counts, and >= lets a higher state end the wait. For example,
			// awaitState(129) returns when 139 arrives, which the stopped-server test relies on.
			return !states.isEmpty() && states.get(states.size() - 1) >= state;
		});
		List<JSONObject> sent = sent();
		// This returns the last message, which may carry a higher state than the one asked for.
		return sent.get(sent.size() - 1);
	}

	private SharedPreferences preferences() {
		return activity.getPreferences(Context.MODE_PRIVATE);
	}

	/** The ID that the server gives for a token, asked for as anyone would. */
	private static String idOf(String token) throws Exception {
		// The server is asked directly, so the ID the flow reported can be compared with the
		// server's own answer.
		URL url = new URL("https://auth.vendor.example/getAsoid?at=" + token);
		try (BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()))) {
			return in.readLine();
		}
	}

	@Test
	public void signInGetsTheServersIDAndLaterStartsFromTheStoredToken() throws Exception {
		addAccount("user@example.test", "google-token");
		plugin.authenticateGoogleID(false, true);

		// A first sign-in goes through states 1, 2, 3, 4, 6 and ends at 10. The server's token is
		// stored under ASO_TOK.
		JSONObject done = awaitState(10);
		assertEquals(Arrays.asList(1, 2, 3, 4, 6, 10), states());
		String token = preferences().getString("ASO_TOK", "");
		assertEquals(token, done.getString("galneniaToken"));
		assertEquals(idOf(token), done.getString("galneniaID"));
		assertEquals("user@example.test", done.getString("authID"));

		// Clearing the log empties unity(), so states() lists only the second run.
		ShadowLog.clear();
		plugin.authenticateGoogleID(false, false);
		assertEquals(done.getString("galneniaID"), awaitState(10).getString("galneniaID"));
		// With false, the second run starts at 5 from the stored token and skips states 1 to 4.
		assertEquals(Arrays.asList(5, 6, 10), states());
	}

	@Test
	public void refusedTokenStartsOverFromAGoogleToken() throws Exception {
		addAccount("user@example.test", "google-token");
		// This stores the account and a token the server never issued. After state 5 the flow goes
		// back to 2 and gets a Google token.
		preferences().edit().putString("GOO_ACC", "user@example.test").putString("ASO_TOK", "not-issued").commit();
		plugin.authenticateGoogleID(false, false);

		JSONObject done = awaitState(10);
		assertEquals(Arrays.asList(5, 2, 3, 4, 6, 10), states());
		assertEquals(idOf(preferences().getString("ASO_TOK", "")), done.getString("galneniaID"));
	}

	@Test
	public void noAccountEndsInNotFound() throws Exception {
		plugin.authenticateGoogleID(false, true);

		// With no account the flow ends at 110 and shows a dialog with this title.
		assertEquals(110, awaitState(110).getInt("state"));
		assertEquals("Unable to find GoogleID", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	@Test
	public void pickedAccountOfTheListSignsIn() throws Exception {
		addAccount("first@example.test", "token-1");
		addAccount("second@example.test", "token-2");
		plugin.authenticateGoogleID(true, true);

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(Arrays.asList("first@example.test", "second@example.test"),
				Arrays.asList(shadowOf(dialog).getItems()).stream().map(Object::toString).toList());
		// Picking item 1 signs in the second account and stores its name under GOO_ACC.
		shadowOf(dialog).clickOnItem(1);
		JSONObject done = awaitState(10);
		assertEquals("second@example.test", done.getString("authID"));
		assertEquals("second@example.test", preferences().getString("GOO_ACC", ""));
	}

	@Test
	public void emptyGoogleTokenEndsInAnErrorAfterOneNewGoogleToken() throws Exception {
		Account account = addAccount("user@example.test", "");
		plugin.authenticateGoogleID(false, true);

		// The empty token makes the flow start an activity for a result. The test waits for it,
		// leaves the token empty, and answers RESULT_OK.
		await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
		AccountManager.get(activity).setAuthToken(account, "ah", "");
		activity.onActivityResult(shadowOf(activity).getNextStartedActivityForResult().requestCode, Activity.RESULT_OK, null);

		assertEquals(129, awaitState(129).getInt("state"));
		// After state 1, state 2 is tried three times, then the flow ends at 129.
		assertEquals(Arrays.asList(1, 2, 2, 2, 129), states());
	}

	@Test
	public void serverDownEndsInAnErrorAfterOneNewGoogleToken() throws Exception {
		// The server is stopped before the sign-in, so the token exchange fails.
		server.stop();
		Account account = addAccount("user@example.test", "google-token");
		plugin.authenticateGoogleID(false, true);

		// The failed exchange drops the cached Google token: the new one needs the user's consent.
		await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
		// The consent activity is started with request code 3000, which the result below answers.
		assertEquals(3000, shadowOf(activity).getNextStartedActivityForResult().requestCode);
		AccountManager.get(activity).setAuthToken(account, "ah", "google-token-2");
		activity.onActivityResult(3000, Activity.RESULT_OK, null);

		// The wait for 129 ends at 139 because of >=, after 2 and 3 have each run twice.
		assertEquals(139, awaitState(129).getInt("state"));
		assertEquals(Arrays.asList(1, 2, 3, 2, 2, 3, 139), states());
	}
}
