/*
 * Keeps the plug-in's web views in a table keyed by integer ID, plus a list of cancel schemas.
 * create makes a Webview, stores it under the next ID and returns that ID. Each other per-view
 * method looks the ID up and does nothing when it is absent, so calls with unknown or destroyed
 * IDs are ignored. Schema calls are synchronized on the instance. addView and removeView pass
 * views to the WebViewLayout singleton.
 */
package com.galnenia.androidPlugin;

import android.view.View;

import com.galnenia.webViewPlugin.WebViewLayout;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * IDごとのWebviewとキャンセルスキーマを管理する
 */
public class WebViewManager {
	private static WebViewManager instance = null;

	private final Hashtable<Integer, Webview> webViews = new Hashtable<Integer, Webview>();
	private final ArrayList<String> cancelSchemaList = new ArrayList<String>();
	/**
	 * IDs start at 0 and only go up, so a destroyed view's ID is not handed out again.
	 */
	private int nextID = 0;

	static WebViewManager getInstance() {
		if (instance == null) {
			instance = new WebViewManager();
		}
		return instance;
	}

	synchronized int create(String url) {
		int id = nextID++;
		Webview webview = new Webview();
		// The view is already in the table when its create runs with this ID.
		webViews.put(id, webview);
		webview.create(url, id);
		return id;
	}

	/**
	 * The rectangle is set after creation. For example, the first create("u", 0, 0, 320, 240)
	 * makes view 0 and then sizes it 320 by 240.
	 */
	int create(String url, int left, int top, int width, int height) {
		int id = create(url);
		setRect(id, left, top, width, height);
		return id;
	}

	void destroy(int id) {
		// The entry is removed before destroy, so later calls with this ID find nothing.
		Webview webview = webViews.remove(id);
		if (webview != null) {
			webview.destroy();
		}
	}

	void loadURL(int id, String url) {
		Webview webview = webViews.get(id);
		if (webview != null) {
			webview.loadURL(url);
		}
	}

	void loadData(int id, String data, String mime, String encording) {
		Webview webview = webViews.get(id);
		if (webview != null) {
			webview.loadData(data, mime, encording);
		}
	}

	void setRect(int id, int left, int top, int width, int height) {
		Webview webview = webViews.get(id);
		if (webview != null) {
			webview.setRect(left, top, width, height);
		}
	}

	void setVisibility(int id, boolean visibility) {
		Webview webview = webViews.get(id);
		if (webview != null) {
			webview.setVisibility(visibility);
		}
	}

	void goBackPage(int id) {
		Webview webview = webViews.get(id);
		if (webview != null) {
			webview.goBackPage();
		}
	}

	void goForwardPage(int id) {
		Webview webview = webViews.get(id);
		if (webview != null) {
			webview.goForwardPage();
		}
	}

	void reloadPage(int id) {
		Webview webview = webViews.get(id);
		if (webview != null) {
			webview.reloadPage();
		}
	}

	void postURL(int id, String url, byte[] postData) {
		Webview webview = webViews.get(id);
		if (webview != null) {
			webview.postURL(url, postData);
		}
	}

	synchronized void addSchema(String schema) {
		// The list keeps duplicates, and remove drops only the first match, so a schema added
		// twice needs two removals.
		cancelSchemaList.add(schema);
	}

	synchronized void removeSchema(String schema) {
		cancelSchemaList.remove(schema);
	}

	synchronized boolean schemaContains(String schema) {
		return cancelSchemaList.contains(schema);
	}

	void addView(View view) {
		WebViewLayout.getInstance().addView(view);
	}

	void removeView(View view) {
		WebViewLayout.getInstance().removeView(view);
	}
}
