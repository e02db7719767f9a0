// A stand-in for the Galnenia sign-in SDK (com.galnenia.auth), which can't be had here: no
// server, no menu screen. It keeps the settings it is given, makes an ID and a token of its own
// at each login and answers the listener at once.
package com.galnenia.auth;

import android.app.Activity;

import java.util.UUID;

public class GalneniaAccount {
	public static final String PLATFORM_GALNENIA = "galnenia";
	public static final String PLATFORM_FACEBOOK = "facebook";
	public static final String STATE_LOGIN = "login";
	public static final String STATE_LOGOUT = "logout";

	public static class AuthData {
		public String authPlatform = "";
		public String authState = STATE_LOGOUT;
	}

	private static GalneniaAccount instance;

	public final AuthData authData = new AuthData();

	boolean debugOutput, testServer, crossPlatform, ignoreMaintecheck, authErrorDialog;
	String officialSiteUrl, contactSiteUrl, language, url, path;
	Activity activity;
	boolean menuShown;

	private GalneniaAuthListener listener;
	private String galneniaID;
	private String galneniaToken;
	private String issuedToken;

	public static synchronized GalneniaAccount getInstance() {
		if (instance == null) {
			instance = new GalneniaAccount();
		}
		return instance;
	}

	public void enableDebugOutput() { debugOutput = true; }

	public void setTestServer() { testServer = true; }

	public void enableCrossPlatform() { crossPlatform = true; }

	public void enableIgnoreMaintecheck() { ignoreMaintecheck = true; }

	public void enableGalneniaAuthErrorDialog() { authErrorDialog = true; }

	public void setOfficialSiteUrl(String officialSiteUrl) { this.officialSiteUrl = officialSiteUrl; }

	public void setContactSiteUrl(String contactSiteUrl) { this.contactSiteUrl = contactSiteUrl; }

	public void init(Activity activity, GalneniaAuthListener listener, String language, String url, String path) {
		this.activity = activity;
		this.listener = listener;
		this.language = language;
		this.url = url;
		this.path = path;
	}

	public void reSetActivity(Activity activity) { this.activity = activity; }

	public void login() { loginAs(PLATFORM_GALNENIA); }

	public void loginWithFacebook(String accessToken, String appId) { loginAs(PLATFORM_FACEBOOK); }

	private void loginAs(String platform) {
		galneniaID = UUID.randomUUID().toString();
		issuedToken = UUID.randomUUID().toString();
		galneniaToken = issuedToken;
		authData.authPlatform = platform;
		authData.authState = STATE_LOGIN;
		listener.onAuthFinish(ResultCode.SUCCESS);
		listener.onLoginFinish();
	}

	public void logoutWithFacebook() {
		if (PLATFORM_FACEBOOK.equals(authData.authPlatform)) {
			galneniaID = null;
			galneniaToken = null;
			authData.authPlatform = "";
			authData.authState = STATE_LOGOUT;
		}
	}

	public void logoutByFacebookAccountError() { logoutWithFacebook(); }

	public void showMenu() { menuShown = true; }

	public void forceCloseMenu() {
		menuShown = false;
		listener.onCloseMenu();
	}

	public void checkToken() {
		listener.onCheckToken(galneniaToken != null && galneniaToken.equals(issuedToken));
	}

	public void refreshToken() {
		boolean loggedIn = galneniaToken != null;
		if (loggedIn) {
			issuedToken = UUID.randomUUID().toString();
			galneniaToken = issuedToken;
		}
		listener.onRefreshToken(loggedIn);
	}

	public String getGalneniaID() { return galneniaID; }

	public String getGalneniaToken() { return galneniaToken; }
}
