package de.mirorix.utils;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import de.mirorix.activities.WebViewActivity;
import de.mirorix.navigation.NavigationItem;
import de.mirorix.navigation.NavigationItemsHelper;
import de.mirorix.navigation.ResolveUriTask;

import java.util.ArrayList;
import java.util.List;

/**
 * Web view client of the app's pages: links go through {@link WebViewActivity#handleUrlLoading},
 * menu and shortcut links open their screens, and progress and the back/forward buttons follow
 * the page loading.
 */
public class MirorixWebViewClient extends WebViewClient {

	/**
	 * Each callback runs after the client's own indicator and button updates for the same event.
	 */
	public interface PageLoadingListener {
		void onPageStarted(WebView webView, String url, Bitmap favicon);

		void onPageFinished(WebView webView, String url);
	}

	private final SherlockFragmentActivity mActivity;
	/**
	 * The progress bar and both buttons are null when the one-argument constructor is used; every
	 * use checks for null first.
	 */
	private final ProgressBar mProgressBar;
	private final ImageButton mButtonBack;
	private final ImageButton mButtonForward;
	/**
	 * Holds no duplicates, because addPageLoadingListener checks contains before adding; the list
	 * is walked on every page start and page finish.
	 */
	private final List<PageLoadingListener> mListeners = new ArrayList<PageLoadingListener>();
	/**
	 * Only stored here and returned by getExtractor; nothing in this client calls it.
	 */
	private WebViewExtractor mExtractor;
	private boolean mOnlyLoadExtern;
	private boolean mLoadInNewActivityInstance;
	private boolean mFullscreen;

	/**
	 * With no views to update, only the action-bar spinner and the listeners react to loading.
	 */
	public MirorixWebViewClient(SherlockFragmentActivity activity) {
		this(activity, null, null, null);
	}

	public MirorixWebViewClient(SherlockFragmentActivity activity, ProgressBar progressBar, ImageButton buttonBack, ImageButton buttonForward) {
		mActivity = activity;
		mProgressBar = progressBar;
		mButtonBack = buttonBack;
		mButtonForward = buttonForward;
	}

	public void setWebViewExtractor(WebViewExtractor extractor) {
		mExtractor = extractor;
	}

	public WebViewExtractor getExtractor() {
		return mExtractor;
	}

	/** Links leave the page: they are handed to the app or to other apps instead of loading here. */
	public void setOnlyLoadExternEnabled(boolean onlyLoadExtern) {
		mOnlyLoadExtern = onlyLoadExtern;
	}

	/** Links open in a new web screen. */
	public void setLoadInNewActivityInstanceEnabled(boolean loadInNewActivityInstance) {
		mLoadInNewActivityInstance = loadInNewActivityInstance;
	}

	/** The page fills the screen: the large progress bar shows until it has loaded. */
	public void setFullscreenEnabled(boolean fullscreen) {
		mFullscreen = fullscreen;
	}

	public void addPageLoadingListener(PageLoadingListener listener) {
		if (!mListeners.contains(listener)) {
			mListeners.add(listener);
		}
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		if ((url.startsWith("menu://") || url.startsWith("shortcut://")) && NavigationItemsHelper.canHandleUri(url)) {
			new ResolveUriTask(mActivity).execute(new NavigationItem(null, url));
		} else {
			WebViewActivity.handleUrlLoading(mActivity, view, this, url, mOnlyLoadExtern, mLoadInNewActivityInstance, false);
		}
		// True in both branches, so the WebView never loads a tapped URL by itself;
		// handleUrlLoading receives the view and decides what happens.
		return true;
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
		// The large progress bar is shown only in fullscreen mode, but onPageFinished hides it
		// whenever a bar was given, fullscreen or not.
		if (mProgressBar != null && mFullscreen) {
			mProgressBar.setVisibility(View.VISIBLE);
		}
		mActivity.setSupportProgressBarIndeterminateVisibility(true);
		for (PageLoadingListener listener : mListeners) {
			listener.onPageStarted(view, url, favicon);
		}
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		// This also hides a bar that was never made visible, which has no effect.
		if (mProgressBar != null) {
			mProgressBar.setVisibility(View.GONE);
		}
		mActivity.setSupportProgressBarIndeterminateVisibility(false);
		if (mButtonBack != null) {
			// canGoBack and canGoForward are read after the load, so the buttons match the history
			// that now includes the finished page.
			mButtonBack.setEnabled(view.canGoBack());
		}
		if (mButtonForward != null) {
			mButtonForward.setEnabled(view.canGoForward());
		}
		for (PageLoadingListener listener : mListeners) {
			listener.onPageFinished(view, url);
		}
	}
}
