/*
 * Shows the page at the stored safety URL with agree and disagree buttons, and routes the user
 * onward after agreeing. The page runs in a WebView with script, DOM storage, database storage and
 * geolocation turned on. Links open inside the same view, and the back key walks the page history
 * first. Agreeing clears the show-safety setting, then opens the password screen if the stored
 * password is "123456" and a main screen otherwise. Disagreeing just closes.
 */
package com.fw.abl.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fw.gps.util.AppSettings;
import com.fw.gps.util.ScrollWebView;
import com.fw.gps.util.ScrollWebView.ScrollListener;
import com.fw.viditrack.R;

public class Safety extends BaseActivity implements View.OnClickListener{
	ScrollWebView webView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.safety);
		findViewById(R.id.btn_agree).setOnClickListener(this);
		findViewById(R.id.btn_disagree).setOnClickListener(this);
		
		webView = (ScrollWebView) findViewById(R.id.webView);
		//启用javascript
		webView.getSettings().setJavaScriptEnabled(true);
		//开启 DOM storage API 功能
		webView.getSettings().setDomStorageEnabled(true);
		//开启 database storage API 功能
		webView.getSettings().setDatabaseEnabled(true);

		// The app's private "database" directory is used as the page's geolocation database path.
		String databaseDirPath = getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath();
		//启用地理定位
		webView.getSettings().setGeolocationEnabled(true);
		//设置定位的数据库路径
		webView.getSettings().setGeolocationDatabasePath(databaseDirPath);
		
		webView.requestFocus();
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
			    view.loadUrl(url);
			    return true;
			}
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// Logs how far the content reaches below the visible area: scaled content height
				// minus view height plus scroll offset. For example, 2000 × 1.0 − (800 + 0) =
				// 1200. The bottom layout appears only once the page has finished loading.
				Log.i("TAG1","webcontent - webnow:"+(webView.getContentHeight() * webView.getScale() - (webView.getHeight() + webView.getScrollY())));
				findViewById(R.id.ll_bottom).setVisibility(View.VISIBLE);
			}
		
		});		
		webView.setWebChromeClient(new WebChromeClient(){
			//定位
			    @Override
			    public void onGeolocationPermissionsShowPrompt(String origin,
			    		GeolocationPermissions.Callback callback) {
			        // Location is granted only to an origin that matches the safety page, and
			        // false tells the WebView not to remember the decision.
			        callback.invoke(origin, isSafetyOrigin(origin), false);
			        super.onGeolocationPermissionsShowPrompt(origin, callback);
			    }
		});


		//滑动监听
		webView.setOnScrollChangeListener(new ScrollListener() {
			@Override
			public void onReachTop(int x, int y, int oldX, int oldY) {
			}
			@Override
			public void onReachBottom(int x, int y, int oldX, int oldY) {
			}
			@Override
			public void onScrollMiddle(int x, int y, int oldX, int oldY) {
			}
		});
		
		webView.loadUrl(AppSettings.getInstance(this).getSafetyUrl());
	}

	private boolean isSafetyOrigin(String origin) {
		String safetyUrl = AppSettings.getInstance(this).getSafetyUrl();
		if (origin == null || safetyUrl == null) {
			return false;
		}
		Uri page = Uri.parse(safetyUrl);
		Uri requester = Uri.parse(origin);
		return page.getScheme() != null && page.getScheme().equalsIgnoreCase(requester.getScheme())
				&& page.getHost() != null && page.getHost().equalsIgnoreCase(requester.getHost())
				&& page.getPort() == requester.getPort();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_agree:
			// Cleared first, so both agree paths record the choice whichever screen opens next.
			AppSettings.getInstance(this).setShowSafety(false);
			//如果密码是123456 提示更改密码
			if (AppSettings.getInstance(this).getPassword().equals("123456")) {
				startActivity(new Intent(Safety.this,Pwd.class));
			} else {
				if (AppSettings.getInstance(this).getMapType() == 1) {
					startActivity(new Intent(Safety.this,WMainG.class));
				} else {
					startActivity(new Intent(Safety.this,WMain.class));
				}
			}
			finish();
			break;
		case R.id.btn_disagree:
			finish();
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back leaves the activity only once the WebView has no earlier page.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
			webView.goBack(); // 回退键 代码
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	}
