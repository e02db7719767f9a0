/*
 * Drives a multi-step sign-in for a Unity game on Android. It picks a Google account on the device
 * and fetches a Google auth token of type "ah". It exchanges that token at GAE_HOST for an ACSID
 * or SACSID cookie, uses the cookie to fetch an account token, verifies that token at ASO_HOST and
 * fetches the matching ID. One static AuthInfo holds the progress: each step runs on the
 * background handler, writes the next state or an error state into it and calls authMain again,
 * which reports the state to Unity as JSON and dispatches the next step. The chosen account name
 * and the account token are kept in the activity's private SharedPreferences, so a later
 * authenticate call can resume at the token check.
 */
package com.galnenia.androidPlugin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.SSLPeerUnverifiedException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class AuthGoogle {
	/**
	 * Preference keys for the last chosen account name and the account token issued for it.
	 */
	private static final String KEY_GOOGLE_ACCOUNT = "GOO_ACC";

	private static final String KEY_GALNENIA_TOKEN = "ASO_TOK";

	/**
	 * Attempts per network step; each loop stops early on success, and each step below decides
	 * which failures retry and which end the loop.
	 */
	private static final int TRYGET_ACSID_MAX = 3;

	private static final int TRYGET_ASOBIMOTOKEN_MAX = 3;

	private static final int TRYCHECK_ASOBIMOTOKEN_MAX = 3;

	private static final int TRYGET_ASOBIMOID_MAX = 3;

	private static final String CHECK_ASOID_PATH = "/checkAuth";

	/**
	 * Login path on GAE_HOST; its continue parameter points at APPPATH, the same path
	 * getGalneniaTokenUri requests in the next step.
	 */
	private static final String ACSID_PATH = "/_ah/login";
	private static final String APPPATH = "/authcreate";
	private static final String GET_ASOID_PATH = "/getAsoid";
	private static final String ASO_HOST = "auth.vendor.example";
	private static final String GAE_HOST = "app.vendor.example";
	/**
	 * Token type requested from AccountManager; the resulting token goes into the auth query
	 * parameter of the login URI.
	 */
	private static final String GAE_TOKEN_TYPE = "ah";
	private static final String GOOGLE_ACCOUNT_TYPE = "com.google";
	/**
	 * Mutable progress record for one sign-in run, read and written from both the UI thread and
	 * the background handler's thread.
	 */
	static class AuthInfo{
		//<-- AuthInfo.state
		private final static int AUTHSTATE_NONE = 0;
		/**
		 * States 1 to 6 mean a step is pending and authMain will run it; 10 and every code from
		 * 110 up end the run. Errors are grouped by step in tens (11x account, 12x Google token,
		 * 13x cookie, 14x account token, 15x check, 16x ID), and a last digit of 9 marks an
		 * unexpected exception.
		 */
		private final static int AUTHSTATE_SELECTING_AUTHID = 1;
		private final static int AUTHSTATE_GETTING_GOOGLETOKEN = 2;
		private final static int AUTHSTATE_GETTING_ACSID = 3;
		private final static int AUTHSTATE_GETTING_ASOBIMOTOKEN = 4;
		private final static int AUTHSTATE_CHECKING_ASOBIMOTOKEN = 5;
		private final static int AUTHSTATE_GETTING_ASOBIMOID = 6;
		private final static int AUTHSTATE_COMPLETE = 10;

		private final static int AUTHSTATE_AUTHID_NOTFOUND = 110;
		private final static int AUTHSTATE_GOOGLETOKEN_USER_DISALLOW = 120;
		private final static int AUTHSTATE_GOOGLETOKEN_ERROR = 129;
		private final static int AUTHSTATE_ACSID_NETWORK_ERROR = 130;
		private final static int AUTHSTATE_ACSID_HTTP_ERROR = 131;
		private final static int AUTHSTATE_ACSID_COOKIE_ERROR = 132;
		private final static int AUTHSTATE_ACSID_ERROR = 139;
		private final static int AUTHSTATE_ASOBIMOTOKEN_NETWORK_ERROR = 140;
		private final static int AUTHSTATE_ASOBIMOTOKEN_HTTP_ERROR = 141;
		private final static int AUTHSTATE_ASOBIMOTOKEN_NOTFOUND = 142;
		private final static int AUTHSTATE_ASOBIMOTOKEN_ERROR = 149;
		private final static int AUTHSTATE_CHECKTOKEN_NETWORK_ERROR = 150;

		private final static int AUTHSTATE_ASOBIMOID_NETWORK_ERROR = 160;
		private final static int AUTHSTATE_ASOBIMOID_HTTP_ERROR = 161;
		private final static int AUTHSTATE_ASOBIMOID_NOTFOUND = 162;
		private final static int AUTHSTATE_ASOBIMOID_ERROR = 169;
		/**
		 * Starts at account selection; authMain treats NONE the same way.
		 */
		public int state = AUTHSTATE_SELECTING_AUTHID;
		/**
		 * Lets removeAuthTokenCache invalidate the Google token and restart from the token step
		 * just once per authenticate call, so repeated failures in those steps end in their error
		 * state.
		 */
		public boolean isRemovedCache;
		// 通常はメールアドレス
		public String googleID = "";
		public String googleToken = "";
		public String acsID = "";
		public String galneniaToken = "";
		public String galneniaID = "";
		/**
		 * When true the account list is shown even if the device has exactly one Google account.
		 */
		public boolean showDialogSingleAccount = false;
		/**
		 * Taken from the token result bundle and passed back when the Google token is invalidated
		 * after a cookie failure.
		 */
		public String googleAccountType = "";

		private AuthInfo() {
			super();
		}
		/**
		 * Resumes at the Google token step for an account remembered from preferences.
		 */
		private AuthInfo(String googleID) {
			this();
			state = AUTHSTATE_GETTING_GOOGLETOKEN;
			this.googleID = googleID;
		}
		/**
		 * Resumes at the token check, skipping the Google token and cookie steps when a stored
		 * account token exists.
		 */
		private AuthInfo(String googleID, String galneniaToken) {
			this();
			state = AUTHSTATE_CHECKING_ASOBIMOTOKEN;
			this.googleID = googleID;
			this.galneniaToken = galneniaToken;
		}
		/**
		 * 状態をセットする トークンも一応セットする
		 * @param galneniaToken
		 */
		final void setGalneniaToken(String galneniaToken) {
			state = AUTHSTATE_GETTING_ASOBIMOID;
			this.galneniaToken = galneniaToken;
		}
		/**
		 * Marks completion; getGalneniaID writes the same two fields directly.
		 */
		final void setGalneniaID(String galneniaID) {
			state = AUTHSTATE_COMPLETE;
			this.galneniaID = galneniaID;
		}
		// AuthInfoのJSON文字列化
		private String getAuthJson() {
			// Only state, account name, account token and ID are sent, so the Google token and
			// cookie stay on the Java side. On a JSON error the failure is logged and the partly
			// filled object is still returned.
			JSONObject json = new JSONObject();
			try {
				json.put("state", state);
				json.put("authID", googleID);
				json.put("galneniaToken", galneniaToken);
				json.put("galneniaID", galneniaID);
			} catch (Throwable e) {
				PluginUncaughtExceptionHandler.saveState(e);
			}
			return json.toString();
		}
	}
	/**
	 * Name of the Unity game object that receives every state report.
	 */
	private static final String AUTHINFO_RECEIVER="AuthInfoReceiver";
	private static AuthInfo authInfo;

	private static String getACSIDUri(String authToken) {
		Uri.Builder builder = new Uri.Builder()
		.scheme("https")
		.authority(GAE_HOST)
		.path(ACSID_PATH)
		.appendQueryParameter("continue", APPPATH)
		.appendQueryParameter("auth", authToken);
		return builder.build().toString();
	}
	/**
	 * アカウントトークンを取得するＵＲＩ
	 * @return https://GAE_HOST/authcreate
	 */
	static String getGalneniaTokenUri() {
		Uri.Builder builder = new Uri.Builder()
		.scheme("https")
		.authority(GAE_HOST)
		.path(APPPATH);
		return builder.build().toString();
	}
	/**
	 * アカウントトークンをチェックするＵＲＩ
	 * @param token アカウントトークン
	 * @return https://ASO_HOST/checkAuth?at=TOKEN
	 */
	static String checkGalneniaTokenUri(String token) {
		Uri.Builder builder = new Uri.Builder()
		.scheme("https")
		.authority(ASO_HOST)
		.path(CHECK_ASOID_PATH)
		.appendQueryParameter("at", token);
		return builder.build().toString();
	}

	/**
	 * アカウントトークンからIDを取得するＵＲＩ
	 * @param token アカウントトークン
	 * @return https://ASO_HOST/getAsoid?at=TOKEN
	 */
	static String getGalneniaIDUri(String token) {
		Uri.Builder builder = new Uri.Builder()
		.scheme("https")
		.authority(ASO_HOST)
		.path(GET_ASOID_PATH)
		.appendQueryParameter("at", token);
		return builder.build().toString();
	}
	/**
	 * Creates a record lazily, so callers reached before authenticate still get a non-null record
	 * in the selecting state.
	 */
	public static AuthInfo getAuthInfo() {
		if (authInfo == null) {
			authInfo = new AuthInfo();
		}
		return authInfo;
	}
	/**
	 *
	 * @param showDialogSingleAccount trueならアカウントが一つでも選択ダイアログを表示する
	 * @param forceSelectID FALSEならば端末内にキャッシュされたIDを使う
	 */
	static void authenticate(boolean showDialogSingleAccount, boolean forceSelectID ) {

		// A forced selection discards anything remembered and starts at the account dialog;
		// otherwise the record is rebuilt from preferences.
		if (forceSelectID) {
			authInfo = new AuthInfo();
		} else {
			checkPreferences();
		}
		getAuthInfo().showDialogSingleAccount = showDialogSingleAccount;
		// Resetting this flag gives each new run its own single chance to invalidate the cached
		// Google token.
		getAuthInfo().isRemovedCache = false;

		authMain();
	}
	/**
	 * Picks the starting state from what is stored: account and token go to the check, an account
	 * alone goes to the Google token, and nothing goes to selection. An empty string counts as
	 * absent.
	 */
	private static void checkPreferences() {
		SharedPreferences pref = UnityPlayer.currentActivity.getPreferences(Context.MODE_PRIVATE);
		String googleID = pref.getString(KEY_GOOGLE_ACCOUNT, "");
		if (googleID.length() > 0) {
			String galneniaToken = pref.getString(KEY_GALNENIA_TOKEN, "");
			if (galneniaToken.length() > 0) {
				authInfo = new AuthInfo(googleID, galneniaToken);
			}else {
				authInfo = new AuthInfo(googleID);
			}
		}else {
			authInfo = new AuthInfo();
		}
	}
	/**
	 * 認証処理のメインロジック
	 * entry pointも兼ねる
	 */
	static void authMain() {
		final AuthInfo authInfo = getAuthInfo();

		// Reporting before dispatch means Unity sees every state, including the terminal one that
		// ends the run.
		sendAuthInfo();

		// Each pending case posts work or shows UI and returns at once; the step calls authMain
		// again when it finishes, so the run is a chain of calls rather than a loop.
		switch (authInfo.state) {
		case AuthInfo.AUTHSTATE_NONE:
		case AuthInfo.AUTHSTATE_SELECTING_AUTHID:
			//googleアカウントの選択ダイアログを出して、終了。
			selectGoogleID();
			break;
		case AuthInfo.AUTHSTATE_GETTING_GOOGLETOKEN:
			getGoogleAuthToken();
			break;
		case AuthInfo.AUTHSTATE_GETTING_ACSID:
			getACSID();
			break;
		case AuthInfo.AUTHSTATE_GETTING_ASOBIMOTOKEN:
			getGalneniaToken();
			break;
		case AuthInfo.AUTHSTATE_CHECKING_ASOBIMOTOKEN:
			checkGalneniaToken();
			break;
		case AuthInfo.AUTHSTATE_GETTING_ASOBIMOID:
			getGalneniaID();
			break;
		case AuthInfo.AUTHSTATE_COMPLETE:
		case AuthInfo.AUTHSTATE_AUTHID_NOTFOUND:
		case AuthInfo.AUTHSTATE_GOOGLETOKEN_USER_DISALLOW:
		case AuthInfo.AUTHSTATE_GOOGLETOKEN_ERROR:
		case AuthInfo.AUTHSTATE_ACSID_NETWORK_ERROR:
		case AuthInfo.AUTHSTATE_ACSID_HTTP_ERROR:
		case AuthInfo.AUTHSTATE_ACSID_COOKIE_ERROR:
		case AuthInfo.AUTHSTATE_ACSID_ERROR:
		case AuthInfo.AUTHSTATE_ASOBIMOTOKEN_NETWORK_ERROR:
		case AuthInfo.AUTHSTATE_ASOBIMOTOKEN_HTTP_ERROR:
		case AuthInfo.AUTHSTATE_ASOBIMOTOKEN_NOTFOUND:
		case AuthInfo.AUTHSTATE_ASOBIMOTOKEN_ERROR:
		case AuthInfo.AUTHSTATE_CHECKTOKEN_NETWORK_ERROR:
		case AuthInfo.AUTHSTATE_ASOBIMOID_NETWORK_ERROR:
		case AuthInfo.AUTHSTATE_ASOBIMOID_HTTP_ERROR:
		case AuthInfo.AUTHSTATE_ASOBIMOID_NOTFOUND:
		case AuthInfo.AUTHSTATE_ASOBIMOID_ERROR:
			//なにもしないで終了
			break;
		// An unknown state is only logged, and nothing further runs.
		default:
			PluginUncaughtExceptionHandler.saveState(new Exception("state="+authInfo.state));
		}
	}
	/**
	 * googleアカウントを選択する
	 * ダイアログを出した後終了する。
	 */
	private static void selectGoogleID() {
		// showDialog has to run on the UI thread, while authMain may be reached from the
		// background handler.
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				UnityPlayer.currentActivity.showDialog(ExtendedSharedActivity.GOOGLE_ACCOUNT_DIALOG, null);
			}
		});
	}
	/**
	 *
	 * @param ctx
	 * @param bundle
	 * @return nullもあり
	 */
	@SuppressWarnings("deprecation")
	static Dialog createGoogleAccountDialog(Context ctx, Bundle bundle) {
		// Returns null when the single account is picked without UI, an OK-only alert when none
		// exists, and otherwise a non-cancelable list.
		Account[] accounts = AccountManager.get(ctx).getAccountsByType(GOOGLE_ACCOUNT_TYPE);

		Dialog dialog = null;
		// With no account the run ends in AUTHID_NOTFOUND, which is reported to Unity before the
		// alert is even shown.
		if (accounts.length == 0) {
			//見つからない
			getAuthInfo().state = AuthInfo.AUTHSTATE_AUTHID_NOTFOUND;
			authMain();

			String title;
			// Only the exact ja_JP locale gets the Japanese text; other Japanese locales, such as
			// ja alone, see English.
			if (Locale.JAPAN.equals(Locale.getDefault())) {
				title = "GoogleIDが見つかりません";
			}else {
				title = "Unable to find GoogleID";
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(ctx)
			.setTitle(title)
			.setCancelable(true)
			.setPositiveButton("OK", null)
			;
			dialog = builder.create();
		}else if (!getAuthInfo().showDialogSingleAccount && accounts.length == 1) {
			//ダイアログ無しかつアカウントが一つ
			getAuthInfo().googleID = accounts[0].name;

			// IDが変わったらトークン無効
			SharedPreferences pref = UnityPlayer.currentActivity.getPreferences(Context.MODE_PRIVATE);
			String oldGoogleID = pref.getString(KEY_GOOGLE_ACCOUNT, "");
			// The stored token is reused only if it was issued for this same account; a new
			// account name is saved and the run goes to the Google token, skipping the stored
			// token.
			if (oldGoogleID.equals(getAuthInfo().googleID)) {
				String galneniaToken = pref.getString(KEY_GALNENIA_TOKEN, "");
				if (galneniaToken.length() > 0) {
					getAuthInfo().galneniaToken = galneniaToken;
					getAuthInfo().state = AuthInfo.AUTHSTATE_CHECKING_ASOBIMOTOKEN;
				}else {
					getAuthInfo().state = AuthInfo.AUTHSTATE_GETTING_GOOGLETOKEN;
				}
			}else {
				SharedPreferences.Editor editer = pref.edit();
				editer.putString(KEY_GOOGLE_ACCOUNT, getAuthInfo().googleID);
				editer.commit();

				getAuthInfo().state = AuthInfo.AUTHSTATE_GETTING_GOOGLETOKEN;
			}
			// Runs the chosen next step, and dialog stays null so nothing is shown.
			authMain();
			dialog = null;
		}else {
			// Keeps the selecting state while the list is open; the click handler moves it on.
			getAuthInfo().state = AuthInfo.AUTHSTATE_SELECTING_AUTHID;
			String title;
			if (Locale.JAPAN.equals(Locale.getDefault())) {
				title = "認証に利用するアカウントを選択してください";
			}else {
				title = "Please select the account to use for authentication";
			}
			//有効なアカウントが複数あるまたはダイアログを表示するように指定されている
			String items[] = new String[accounts.length];
			for (int i = 0; i < items.length; i++) {
				Account account = accounts[i];
				items[i] = account.name;
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(ctx)
			.setTitle(title)
			.setCancelable(false)
			.setItems(items, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// which indexes accounts directly because items was filled from it in the same
					// order.
					getAuthInfo().googleID = accounts[which].name;

					// IDが変わったらトークン無効
					SharedPreferences pref = UnityPlayer.currentActivity.getPreferences(Context.MODE_PRIVATE);
					String oldGoogleID = pref.getString(KEY_GOOGLE_ACCOUNT, "");
					if (oldGoogleID.equals(getAuthInfo().googleID)) {
						String galneniaToken = pref.getString(KEY_GALNENIA_TOKEN, "");
						if (galneniaToken.length() > 0) {
							getAuthInfo().galneniaToken = galneniaToken;
							getAuthInfo().state = AuthInfo.AUTHSTATE_CHECKING_ASOBIMOTOKEN;
						}else {
							getAuthInfo().state = AuthInfo.AUTHSTATE_GETTING_GOOGLETOKEN;
						}
					}else {
						SharedPreferences.Editor editer = pref.edit();
						editer.putString(KEY_GOOGLE_ACCOUNT, getAuthInfo().googleID);
						editer.commit();
						getAuthInfo().state = AuthInfo.AUTHSTATE_GETTING_GOOGLETOKEN;
					}
					// Same branching as the single-account path above, driven by the user's pick.
					authMain();
				}
			});
			dialog = builder.create();
		}
		return dialog;
	}
	/**
	 * ２．Googleトークンの取得
	 */
	@SuppressWarnings("deprecation")
	private static void getGoogleAuthToken() {
		// Runs off the UI thread because future.getResult below blocks until AccountManager
		// answers.
		ExtendedSharedActivity.getBgHandler().post(new Runnable() {
			@Override
			public void run() {
				final Activity act = UnityPlayer.currentActivity;
				AccountManager am = AccountManager.get(act);
				Account[] accounts = am.getAccountsByType(GOOGLE_ACCOUNT_TYPE);
				Account target = null;
				String googleID =getAuthInfo().googleID;
				// Matches by exact name; if several accounts share the name, the last one wins.
				for (Account val : accounts) {
					if (googleID.equals(val.name)) {
						target = val;
					}
				}
				// The remembered account is no longer on the device, so the run goes back to the
				// account dialog.
				if (target == null) {
					//選択されたgoogleアカウントがすでに存在しない時
					getAuthInfo().state = AuthInfo.AUTHSTATE_SELECTING_AUTHID;
					authMain();
				} else {

					// This first request passes no activity and no callback, so instead of
					// launching a consent screen itself the result carries a KEY_INTENT when the
					// user must still approve.
					AccountManagerFuture<Bundle> future = am.getAuthToken(target, GAE_TOKEN_TYPE, false, null, null);
					try {
						Intent intent = (Intent) future.getResult().get(AccountManager.KEY_INTENT);
						if (intent != null) {
							// ユーザーの許可が必要な時
							intent.setFlags(0);
							// The consent screen's result returns through onActivityResult; the
							// state stays GETTING_GOOGLETOKEN meanwhile and authMain is not called
							// here.
							act.startActivityForResult(intent, ExtendedSharedActivity.GOOGLE_ACCOUNT_DIALOG);
						} else {

							// トークンがすでにある時
							am.getAuthToken(target,
									GAE_TOKEN_TYPE, // 認証トークンの要求
									null, // 認証オプションは何もいらない
									act, // 認証処理を行うActivity
									new GetGoogleTokenCallback(),
									ExtendedSharedActivity.getBgHandler());
						}
					} catch (OperationCanceledException e) {
						//特に理由が指定されないので原因は不明。
						getAuthInfo().state = AuthInfo.AUTHSTATE_GOOGLETOKEN_USER_DISALLOW;
						authMain();
					} catch (Throwable e) {
						getAuthInfo().state = AuthInfo.AUTHSTATE_GOOGLETOKEN_ERROR;
						authMain();
					}
				}
			}
		});
	}

	/**
	 * トークンキャッシュを削除（一度だけ）
	 * @param accountType
	 * @param authToken
	 */
	@SuppressWarnings({ "deprecation", "unused" })
	private static void removeAuthTokenCache(String accountType, String authToken) {
		// Acts once per run. The first call invalidates the token and sets GETTING_GOOGLETOKEN so
		// the next authMain fetches a fresh one; a later call does nothing and leaves the caller's
		// error state. Example: the cookie step fails twice, so the first failure restarts from
		// the Google token and the second ends the run in the ACSID error.
		if (!getAuthInfo().isRemovedCache) {
			AccountManager am = AccountManager.get(UnityPlayer.currentActivity);
			am.invalidateAuthToken(accountType, authToken);
			getAuthInfo().isRemovedCache = true;
			getAuthInfo().state = AuthInfo.AUTHSTATE_GETTING_GOOGLETOKEN;
		}
	}
	/**
	 * Receives the second getAuthToken result on the background handler; every path ends in
	 * authMain.
	 */
	private static class GetGoogleTokenCallback implements
	AccountManagerCallback<Bundle> {
		// Googleトークンの取得処理が完了した時
		@Override
		public void run(AccountManagerFuture<Bundle> future) {
			try {
				// アカウント名とパスワードトークンのGoogleアカウントデータを取得
				Bundle accountData = future.getResult();
				// Googleトークンを取得
				String googleToken = accountData
						.getString(AccountManager.KEY_AUTHTOKEN);
				// トークンが上手く取得できた時
				if (googleToken != null && googleToken.length() > 0) {
					// On success the account type is kept for a later invalidation and the run
					// moves on to the cookie step.
					getAuthInfo().googleToken = googleToken;
					getAuthInfo().googleAccountType = accountData.getString(AccountManager.KEY_ACCOUNT_TYPE);
					getAuthInfo().state = AuthInfo.AUTHSTATE_GETTING_ACSID;
				} else {
					//トークンが取得できない場合はキャッシュを削除する
					// The error stands when the cache was already removed once in this call.
					getAuthInfo().state = AuthInfo.AUTHSTATE_GOOGLETOKEN_ERROR;
					removeAuthTokenCache(accountData);
				}
			} catch (OperationCanceledException e) {
				// 何らかの理由で要求された処理がキャンセルされた時。ユーザーが認証ダイアログでキャンセルした時
				getAuthInfo().state = AuthInfo.AUTHSTATE_GOOGLETOKEN_USER_DISALLOW;
			} catch (Throwable e) {
				// ここに来る場合はunknownらしい
				getAuthInfo().state = AuthInfo.AUTHSTATE_GOOGLETOKEN_ERROR;
				PluginUncaughtExceptionHandler.saveState(e);
			}
			authMain();

		}
		@SuppressWarnings({ "deprecation", "unused" })
		private void removeAuthTokenCache(Bundle accountData) {
			// Invalidates the exact token from this result bundle, which is null or empty on this
			// path.
			String authToken = accountData.getString(AccountManager.KEY_AUTHTOKEN);
			String accountType = accountData.getString(AccountManager.KEY_ACCOUNT_TYPE);
			AuthGoogle.removeAuthTokenCache(accountType, authToken);
		}
	}
	/** ランタイム 交換
	 * サーバー側にトークンを渡し ACSID(SACSID)を取得
	 * */
	private static void getACSID() {
	// Sends the Google token to the login URI on the background handler and reads the session
	// cookie the server sets.
	ExtendedSharedActivity.getBgHandler().post(new Runnable() {

			@Override
			public void run() {
				final String uri = getACSIDUri(getAuthInfo().googleToken);

				boolean isGetToken = false;
				for (int i = 0; i < TRYGET_ACSID_MAX; i++) {
					try {
						// A fresh client per attempt starts with an empty cookie store, so any
						// cookie found below came from this attempt's response.
						DefaultHttpClient httpclient = new DefaultHttpClient();
						//リダイレクトをたどらないようにする
						httpclient.getParams().setBooleanParameter(ClientPNames.HANDLE_REDIRECTS, false);
						HttpGet httpAuthGetRequest = new HttpGet(uri);
						HttpResponse httpAuthResponse = httpclient
								.execute(httpAuthGetRequest);

						// サーバへアクセスすることでレスポンスヘッダにSACSIDが含まれる
						int status = httpAuthResponse.getStatusLine().getStatusCode();
						// Only status 500 is treated as an HTTP failure; any other status,
						// including a redirect, falls through to the cookie check.
						switch (status) {
						case HttpStatus.SC_INTERNAL_SERVER_ERROR:
							//httpステータスがエラーの場合
							getAuthInfo().state = AuthInfo.AUTHSTATE_ACSID_HTTP_ERROR;
							try {
								StringBuilder buf = new StringBuilder();
								buf.append(String.format("status:%d\n", status));
								InputStream in = httpAuthResponse.getEntity()
										.getContent();
								BufferedReader reader = new BufferedReader(
										new InputStreamReader(in));
								// Reads the whole 500 body line by line into the logged message
								// before retrying.
								for (;;) {
									String l = reader.readLine();
									if (l != null) {
										buf.append(l + "\n");
									} else {
										break;
									}
								}
								PluginUncaughtExceptionHandler.saveState(new Exception("ACSID_ERROR : "+status+buf.toString()));
							} catch (Throwable e) {
								PluginUncaughtExceptionHandler.saveState(e);
							}
							// 再試行
							continue;
						}
						// ここでクッキーストアを開きSACSIDがあるか確かめる
						List<Cookie> cookieList = httpclient.getCookieStore()
								.getCookies();
						// Either cookie name is accepted.
						for (Cookie cookie : cookieList) {
							if ("SACSID".equals(cookie.getName())
									|| "ACSID".equals(cookie.getName())) {
								// Stored as "NAME=value" so getGalneniaToken can send it unchanged
								// as the Cookie header; if both cookies are present, the last one
								// in the list wins.
								getAuthInfo().acsID = cookie.getName() + "="
										+ cookie.getValue();
								isGetToken = true;
							}
						}
						if (isGetToken) {
							// SACSIDを取得できたら終了
							getAuthInfo().state = AuthInfo.AUTHSTATE_GETTING_ASOBIMOTOKEN;
							break;
						}else {
							// A missing cookie records COOKIE_ERROR and lets the loop try again,
							// up to TRYGET_ACSID_MAX attempts in all.
							getAuthInfo().state =  AuthInfo.AUTHSTATE_ACSID_COOKIE_ERROR;
						}

					} catch (UnknownHostException e) {
						//ネットワークエラー
						getAuthInfo().state =  AuthInfo.AUTHSTATE_ACSID_NETWORK_ERROR;
						// An unknown host ends the loop at once without further attempts.
						break;
					} catch (Throwable e) {
						getAuthInfo().state =  AuthInfo.AUTHSTATE_ACSID_ERROR;
						PluginUncaughtExceptionHandler.saveState(e);
						break;
					}
				}
				// After any failure, including a network error, the Google token is invalidated;
				// on the run's first such failure this replaces the error with GETTING_GOOGLETOKEN
				// so authMain restarts from the token step.
				if (!isGetToken) {
					//取得できていない場合googleトークンを無効化する。
					removeAuthTokenCache(getAuthInfo().googleAccountType, getAuthInfo().googleToken);
				}
				authMain();
			}
		});
	}


	/**
	 * ３．ランタイム交換
	 * ＡＣＳＩＤを元にアカウントトークンを取得する
	 */
	private static void getGalneniaToken() {
		ExtendedSharedActivity.getBgHandler().post(new Runnable() {
			@Override
			public void run() {
				try {
					String acsid = getAuthInfo().acsID;
					// The cookie pair from the previous step goes out verbatim as the Cookie
					// header, and the same request object is reused for each attempt.
					HttpUriRequest httpRequest = new HttpGet(getGalneniaTokenUri());
					httpRequest.setHeader("Cookie", acsid);

					for (int i = 0; i < TRYGET_ASOBIMOTOKEN_MAX; i++) { // 試回数
						// Only SSLPeerUnverifiedException and a null handler result retry; any
						// other exception leaves the loop and is handled by the outer catches.
						DefaultHttpClient httpclient = new DefaultHttpClient();
						try {
							String response = httpclient.execute(httpRequest,
							new ResponseHandler<String>() {
								@Override
								public String handleResponse(
										HttpResponse response)
												throws ClientProtocolException,
												IOException {
									if (response != null) {
										if (response.getStatusLine().getStatusCode() == 200) {
											InputStream in = response.getEntity().getContent();
											BufferedReader reader = new BufferedReader(new InputStreamReader(in));
											// Only the first line of a 200 body is taken as the
											// token.
											String res = reader.readLine();
											if (res != null
													&& res.length() > 0) {
												// The token is saved before the state moves on, so a
												// later authenticate can resume at the check even if
												// the ID step fails.
												SharedPreferences pref = UnityPlayer.currentActivity.getPreferences(Context.MODE_PRIVATE);
												SharedPreferences.Editor editer = pref.edit();
												editer.putString(KEY_GALNENIA_TOKEN, res);
												editer.commit();
												getAuthInfo().setGalneniaToken(res);
												return res;
											} else {
												getAuthInfo().state = AuthInfo.AUTHSTATE_ASOBIMOTOKEN_NOTFOUND;
												PluginUncaughtExceptionHandler.saveState(new Exception("res="+res));
											}
										} else {

											getAuthInfo().state = AuthInfo.AUTHSTATE_ASOBIMOTOKEN_HTTP_ERROR;
										}
									} else {

										getAuthInfo().state = AuthInfo.AUTHSTATE_ASOBIMOTOKEN_HTTP_ERROR;
									}
									// Null tells the loop to try again; the error state already
									// set stands if all attempts fail.
									return null;
								}
							});
							if (response != null) {
								break;
							}
						} catch (SSLPeerUnverifiedException e) {
							//https接続できず
							getAuthInfo().state = AuthInfo.AUTHSTATE_ASOBIMOTOKEN_ERROR;
							PluginUncaughtExceptionHandler.saveState(e);
						} finally {
							// Releases the per-attempt client's connections whether the attempt
							// succeeded or threw.
							httpclient.getConnectionManager().shutdown();
						}
					}

				} catch (UnknownHostException e) {
					// An unknown host ends the step with a network error, and since the loop is
					// inside this try, no further attempts follow.
					getAuthInfo().state = AuthInfo.AUTHSTATE_ASOBIMOTOKEN_NETWORK_ERROR;
				} catch (Exception e) {
					getAuthInfo().state = AuthInfo.AUTHSTATE_ASOBIMOTOKEN_ERROR;
				}
				authMain();
			}
		});
	}

	/**
	 * ４．トークン精査
	 * 現在のTOKENをサーバーに送り、TOKENが正しいか確認する
	 */
	static void checkGalneniaToken() {
		ExtendedSharedActivity.getBgHandler().post(new Runnable() {
			@Override
			public void run() {
				try {
					// The token is the one restored from preferences or fetched by
					// getGalneniaToken.
					String galneniaToken = getAuthInfo().galneniaToken;

					for (int i = 0; i < TRYCHECK_ASOBIMOTOKEN_MAX; i++) {
						DefaultHttpClient httpclient = new DefaultHttpClient();
						HttpGet httpGet = new HttpGet(checkGalneniaTokenUri(galneniaToken));
						try {
							// レスポンスがnullだった場合は例外(IOException)が起こるわけではない。
							String response = httpclient.execute(httpGet,
							new ResponseHandler<String>() {
								@Override
								public String handleResponse(
										HttpResponse response)
												throws ClientProtocolException,
												IOException {
									if (response != null) {
										if (HttpStatus.SC_OK == response.getStatusLine()
												.getStatusCode()) {
											InputStream in = response.getEntity().getContent();
											BufferedReader reader = new BufferedReader(
													new InputStreamReader(
															in));
											String res = reader.readLine();
											// Only a first line of exactly "true" accepts the
											// token; anything else, or a non-200 status, sets
											// GETTING_GOOGLETOKEN and the check is tried again.
											if (res != null
													&& res.equals("true")) {
												getAuthInfo().state = AuthInfo.AUTHSTATE_GETTING_ASOBIMOID;
												return res;
											} else {
												// 正常に返ってきているはずなのにtrueじゃない場合
												getAuthInfo().state = AuthInfo.AUTHSTATE_GETTING_GOOGLETOKEN;
											}
										}else {
											// HTTPステータスが200以外の場合
											getAuthInfo().state = AuthInfo.AUTHSTATE_GETTING_GOOGLETOKEN;
										}
									} else {
										getAuthInfo().state = AuthInfo.AUTHSTATE_GETTING_GOOGLETOKEN;
										PluginUncaughtExceptionHandler
										.saveState(new Exception(
												"AsoTokenResponse=null"));
									}
									return null;
								}
							});
							// If the last attempt got a reply other than true, the state left is
							// GETTING_GOOGLETOKEN, so authMain redoes the Google token and cookie
							// steps and fetches a new account token.
							if (response != null) {
								break;
							}

						} catch (SSLPeerUnverifiedException e) {
							//https接続できず
							getAuthInfo().state = AuthInfo.AUTHSTATE_CHECKTOKEN_NETWORK_ERROR;
							PluginUncaughtExceptionHandler.saveState(e);
						} finally {
							httpclient.getConnectionManager().shutdown();
						}
					}
				} catch (UnknownHostException e) {
					// An unknown host ends the run; any other exception starts over from the
					// Google token.
					getAuthInfo().state = AuthInfo.AUTHSTATE_CHECKTOKEN_NETWORK_ERROR;
				} catch (Throwable e) {
					//Googleトークンの取得からやり直す
					getAuthInfo().state = AuthInfo.AUTHSTATE_GETTING_GOOGLETOKEN;
					PluginUncaughtExceptionHandler.saveState(e);
				}
				//再び振り出しに戻る
				authMain();
			}
		});
	}
	/**
	 * ５．ＩＤ取得
	 */
	static void getGalneniaID() {
		ExtendedSharedActivity.getBgHandler().post(new Runnable() {
			@Override
			public void run() {
				// Every exception is caught inside the loop, so network errors are retried too and
				// the state left is that of the last attempt.
				for (int i = 0; i < TRYGET_ASOBIMOID_MAX; i++) {
					DefaultHttpClient httpclient = new DefaultHttpClient();
					try {
						final String url = getGalneniaIDUri(getAuthInfo().galneniaToken);
						HttpGet httpGet = new HttpGet(url);
						String response = httpclient.execute(httpGet, new ResponseHandler<String>() {

							@Override
							public String handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
								if (response != null) {
									if (HttpStatus.SC_OK == response.getStatusLine().getStatusCode()){
										InputStream in = response.getEntity().getContent();
										BufferedReader reader = new BufferedReader(new InputStreamReader(in));
										String res = reader.readLine();
										// The literal text "null" counts as no ID, like an empty
										// or missing line.
										if (!"null".equals(res) && res != null && res.length() > 0) {
											getAuthInfo().galneniaID = res;
											// Completion is set directly here rather than through
											// setGalneniaID; both leave the same state.
											getAuthInfo().state = AuthInfo.AUTHSTATE_COMPLETE;
											return res;
										}else {
											getAuthInfo().state = AuthInfo.AUTHSTATE_ASOBIMOID_HTTP_ERROR;
										}
									}else {
										getAuthInfo().state = AuthInfo.AUTHSTATE_ASOBIMOID_HTTP_ERROR;
									}
								}else {
									getAuthInfo().state = AuthInfo.AUTHSTATE_ASOBIMOID_HTTP_ERROR;
								}
								return null;
							}
						});
						if (response != null) {
							break;
						}
					} catch (UnknownHostException e) {
						//ネットワークエラー
						getAuthInfo().state = AuthInfo.AUTHSTATE_ASOBIMOID_NETWORK_ERROR;
					} catch (Throwable e) {
						//解釈できない
						getAuthInfo().state = AuthInfo.AUTHSTATE_ASOBIMOID_ERROR;
					}finally{
						httpclient.getConnectionManager().shutdown();
					}
				}
				// On success the state is COMPLETE, and authMain reports the ID to Unity and
				// stops.
				authMain();
			}
		});
	}
	/**
	 * ２．のアクティビティ終了後のメインコンテキストコールバックリダイレクター
	 * @param resultCode
	 */
	static void onActivityResult(int resultCode) {
		// Approved consent retries the Google token step; any other result code, including a
		// cancel, ends the run as user-disallow.
		if (resultCode == Activity.RESULT_OK) {
			getAuthInfo().state = AuthInfo.AUTHSTATE_GETTING_GOOGLETOKEN;
			authMain();
		} else {
			getAuthInfo().state = AuthInfo.AUTHSTATE_GOOGLETOKEN_USER_DISALLOW;
			authMain();
		}
	}
	public static void sendAuthInfo() {
		// Unity receives state, account name, account token and ID as one JSON string sent to the
		// receiver object.
		PluginMain.getInstance().unitySendMessage(AUTHINFO_RECEIVER, getAuthInfo().getAuthJson());
	}
}
