package com.galnenia.androidPlugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.galnenia.webViewPlugin.AndroidWebView;
import com.galnenia.webViewPlugin.WebViewLayout;

import java.lang.reflect.Field;
import java.util.concurrent.FutureTask;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

@Config(shadows = { PluginTest.ManagedDialogs.class, WebViewTest.PostingWebView.class })
public class WebViewTest extends PluginTest {
	/** Robolectric's WebView records no postUrl, and takes history calls from any thread, where a device's throws. */
	@Implements(WebView.class)
	public static class PostingWebView extends ShadowWebView {
		String postedUrl;
		byte[] postedData;

		@Implementation
		protected void postUrl(String url, byte[] postData) {
			postedUrl = url;
			postedData = postData;
		}

		private static void checkThread() {
			if (Looper.myLooper() != Looper.getMainLooper()) {
				throw new RuntimeException("A WebView method was called on thread '" + Thread.currentThread().getName() + "'");
			}
		}

		@Implementation
		protected void goBack() {
			checkThread();
			super.goBack();
		}

		@Implementation
		protected void goForward() {
			checkThread();
			super.goForward();
		}

		@Implementation
		protected void reload() {
			checkThread();
			super.reload();
		}
	}

	/** Calls the plug-in from another thread, as Unity's scripts do, then runs what it posted. */
	private static void fromUnity(Runnable call) throws Exception {
		FutureTask<Void> task = new FutureTask<Void>(call, null);
		new Thread(task, "UnityMain").start();
		task.get();
		ShadowLooper.idleMainLooper();
	}

	private final PluginMain plugin = PluginMain.getInstance();

	/** The layout over the Unity activity that holds the web views. */
	private static ViewGroup layout() throws Exception {
		Field layout = WebViewLayout.class.getDeclaredField("_layout");
		layout.setAccessible(true);
		return (ViewGroup) layout.get(WebViewLayout.getInstance());
	}

	private static WebView view(int index) throws Exception {
		return (WebView) layout().getChildAt(index);
	}

	private static int views() throws Exception {
		return layout().getChildCount();
	}

	@Test
	public void pluginMainWebViewsOpenLoadMoveAndClose() throws Exception {
		int before = views();
		int first = plugin.webViewCreate("https://example.test/a");
		int second = plugin.webViewCreate("https://example.test/b", 10, 20, 300, 400);
		ShadowLooper.idleMainLooper();
		WebView a = view(before), b = view(before + 1);
		assertEquals("https://example.test/b", shadowOf(b).getLastLoadedUrl());
		FrameLayout.LayoutParams rect = (FrameLayout.LayoutParams) b.getLayoutParams();
		assertEquals(10, rect.leftMargin);
		assertEquals(400, rect.height);

		shadowOf(a).performSuccessfulPageLoadClientCallbacks();
		plugin.webViewLoadURL(first, "https://example.test/c");
		ShadowLooper.idleMainLooper();
		assertEquals(View.VISIBLE, a.getVisibility());
		assertTrue(unity().contains("PluginController.OnWebViewPageFinished: " + first));
		plugin.webViewSetVisibility(first, false);
		plugin.webViewPostURL(first, "https://example.test/post", new byte[] { 1, 2 });
		plugin.webViewDestroy(second);
		plugin.webViewLoadURL(second, "https://example.test/gone");
		ShadowLooper.idleMainLooper();
		assertEquals("https://example.test/c", shadowOf(a).getLastLoadedUrl());
		assertEquals(View.GONE, a.getVisibility());
		assertEquals("https://example.test/post", ((PostingWebView) Shadow.extract(a)).postedUrl);
		assertArrayEquals(new byte[] { 1, 2 }, ((PostingWebView) Shadow.extract(a)).postedData);
		assertEquals(before + 1, views());
		assertTrue(shadowOf(b).wasDestroyCalled());

		plugin.webViewLoadData(first, "<p>hi</p>", "text/html", "utf-8");
		ShadowLooper.idleMainLooper();
		assertEquals("<p>hi</p>", shadowOf(a).getLastLoadDataWithBaseURL().data);
		plugin.webViewDestroy(first);
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void pluginMainHistoryCallsFromUnitysThreadReachTheView() throws Exception {
		int before = views();
		int id = plugin.webViewCreate("https://example.test/a");
		ShadowLooper.idleMainLooper();
		PostingWebView view = (PostingWebView) Shadow.extract(view(before));
		view.pushEntryToHistory("https://example.test/a");
		view.pushEntryToHistory("https://example.test/b");

		fromUnity(() -> plugin.webViewGoBackPage(id));
		fromUnity(() -> plugin.webViewGoForwardPage(id));
		fromUnity(() -> plugin.webViewReloadPage(id));
		assertEquals(1, view.getGoBackInvocations());
		assertEquals(1, view.getGoForwardInvocations());
		assertEquals(1, view.getReloadInvocations());
		plugin.webViewDestroy(id);
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void pluginMainSchemasCancelLoadingUntilRemoved() throws Exception {
		int before = views();
		int id = plugin.webViewCreate("https://example.test/");
		ShadowLooper.idleMainLooper();
		WebView view = view(before);
		WebViewClient client = shadowOf(view).getWebViewClient();

		plugin.addSchema("tel");
		assertTrue(client.shouldOverrideUrlLoading(view, "tel:123"));
		assertTrue(unity().contains("PluginController.OnWebViewShouldOverrideUrlLoading: {" + id + "}tel:123"));
		plugin.removeSchema("tel");
		assertFalse(client.shouldOverrideUrlLoading(view, "tel:123"));
		plugin.webViewDestroy(id);
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void androidWebViewOpensLoadsAndClosesForItsObject() throws Exception {
		int before = views();
		AndroidWebView web = new AndroidWebView(), other = new AndroidWebView();
		web.create("WebObject");
		other.create("OtherObject");
		ShadowLooper.idleMainLooper();
		WebView view = view(before), otherView = view(before + 1);

		web.goBackPage();
		web.setRect(5, 6, 200, 100);
		web.setVisibility(true);
		shadowOf(view).performSuccessfulPageLoadClientCallbacks();
		web.loadURL("https://example.test/page");
		other.destroy();
		ShadowLooper.idleMainLooper();
		assertTrue(unity().contains("WebObject.OnShouldOverrideLoading: godgamescommand://cantgoback"));
		assertEquals(200, view.getLayoutParams().width);
		assertEquals(View.VISIBLE, view.getVisibility());
		assertEquals("https://example.test/page", shadowOf(view).getLastLoadedUrl());
		assertTrue(shadowOf(otherView).wasDestroyCalled());
		assertEquals(before + 1, views());

		assertTrue(unity().contains("WebObject.OnPageStarted: "));
		assertTrue(unity().contains("WebObject.OnPageFinished: "));
		shadowOf(view).pushEntryToHistory("https://example.test/page");
		shadowOf(view).pushEntryToHistory("https://example.test/next");
		fromUnity(() -> web.goBackPage());
		fromUnity(() -> web.goForwardPage());
		fromUnity(() -> web.reloadPage());
		assertEquals(1, shadowOf(view).getGoForwardInvocations());
		assertEquals(1, shadowOf(view).getReloadInvocations());
		web.loadData("<b>x</b>", "text/html", "utf-8");
		web.destroy();
		ShadowLooper.idleMainLooper();
		assertEquals("<b>x</b>", shadowOf(view).getLastLoadDataWithBaseURL().data);
		assertNull(view.getParent());
	}

	@Test
	public void androidWebViewCancelsCommandsAndAddedSchemas() throws Exception {
		int before = views();
		AndroidWebView web = new AndroidWebView();
		web.create("WebObject");
		ShadowLooper.idleMainLooper();
		WebView view = view(before);
		WebViewClient client = shadowOf(view).getWebViewClient();

		assertTrue(client.shouldOverrideUrlLoading(view, "godgamescommand://close"));
		assertFalse(client.shouldOverrideUrlLoading(view, "market://details"));
		web.addSchema("market");
		assertTrue(client.shouldOverrideUrlLoading(view, "market://details"));
		web.removeSchema("market");
		assertFalse(client.shouldOverrideUrlLoading(view, "market://details"));
		assertTrue(unity().contains("WebObject.OnShouldOverrideLoading: godgamescommand://close"));
		assertEquals(1, unity().stream().filter(m -> m.endsWith("market://details")).count());
		web.destroy();
		ShadowLooper.idleMainLooper();
	}
}
