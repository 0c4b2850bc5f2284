/*
 * Shows the bundled privacy-policy HTML from the app assets in a WebView. Phone, messaging and
 * mail links are sent to other apps; every other link loads inside the same WebView.
 */
package com.selvitro.motiondetectionultimate;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class PrivacyPolicyActivity extends Activity {

	public WebView web;

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_privacy_policyctivity);
		web = findViewById(R.id.webView);
		web.getSettings().setLoadWithOverviewMode(true);
		web.getSettings().setUseWideViewPort(true);
		web.loadUrl("file:///android_asset/privacy_alone.html");
		web.getSettings().setTextZoom(300);
		// tel, sms, smsto, mms and mmsto links open with ACTION_VIEW, and mailto links with
		// ACTION_SENDTO. If no app can handle one, the error is only logged. Returning true in
		// every case means the WebView never loads a URL by itself.
		web.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				Intent intent;
				if (url.startsWith("tel:")
						|| url.startsWith("sms:")
						|| url.startsWith("smsto:")
						|| url.startsWith("mms:")
						|| url.startsWith("mmsto:")) {
					intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					try {
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
						Log.e("motiondetectionTAG", e.toString());
					}
					return true;
				} else if (url.startsWith("mailto:")) {
					intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
					try {
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
						Log.e("motiondetectionTAG", e.toString());
					}
					return true;
				}
				view.loadUrl(url);
				return true;
			}
		});

	}


	/**
	 * Takes a View so it can act as a click handler; it finishes the activity.
	 */
	public void Close(View view) {
		finish();
	}
}
