/*
 * Wraps one Android WebView driven from Unity; every method posts its work to the current
 * activity's UI thread, where WebView must be used. create builds a hidden view, registers it with
 * WebViewManager, clears all cookies, enables JavaScript and loads the URL. Its client reports
 * page start, finish, errors and intercepted custom-scheme links to Unity, tagged with the numeric
 * id. The view is shown when a page finishes or setVisibility(true) is called. destroy unregisters
 * and tears down the view; back, forward and reload check for null, while loadURL, loadData,
 * setRect, setVisibility and postURL need create to have run first.
 */
package com.galnenia.androidPlugin;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.unity3d.player.UnityPlayer;

public class Webview {
	/**
	 * Null until create's Runnable runs on the UI thread, and null again after destroy.
	 */
	private WebView webView;

	private static final String ON_SHOULD_OVERRIDE_URL_LOADING = "OnWebViewShouldOverrideUrlLoading";
	private static final String ON_PAGE_STARTED = "OnWebViewPageStarted";
	private static final String ON_PAGE_FINISHED = "OnWebViewPageFinished";
	private static final String ON_RECEIVED_ERROR = "OnWebViewReceivedError";

	public void create(final String url, final int id) {
		final Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				webView = new WebView(activity);
				webView.setVisibility(View.GONE);
				webView.setFocusable(true);
				webView.setFocusableInTouchMode(true);

				WebViewManager.getInstance().addView(webView);
				webView.setWebViewClient(new WebViewClient() {

					@Override
					public boolean shouldOverrideUrlLoading(WebView view,
							String url) {
						boolean result;
						result = false;

						int idx = url.indexOf(":");
						String subUrl = url.substring(0, idx);

						if (WebViewManager.getInstance().schemaContains(subUrl)) {
							final String sendIDConvert = "{" + String.valueOf(id) + "}";

							PluginMain.getInstance().unitySendMessage(
									ON_SHOULD_OVERRIDE_URL_LOADING,
									sendIDConvert + url);
							result = true;
						}
						// Returning true stops the WebView loading a registered scheme; false lets
						// it load the URL itself.
						return result;
					}

					@Override
					public void onPageStarted(WebView view, String url,
							Bitmap favicon) {
						// Page events carry only the id as a string, so Unity can tell the views
						// apart.
						PluginMain.getInstance().unitySendMessage(
								ON_PAGE_STARTED, String.valueOf(id));
					}

					@Override
					public void onPageFinished(WebView view, String url) {
						webView.requestFocus();
						webView.requestLayout();

						// setVisibility posts a further Runnable, so the view is shown just after
						// this callback returns.
						setVisibility(true);
						PluginMain.getInstance().unitySendMessage(
								ON_PAGE_FINISHED, String.valueOf(id));
					}

					@Override
					public void onReceivedError(WebView view, int errorCode,
							String description, String failingUrl) {
						PluginMain.getInstance().unitySendMessage(
								ON_RECEIVED_ERROR, String.valueOf(id));
					}
				});

				// Cookieを全てクリアする
				CookieManager cookieManager = CookieManager.getInstance();
				// CookieManager is process-wide, so this clears cookies for every WebView in the
				// app.
				cookieManager.removeAllCookie();

				WebSettings ws = webView.getSettings();
				ws.setSupportZoom(false);
				ws.setJavaScriptEnabled(true);
				ws.setPluginState(WebSettings.PluginState.ON);

				// Loading comes last so the client is already attached and the first page's events
				// reach Unity.
				webView.loadUrl(url);
			}
		});
	}

	public void destroy() {
		final Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (null != webView) {
					// Taken out of the layout before being torn down and destroyed.
					WebViewManager.getInstance().removeView(webView);
					webView.stopLoading();
					webView.clearCache(true);
					webView.clearHistory();
					webView.removeAllViews();
					webView.setWebViewClient(null);
					webView.setWebChromeClient(null);

					webView.destroy();
					webView = null;
				}
			}
		});
	}

	public void loadURL(final String url) {
		final Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				webView.loadUrl(url);
			}
		});
	}

	public void loadData(final String data, final String mime, final String encording) {
		final Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A null base URL and history URL are passed, so the data has no origin of its
				// own.
				webView.loadDataWithBaseURL(null, data, mime, encording, null);
			}
		});
	}

	public void setRect(int left, int top, int width, int height) {
		final Activity activity = UnityPlayer.currentActivity;

		// Built on the calling thread; only the assignment runs on the UI thread. Margins place
		// the top-left corner inside the FrameLayout, in pixels.
		final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				width, height, Gravity.NO_GRAVITY);
		params.leftMargin = left;
		params.topMargin = top;

		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				webView.setLayoutParams(params);
			}
		});
	}

	public void setVisibility(final boolean visibility) {
		final Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Showing also requests focus and layout so the view can take input at once.
				if (visibility) {
					webView.setVisibility(View.VISIBLE);

					webView.requestFocus();
					webView.requestLayout();

				} else
					webView.setVisibility(View.GONE);
			}
		});
	}

	public void goBackPage() {
		final Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The null check makes back and forward do nothing after destroy.
				if (null != webView && webView.canGoBack())
					webView.goBack();
			}
		});
	}

	public void goForwardPage() {
		final Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (null != webView && webView.canGoForward())
					webView.goForward();
			}
		});
	}

	public void reloadPage() {
		final Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (null != webView)
					webView.reload();
			}
		});
	}

	public void postURL(final String url, final byte[] apostData) {
		final Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// apostData is sent as the raw POST body, typically url-encoded form data.
				webView.postUrl(url, apostData);
			}
		});
	}
}
