/*
 * Shows a web page whose URL arrives in the "url" extra, with a close button that finishes the
 * activity. JavaScript is on, caching is off, and links keep loading in the same WebView. When a
 * page asks for a file, the chrome client stores the page's callback and opens a system content
 * picker. onActivityResult hands the chosen URI, or null on cancel, to whichever callback is
 * waiting, then clears it so each request is answered once.
 */
package com.zalneria;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;

public class WebViewActivity extends Activity {
	
	/**
	 * Loads the link in this view itself and then returns the superclass result, so navigation
	 * stays inside the activity.
	 */
	private class WebViewClient extends android.webkit.WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return super.shouldOverrideUrlLoading(view, url);
		}
	}

	private WebView webView;
	private Button close;

	/**
	 * The two callback shapes: a single Uri for the openFileChooser path, and an array for
	 * onShowFileChooser.
	 */
	private ValueCallback<Uri> mUploadMessage;
	private ValueCallback<Uri[]> mFilePathCallback;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == FILECHOOSER_REQUEST_CODE) {
			// null when the picker was cancelled or returned no intent; the array callback then
			// gets null, not an empty array.
			Uri result = (data == null || resultCode != RESULT_OK) ? null : data
					.getData();
			if (null != mFilePathCallback) {
				mFilePathCallback.onReceiveValue(result == null ? null : new Uri[] { result });
				mFilePathCallback = null;
			}
			// In the onShowFileChooser path this is null, because openFileChooser(null, "") stored
			// null, so only the array callback is answered.
			if (null == mUploadMessage)
				return;
			mUploadMessage.onReceiveValue(result);
			mUploadMessage = null;
		}
	}

	/**
	 * Matched in onActivityResult to pick out picker results.
	 */
	private final static int FILECHOOSER_REQUEST_CODE = 1;
	ProgressBar progressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Layout and view ids are looked up by name at runtime; a missing name yields 0 and the
		// lookup fails.
		setContentView(getResources().getIdentifier("mt_webview", "layout",
				getPackageName()));

		Bundle bundle = getIntent().getExtras();
		// The activity must be started with an extras bundle holding "url", as OpenUrl does.
		String url = bundle.getString("url");

		webView = findViewById(getResources().getIdentifier("mt_WebView",
				"id", getPackageName()));
		webView.loadUrl(url);

		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

		webView.setWebViewClient(new WebViewClient());

		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onShowFileChooser(WebView webView,
					ValueCallback<Uri[]> filePathCallback,
					FileChooserParams fileChooserParams) {
				mFilePathCallback = filePathCallback;
				openFileChooser(null, "");
				return true;
			}

			// Accepts images only; the picked result reaches mUploadMessage through
			// onActivityResult.
			public void openFileChooser(ValueCallback<Uri> valueCallback) {
				mUploadMessage = valueCallback;
				Intent i = new Intent(Intent.ACTION_GET_CONTENT);
				i.addCategory(Intent.CATEGORY_OPENABLE);
				i.setType("image/*");
				startActivityForResult(
						Intent.createChooser(i, "File Chooser"),
						FILECHOOSER_REQUEST_CODE);
			}

			// Accepts any file type; acceptType is ignored.
			public void openFileChooser(ValueCallback valueCallback,
					String acceptType) {
				mUploadMessage = valueCallback;
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				intent.setType("*/*");
				startActivityForResult(
						Intent.createChooser(intent, "File Browser"),
						FILECHOOSER_REQUEST_CODE);
			}

			// Same as the single-argument form: images only, with acceptType and capture ignored.
			public void openFileChooser(ValueCallback<Uri> valueCallback,
					String acceptType, String capture) {
				mUploadMessage = valueCallback;
				Intent i = new Intent(Intent.ACTION_GET_CONTENT);
				i.addCategory(Intent.CATEGORY_OPENABLE);
				i.setType("image/*");
				startActivityForResult(
						Intent.createChooser(i, "File Chooser"),
						FILECHOOSER_REQUEST_CODE);
			}

		});

		this.close = findViewById(getResources().getIdentifier("mt_buttonWeb",
				"id", getPackageName()));
		this.close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

	}

}
