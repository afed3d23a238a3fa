/*
 * Shows a titled in-app browser for the url and title passed in the intent, with JavaScript, DOM
 * storage, databases and geolocation enabled. Links open inside the same WebView, location is
 * granted only to the page's own origin, and the back key steps through page history before
 * leaving.
 */
package com.fw.abl.activity;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.fw.viditrack.R;

public class Web extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.webview);
		findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		String title = getIntent().getStringExtra("title");
		TextView titleTextView = (TextView) this
				.findViewById(R.id.textView_Title);
		titleTextView.setText(title);
		webView = (WebView) findViewById(R.id.webView);
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setDatabaseEnabled(true);
		// Geolocation data is kept in the app-private "database" directory.
		String databasePath = this.getApplicationContext().getDir("database",
				Context.MODE_PRIVATE).getPath();
		webView.getSettings().setGeolocationEnabled(true);
		webView.getSettings().setGeolocationDatabasePath(databasePath);
		webView.requestFocus();
		// Returning true after loadUrl keeps every followed link inside this WebView instead of
		// handing it to another app.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}

		});
		final String url = getIntent().getStringExtra("url");
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onGeolocationPermissionsShowPrompt(String origin,
					GeolocationPermissions.Callback callback) {
				// Grants location only when the asking origin matches the loaded url, and passes
				// false so the grant is not remembered and each request is checked again.
				callback.invoke(origin, sameOrigin(origin, url), false);
				super.onGeolocationPermissionsShowPrompt(origin, callback);
			}
		});
		webView.loadUrl(url);
	}

	private static boolean sameOrigin(String first, String second) {
		if (first == null || second == null) {
			return false;
		}
		Uri a = Uri.parse(first);
		Uri b = Uri.parse(second);
		return a.getScheme() != null && a.getScheme().equalsIgnoreCase(b.getScheme())
				&& a.getHost() != null && a.getHost().equalsIgnoreCase(b.getHost())
				&& a.getPort() == b.getPort();
	}

	WebView webView;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back walks the WebView history first; only when there is none does it close the screen.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
			webView.goBack();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
}
