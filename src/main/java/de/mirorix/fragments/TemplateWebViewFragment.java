package de.mirorix.fragments;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.actionbarsherlock.app.SherlockFragment;

import de.mirorix.templates.TemplateBase;
import de.mirorix.utils.MirorixWebViewClient;
import de.mirorix.utils.Log;

/**
 * Abstract Superclass for fragments which display content by using a templatig
 * engine.
 * 
 * @param <T>
 *            the object type to be displayed in the view
 */
public abstract class TemplateWebViewFragment<T> extends SherlockFragment {
	/**
	 * the template which is used to generate the fragment contents
	 */
	private TemplateBase<T> mTemplate;
	/**
	 * the WebView used to present the fragment
	 */
	private WebView mWebView;
	/**
	 * the WebViewClient used to handle page changes
	 */
	private MirorixWebViewClient mWebViewClient;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		final FrameLayout rootLayout = new FrameLayout(getActivity());

		// destroy old web view
		if (mWebView != null) {
			// The fragment can outlive its view, so a WebView from an earlier onCreateView is
			// destroyed before a new one is made.
			mWebView.destroy();
		}

		mWebViewClient = new MirorixWebViewClient(getSherlockActivity());
		mWebViewClient.setOnlyLoadExternEnabled(true);

		mWebView = new WebView(getActivity());
		mWebView.setWebViewClient(mWebViewClient);
		mWebView.getSettings().setJavaScriptEnabled(true);
		rootLayout.addView(mWebView);

		return rootLayout;
	}

	@Override
	public void onPause() {
		super.onPause();
		// WebView.onPause and onResume only exist from Honeycomb on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			mWebView.onPause();
		}
	}

	@Override
	public void onResume() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			mWebView.onResume();
		}
		super.onResume();
	}

	@Override
	public void onDestroy() {
		if (mWebView != null) {
			mWebView.destroy();
			mWebView = null;
		}
		super.onDestroy();
	}

	/**
	 * set the data to be displayed
	 * 
	 * @param data
	 *            the data to be displayed
	 */
	public void onDataLoadedAsync(final T data) {
		if (data == null) {
			return;
		}

		// create a new template
		if (mTemplate == null) {
			// The template is created once, from the first non-null data, and reused for later
			// data.
			mTemplate = createTemplate(data);
		}

		if (mTemplate != null) {
			// update the data
			updateData(data);
			// populate template
			mTemplate.populateTemplate(data);
			Log.i(getClass(), "Preloaded webview content");
		}
	}

	/**
	 * set the data to be displayed
	 * 
	 * @param data
	 *            the data to be displayed
	 */
	public void onDataLoaded(final T data) {
		if (data == null) {
			return;
		}

		// Runs the async path first, so updateData and populateTemplate run before
		// populateWebView. updateData is therefore called twice.
		onDataLoadedAsync(data);

		if (mTemplate != null) {
			// update the data
			updateData(data);
			// set page-loading-listener
			mWebViewClient.addPageLoadingListener(mTemplate);
			// populate web view
			mTemplate.populateWebView(data, mWebView);
		}
		// Called even when no template could be created.
		onAfterTemplateLoaded(data);
	}

	/**
	 * create template
	 * 
	 * @param data
	 *            the data to be displayed
	 * @return the template
	 */
	protected abstract TemplateBase<T> createTemplate(final T data);

	/**
	 * update the element to be displayed
	 * 
	 * @param data
	 *            the element to be displayed
	 */
	protected void updateData(final T data) {
		// nothing to do here, yet
	}

	/**
	 * handler called after the template has been updated
	 * 
	 * @param data
	 *            the data to be displayed
	 */
	protected void onAfterTemplateLoaded(final T data) {
		// nothing to do here yet
	}

	/**
	 * 
	 * @return the {@link #mWebView}
	 */
	protected WebView getWebView() {
		return mWebView;
	}

	/**
	 * is there already some content?
	 * 
	 * @return <code>true</code> iff this fragment has been displayed at least
	 *         once
	 */
	protected boolean hasContent() {
		// The URL stays null until the WebView has loaded a page.
		return mWebView.getUrl() != null;
	}
}
