/*
 * Fills a jtpl template from data of type T into an HTML string and shows that string in a
 * WebView. populateTemplate loads the template named by the subclass, lets assignData fill it, and
 * caches the output. It does this only while shouldUpdateContent allows, which by default means
 * only before the first render. reloadWebView loads the cached HTML with the app cache directory
 * as base URL, so relative names in it resolve to files built with getFile. The page-loading
 * callbacks do nothing here, so subclasses can react when the page finishes.
 */
package de.mirorix.templates;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.webkit.WebView;

import de.mirorix.application.MyApplication;
import de.mirorix.utils.MirorixWebViewClient;
import de.mirorix.utils.AssetUtils;

import java.io.File;

import net.sourceforge.jtpl.Template;

public abstract class TemplateBase<T> implements MirorixWebViewClient.PageLoadingListener {
	private Context mContext;
	private File mCacheDir;
	private String mContent;

	protected TemplateBase(Context context) {
		mContext = context;
		mCacheDir = MyApplication.getCacheDirectory(mContext);
	}

	public void populateTemplate(T data) {
		// With the default check, data passed after the first successful render is ignored unless
		// a subclass overrides shouldUpdateContent.
		if (shouldUpdateContent(data)) {
			Template template = createTemplate(data);
			assignData(template, data);
			mContent = template.out();
		}
	}

	public void populateWebView(T data, WebView webView) {
		populateTemplate(data);
		reloadWebView(webView, false);
	}

	public String getGeneratedContent() {
		return mContent;
	}

	protected abstract void assignData(Template template, T data);

	protected boolean shouldUpdateContent(T newData) {
		return mContent == null;
	}

	// Below API 14 the details block is rendered open
	protected void assignClosedDetails(Template template, String blockName) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			template.assign(blockName, "");
		} else {
			template.assign(blockName, " open");
		}
	}

	protected Template createTemplate(T data) {
		return AssetUtils.loadTemplate(getContext(), getTemplateFilename());
	}

	protected abstract String getTemplateFilename();

	@Override
	public void onPageStarted(WebView webView, String url, Bitmap favicon) {
	}

	@Override
	public void onPageFinished(WebView webView, String url) {
	}

	protected void reloadWebView(WebView webView, boolean clearCache) {
		// Does nothing before content exists; load errors are printed and swallowed.
		if (webView != null && mContent != null) {
			try {
				if (clearCache) {
					webView.clearCache(false);
				}
				// The trailing separator makes the base URL a directory, so a relative name like
				// "x.png" resolves inside the cache directory.
				webView.loadDataWithBaseURL("file:///" + mCacheDir + File.separator, mContent, "text/html", "utf-8", "");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	protected Context getContext() {
		return mContext;
	}

	protected File getFile(String fileName) {
		return new File(mCacheDir, fileName);
	}

	protected String getString(int resId) {
		return getContext().getString(resId);
	}

	protected String cutLength(final String title) {
		String retString;
		// Example: a 60-character title becomes its first 50 characters plus "...", 53 in all;
		// null becomes an empty string.
		if (title == null) {
			retString = "";
		} else if (title.length() > 50) {
			retString = title.substring(0, 50).concat("...");
		} else {
			retString = title;
		}
		return retString;
	}
}
