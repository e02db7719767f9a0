/*
 * Lets Unity script drive an embedded WebView. Each public call posts its view work to the UI
 * thread of Unity's current activity, and page events go back through UnitySendMessage to the game
 * object named in create. create must run first, because the other calls act on the WebView that
 * its posted runnable builds and adds to the shared WebViewLayout. Links whose scheme is
 * godgamescommand, or whose scheme was registered through addSchema, are passed to Unity instead
 * of being loaded. destroy detaches and releases the view.
 */
package com.galnenia.webViewPlugin;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;

public class AndroidWebView
{
	/**
	 * Name of the Unity game object that receives every callback; it stays empty until create sets
	 * it.
	 */
	private String gameObjectName;
	private WebView webView;
	/**
	 * Schemes whose links are handed to Unity instead of being loaded; the list is changed on the
	 * caller's thread and read on the UI thread.
	 */
	private ArrayList<String> cancelSchemaList;
	
	/**
	 * Method names called on the Unity game object, which needs methods with these names to
	 * receive the events.
	 */
	private static final String ON_SHOULD_OVERRIDE_URL_LOADING  = "OnShouldOverrideLoading";
	private static final String ON_PAGE_STARTED                 = "OnPageStarted";
	private static final String ON_PAGE_FINISHED                = "OnPageFinished";
	private static final String ON_RECEIVED_ERROR               = "OnReceivedError";

	public  AndroidWebView()
	{
		gameObjectName         = "";
		cancelSchemaList       = new ArrayList<String>();
	}
	
	public void unitySendMessage( String methodName, String message )
	{
		Log.d( "unitySendMessage:" , gameObjectName + methodName + message  );
		UnityPlayer.UnitySendMessage ( this.gameObjectName, methodName, message );
	}	

	public void create(String objctName)
	{
		Log.d("create", objctName);
		this.gameObjectName = objctName;
		
		final WebViewLayout webLayout = WebViewLayout.getInstance();

		//現在のArtictyを取得
		final Activity cActivity = UnityPlayer.currentActivity;

		cActivity.runOnUiThread(new Runnable(){
			public void run() 
			{
				//WebViewを作成
				webView = new WebView(cActivity.getApplicationContext());
				// The view starts hidden, and setVisibility(true) shows it.
				webView.setVisibility(View.GONE);
				webView.setFocusableInTouchMode(true);
				webLayout.addView(webView);
				
				webView.setWebViewClient(new WebViewClient() {
					
					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url) 
					{
						// Returning false lets the WebView load the URL itself, while true cancels
						// the load.
						boolean ret = false;
						
						if( url.startsWith("godgamescommand://") == true ) 
						{
							ret = true;
							AndroidWebView.this.unitySendMessage( ON_SHOULD_OVERRIDE_URL_LOADING, url );
						}
						else
						{
							// The scheme is the text before the first colon, so for tel:123 it is
							// tel.
							String schema = url.substring( 0 , url.indexOf( ":" ) );
							if( cancelSchemaList.contains( schema ) )
							{
								ret = true;
								AndroidWebView.this.unitySendMessage( ON_SHOULD_OVERRIDE_URL_LOADING, url );
							}
						}
						
						return ret;
					}

					@Override
		            public void onPageStarted( WebView view, String url, Bitmap favicon )
					{
						AndroidWebView.this.unitySendMessage( ON_PAGE_STARTED, "" );
					}

					@Override
					public void onPageFinished(WebView view, String url) 
					{
						// Focus is requested again after each page load so the view keeps input
						// focus.
						webView.requestFocus();
						webView.requestLayout();

						AndroidWebView.this.unitySendMessage( ON_PAGE_FINISHED, "" );
					}

					@Override
					public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) 
					{
						AndroidWebView.this.unitySendMessage( ON_RECEIVED_ERROR, "" );
					}
			
				});
				
				WebSettings webSettings = webView.getSettings();
				webSettings.setSupportZoom(false);
				// JavaScript is on and all caching is off, so each load fetches pages anew.
				webSettings.setJavaScriptEnabled(true);
				//プラグインを有効にする
				webSettings.setPluginState(WebSettings.PluginState.ON);
				//アプリケーションキャッシュを稼働させない
				webSettings.setAppCacheEnabled(false);
				//キャッシュを使わない
				webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
				
				System.out.println("Create WebView");
			}
		});
	}
	
	public void destroy()
	{
		final WebViewLayout webLayout = WebViewLayout.getInstance();

		Activity cActivity = UnityPlayer.currentActivity;
		
		cActivity.runOnUiThread(new Runnable()
		{
			public void run() 
			{
				// Nothing happens if the view was never built or destroy has already run.
				if(webView == null) 
				{
					// 何もしない
				}
				else
				{
					// destroyする
					webLayout.removeView( webView);
					// The view is detached from the layout first, then loading stops and its
					// clients are cleared before destroy. Setting webView to null afterwards makes
					// goBackPage, goForwardPage and reloadPage skip their work.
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
	
	public void setRect(int x, int y, int width, int height) 
	{
		Activity cActivity = UnityPlayer.currentActivity;
		// The rectangle is placed by margins inside the full-screen layout, so setRect(10, 20,
		// 300, 400) gives a 300 by 400 pixel view whose top-left corner is 10 pixels from the left
		// and 20 from the top.
		final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height, Gravity.NO_GRAVITY);
		params.leftMargin = x;
		params.topMargin = y;

		cActivity.runOnUiThread(new Runnable() {

			public void run() {
				webView.setLayoutParams(params);
			}
		});
	}
	
	// 表示・非表示
	public void setVisibility(final boolean visibility) 
	{
		Activity cActivity = UnityPlayer.currentActivity;
		cActivity.runOnUiThread(new Runnable() {

			public void run() 
			{
				if( visibility )
				{
					webView.setVisibility(View.VISIBLE);
					webView.requestFocus();
					webView.requestLayout();
				}
				else
				{
					webView.setVisibility(View.GONE);
				}
			}
		});
	}
	
	// 指定URLの表示
	public void loadURL( final String url )
	{
		Activity a = UnityPlayer.currentActivity;
		a.runOnUiThread(new Runnable() {

			public void run()
			{
				webView.loadUrl(url);
			}
		});

	}
	
	// HTML Dataの表示
	public void loadData( final String data, final String mime, final String encording) 
	{
		Activity a = UnityPlayer.currentActivity;
		a.runOnUiThread(new Runnable() {

			public void run() {
				// With a null base URL the HTML is loaded with about:blank as its base, using the
				// caller's MIME type and encoding.
				webView.loadDataWithBaseURL( null, data, mime, encording, null);
			}
		});
	}

	public void goBackPage()
	{
		Log.d("webView", "goBackPage");
		Activity a = UnityPlayer.currentActivity;
		a.runOnUiThread(new Runnable() {

			public void run()
			{
				if( webView != null )
				{
					if( webView.canGoBack() == true )
					{
						webView.goBack();
					}
					else
					{
						Log.d("webView", "cantGoBack***");
						// When there is no page to go back to, Unity receives a synthetic command
						// URL through the same callback as intercepted links.
						AndroidWebView.this.unitySendMessage( ON_SHOULD_OVERRIDE_URL_LOADING, "godgamescommand://cantgoback" );
					}
				}
			}
		});
	}
	
	public void goForwardPage()
	{
		Activity a = UnityPlayer.currentActivity;
		a.runOnUiThread(new Runnable() {

			public void run()
			{
				if( webView != null )
				{
					if( webView.canGoForward() == true )
					{
						webView.goForward();
					}
				}
			}
		});
	}
	
	public void reloadPage()
	{
		Activity a = UnityPlayer.currentActivity;
		a.runOnUiThread(new Runnable() {

			public void run()
			{
				if( webView != null )
				{
					webView.reload();
				}
			}
		});
	}
	
	// キャンセルスキーマの登録
	public void addSchema( String schema )
	{
		// Duplicates are kept and removeSchema drops only the first match, so a scheme added twice
		// stays active after one removal.
		cancelSchemaList.add( schema );
	}
	
	// キャンセルスキーマの削除
	public void removeSchema( String schema )
	{
		cancelSchemaList.remove( schema  );
	}
}
