/*
 * Checks that OpenUrl from the game opens WebViewActivity with the page shown in its WebView, and
 * that the page's file choosers return what was picked. The page activity is launched from the
 * intent the game started, so the address travels in that intent. Links load in the same WebView,
 * and the close button finishes the activity. File picks are played back through Robolectric's
 * recorded results, for both the older openFileChooser callback and onShowFileChooser.
 */
package com.zalneria;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.pelverix.lingdong.R;
import com.pelverix.lingdong.UnityPlayerActivity;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {
	@Test
	public void openUrlShowsThePageInsideTheAppUntilClosed() {
		UnityPlayerActivity game = Robolectric.setupActivity(UnityPlayerActivity.class);
		game.OpenUrl("http://127.0.0.1:8080/notice");
		// Idles first, so that an activity start posted to the main thread has been recorded.
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent = shadowOf(game).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());

		WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
		WebView webView = page.findViewById(R.id.mt_WebView);
		ShadowWebView shadow = shadowOf(webView);
		assertEquals("http://127.0.0.1:8080/notice", shadow.getLastLoadedUrl());
		assertTrue(webView.getSettings().getJavaScriptEnabled());
		assertEquals(WebSettings.LOAD_NO_CACHE, webView.getSettings().getCacheMode());
		// Following a link should load it in the same WebView instead of handing it to another
		// app.
		shadow.getWebViewClient().shouldOverrideUrlLoading(webView, "http://127.0.0.1:8080/next");
		assertEquals("http://127.0.0.1:8080/next", shadow.getLastLoadedUrl());

		// The close button should finish only the page activity.
		page.findViewById(R.id.mt_buttonWeb).performClick();
		assertTrue(page.isFinishing());
	}

	@Test
	public void aPickedFileReachesThePageThroughEitherChooserAndACancelledPickGivesNull() throws Exception {
		// The "url" extra is what the page activity reads, so here the intent is built directly
		// instead of coming from the game.
		WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class,
				new Intent().putExtra("url", "http://127.0.0.1:8080/upload")).setup().get();
		WebChromeClient client = shadowOf((WebView) page.findViewById(R.id.mt_WebView)).getWebChromeClient();
		// openFileChooser is not in WebChromeClient's public API, so it is found by reflection on
		// the client's own class; setAccessible lets the call go through even if that class is not
		// public.
		Method openFileChooser = client.getClass().getMethod("openFileChooser", ValueCallback.class);
		openFileChooser.setAccessible(true);
		List<Uri> received = new ArrayList<>();
		ValueCallback<Uri> callback = received::add;
		ShadowActivity shadow = shadowOf(page);

		openFileChooser.invoke(client, callback);
		Intent chooser = shadow.getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		shadow.receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://files/1")));
		openFileChooser.invoke(client, callback);
		// A cancelled pick should still answer the callback, with null; otherwise the page would
		// be left waiting for an answer.
		shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertEquals(Arrays.asList(Uri.parse("content://files/1"), null), received);

		List<Uri[]> picked = new ArrayList<>();
		// onShowFileChooser should return true to handle the pick itself, and its callback then
		// receives an array holding the one URI that was picked.
		assertTrue(client.onShowFileChooser(page.findViewById(R.id.mt_WebView), picked::add, null));
		shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://files/2")));
		assertArrayEquals(new Uri[] { Uri.parse("content://files/2") }, picked.get(0));
	}
}
