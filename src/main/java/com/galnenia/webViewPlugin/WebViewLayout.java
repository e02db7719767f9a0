/*
 * Holds one full-screen FrameLayout, shared by every WebView, that sits over Unity's activity
 * content. The single instance is built and initialized when the class loads, so Unity's current
 * activity must exist by then.
 */
package com.galnenia.webViewPlugin;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;

import com.unity3d.player.UnityPlayer;

public class WebViewLayout
{
	private static WebViewLayout _instance = new WebViewLayout();
	private boolean _isInit = false;
	private FrameLayout _layout = null;
	
	static
	{
		_instance.init();
	}

	public static WebViewLayout getInstance()
	{
		return _instance;
	}
	
	private  WebViewLayout()
	{
		
	}
	
	public void init()
	{
		if ( _isInit == false )
		{
			//現在のArtictyを取得
			final Activity activity = UnityPlayer.currentActivity;

			// The layout is created at once but attached on the UI thread later, so addView can
			// run before it is on screen, and _isInit stops a second attachment.
			_layout = new FrameLayout( activity.getApplicationContext() );
			
			activity.runOnUiThread(new Runnable()
			{
				public void run() 
				{
					FrameLayout.LayoutParams param = new FrameLayout.LayoutParams( 
							FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
					activity.addContentView( _layout, param );
				}
			});
			_isInit = true;
		}
	}
	
	public void addView( View view )
	{
		_layout.addView( view );
	}
	
	public void removeView( View view )
	{
		_layout.removeView( view );
	}

}
