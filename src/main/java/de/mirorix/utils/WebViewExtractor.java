package de.mirorix.utils;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

/**
 * Reads the fields of a web form. The keys bundle maps each result extra to the id of the form
 * element whose value it takes; {@link #extractData} hands an Intent with those extras on.
 */
public class WebViewExtractor {
	private static final String INTERFACE_NAME = "MirorixExtractor";

	public interface IExtractorListener {
		void onDataExtracted(Intent intent);
	}

	private final WebView mWebView;
	private final Bundle mKeys;
	private Intent mResult;
	private IExtractorListener mListener;

	/** Must be created before the form page loads, so the page can reach this extractor. */
	@SuppressLint({ "AddJavascriptInterface", "SetJavaScriptEnabled" })
	public WebViewExtractor(WebView webView, Bundle keys) {
		mWebView = webView;
		mKeys = keys;
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.addJavascriptInterface(this, INTERFACE_NAME);
	}

	public void extractData(IExtractorListener listener) {
		mListener = listener;
		mResult = new Intent();
		StringBuilder script = new StringBuilder("javascript:(function(){var e;");
		for (String key : mKeys.keySet()) {
			script.append("e=document.getElementById('").append(quote(mKeys.getString(key))).append("');")
					.append(INTERFACE_NAME).append(".put('").append(quote(key)).append("',e?e.value:'');");
		}
		script.append(INTERFACE_NAME).append(".done();})()");
		mWebView.loadUrl(script.toString());
	}

	@JavascriptInterface
	public void put(String key, String value) {
		mResult.putExtra(key, value);
	}

	@JavascriptInterface
	public void done() {
		mWebView.post(new Runnable() {
			@Override
			public void run() {
				mListener.onDataExtracted(mResult);
			}
		});
	}

	private static String quote(String text) {
		return text == null ? "" : text.replace("\\", "\\\\").replace("'", "\\'");
	}
}
