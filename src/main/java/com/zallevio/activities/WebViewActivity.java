package com.zallevio.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zallevio.model.M4Profile;
import com.zallevio.utils.Constants;

import org.json.JSONObject;

/**
 * SSO web login, opened instead of Login when the profile has an SSOURL. It loads that URL; once
 * the sign-in lands on Constants.FXO_LOGIN_SUCCESSFUL, the user that page returns as JSON goes to
 * Login as the SSO extras, and this screen closes. Back closes it without signing in.
 */
public class WebViewActivity extends Activity
{
	// True only while the loaded page is the FXO_LOGIN_SUCCESSFUL one.
	private volatile boolean loginPageLoaded;
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		WebView webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		// FXO_SUCCESSFUL_LOGIN hands the page's html to processHTML under this name.
		webView.addJavascriptInterface(this, "HTMLOUT");
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				loginPageLoaded = false;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				loginPageLoaded = url.startsWith(Constants.FXO_LOGIN_SUCCESSFUL);
				if (loginPageLoaded)
					view.loadUrl(Constants.FXO_SUCCESSFUL_LOGIN);
			}
		});
		setContentView(webView);
		webView.loadUrl(M4Profile.getData("SSOURL"));
	}

	/**
	 * Reads the JSON in the page and opens Login with its SSO fields; a missing field stays null.
	 * A page without JSON leaves this screen as it is.
	 */
	@JavascriptInterface
	public void processHTML(String html)
	{
		if (!loginPageLoaded)
			return;
		JSONObject json;
		try {
			json = new JSONObject(html.substring(html.indexOf('{'), html.lastIndexOf('}') + 1));
		} catch (Exception e) {
			return;
		}
		Intent intent = new Intent(this, Login.class);
		intent.putExtra(Constants.SSO_USER_NAME, json.optString(Constants.SSO_USER_NAME, null));
		intent.putExtra(Constants.SSO_Admin, json.optString(Constants.SSO_Admin, null));
		intent.putExtra(Constants.SSO_AUTHENTICATE, json.optString(Constants.SSO_AUTHENTICATE, null));
		startActivity(intent);
		finish();
	}
}
