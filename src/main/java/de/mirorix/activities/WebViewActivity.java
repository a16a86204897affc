package de.mirorix.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import de.mirorix.alpregio.LauschtourBayerischSchwaben.R;
import de.mirorix.navigation.UriHandler;
import de.mirorix.objects.FeedItem;
import de.mirorix.share.DownloadNotificationService;
import de.mirorix.utils.MirorixWebViewClient;
import de.mirorix.utils.AssetUtils;
import de.mirorix.utils.Log;
import de.mirorix.utils.WebViewExtractor;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Besides the three keys below, the launch intent may carry "url", "headerText", "landscape" and
 * "fullscreen" extras.
 */
public class WebViewActivity extends ActionBarActivity implements View.OnClickListener {
    public static final String KEY_EXTRACTOR_KEYS = "extractorKeys";
	public static final String KEY_HIDE_NAVIGATION_BAR = "hideNavigationBar";
    /**
     * Boolean extra; intents started by handleUrlLoading for a new instance set it to true.
     */
    public static final String KEY_LOAD_IN_NEW_ACTIVITY_INSTANCE = "loadInNewActivityInstance";

	/**
	 * The first %s is the image URL and the second is the width; the webimage branch passes "90%".
	 */
	private static final String WEBIMAGE_TEMPLATE = "<br/><br/><img src=\"%s\"; width=\"%s\"; style=\"display: block; margin-left: auto; margin-right: auto;\">";
	
	private WebView 		webView;
	private ImageButton 	buttonBack;
	private ImageButton 	buttonForward;
	private ProgressBar		progressLarge;
	private RelativeLayout 	webViewNavbar;
	private RelativeLayout 	mWebViewLayout;
	private MirorixWebViewClient mWebViewClient;

	private String 			url;
	private boolean 		mLoadInNewActivityInstance;
 
	@SuppressLint("SetJavaScriptEnabled") @Override
	public void onCreate(final Bundle savedInstanceState) {
		// Passes the indeterminate-progress window feature, which the spinner calls in this class
		// turn on and off.
		super.onCreate(savedInstanceState, Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.webviews);
		
		setActionBarTitle(this.getIntent().getStringExtra("headerText"));
		url = getIntent().getStringExtra("url");
		mLoadInNewActivityInstance = getIntent().getBooleanExtra(KEY_LOAD_IN_NEW_ACTIVITY_INSTANCE, false);
		
		webViewNavbar = (RelativeLayout) 	findViewById(R.id.webViewNavbar);
		progressLarge = (ProgressBar) 		findViewById(R.id.progressBarLarge);
		mWebViewLayout= (RelativeLayout)	findViewById(R.id.webViewLayout);
 		webView = 	(WebView) 		findViewById(R.id.webView);
		buttonBack= (ImageButton) 	findViewById(R.id.buttonBackward);
		buttonForward=(ImageButton) findViewById(R.id.buttonForward);

		buttonBack.setOnClickListener(this);
		// An alpha of 102 out of 255 leaves the button backgrounds at about 40% opacity.
		buttonBack.getBackground().setAlpha(102);
		buttonForward.setOnClickListener(this);
		buttonForward.getBackground().setAlpha(102);
		mWebViewClient = new MirorixWebViewClient(this, progressLarge, buttonBack, buttonForward);
		webView.setWebViewClient(mWebViewClient);
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		
		if (getIntent().hasExtra(KEY_EXTRACTOR_KEYS)) {
            WebViewExtractor extractor = new WebViewExtractor(webView, getIntent().getBundleExtra(KEY_EXTRACTOR_KEYS));
            mWebViewClient.setWebViewExtractor(extractor);
        }

		webView.getSettings().setBuiltInZoomControls(true);

        if (mLoadInNewActivityInstance) {
            mWebViewClient.setLoadInNewActivityInstanceEnabled(true);
			webViewNavbar.setVisibility(View.GONE);
			webView.getSettings().setBuiltInZoomControls(false);
        }

		boolean landscape  = getIntent().getBooleanExtra("landscape", false);
		boolean fullscreen = getIntent().getBooleanExtra("fullscreen", false);
		
		if (landscape)  setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		// Fullscreen mode also shows the large progress bar and fits the page to the screen width
		// with a wide viewport.
		if (fullscreen) {
			mWebViewClient.setFullscreenEnabled(true);
			webViewNavbar.setVisibility(View.GONE);
			progressLarge.setVisibility(View.VISIBLE);

			webView.getSettings().setLoadWithOverviewMode(true);
			webView.getSettings().setUseWideViewPort(true);
		}

		boolean hideNavBar = getIntent().getBooleanExtra(KEY_HIDE_NAVIGATION_BAR, false);
		if (hideNavBar) {
			webViewNavbar.setVisibility(View.GONE);
		}
		
		// The spinner stays on until a failure branch in handleUrlLoading clears it, or until the
		// client changes it.
		setSupportProgressBarIndeterminateVisibility(true);
		// All three flags are false, so the initial URL is handled inside this activity rather
		// than handed out or reopened in a new one.
		handleUrlLoading(WebViewActivity.this, webView, mWebViewClient, url, false, false, false);
	}

	public static void handleUrlLoading(final SherlockFragmentActivity activity, final WebView webView, final MirorixWebViewClient webViewClient, final String url, boolean onlyLoadExtern, boolean loadInNewActivityInstance, boolean disableActivityAnimation) {
		if (onlyLoadExtern) {
			Log.e(activity.getClass(), "Handle url extern");
			UriHandler.handleUrl(activity, url);
		} else {
			Log.e(WebViewActivity.class, "Handle url intern");
			
			if (loadInNewActivityInstance 
					&& activity != null 
					&& urlCanBeHandledInNewInstance(url)) {
				Log.e(activity.getClass(), "Loading in new activity instance");
				Intent i = new Intent(activity, WebViewActivity.class);
				i.putExtra("url", url);
				i.putExtra(WebViewActivity.KEY_LOAD_IN_NEW_ACTIVITY_INSTANCE, loadInNewActivityInstance);
				if (disableActivityAnimation) i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				activity.startActivity(i);
			} else 
			
			if ((url.startsWith("file://") && !url.endsWith(".pdf")) || url.startsWith("file-newcontroller://")) {
				Log.e(activity.getClass(), "Loading file url");
				// The original file URL is kept as the history URL, so onClick can later recognise
				// these entries by their file scheme even though the content was loaded as data.
				final String historyUrl = url;
				new AsyncTask<String, Void, String>(){
					@Override
					protected String doInBackground(String...params) {
						return fileUriToHtmlString(activity, params[0]);
					}

					@Override
					protected void onPostExecute(String html) {
						// Skips loading once the activity is finishing, because onDestroy may
						// already have destroyed the WebView.
						if (activity.isFinishing()) 
							return;
						if (html != null){
							webView.loadDataWithBaseURL("file:///android_asset/", html, "text/html" , "UTF-8", historyUrl);
						} else {
							// Unreadable asset content only stops the spinner and shows no
							// message.
							activity.setSupportProgressBarIndeterminateVisibility(false);
						}
					}
				}.execute(url);
			} else if (url.endsWith(".html")
					|| url.startsWith("http://")
					|| url.startsWith("https://")) {
				if (url.endsWith(".pdf") && url.lastIndexOf("http")==0) {
					if(Build.VERSION.SDK_INT<Build.VERSION_CODES.HONEYCOMB){
						Log.e(activity.getClass(), "open pdf in web view");
						webView.loadUrl("https://docs.google.com/gview?embedded=true&url="+url);
					} else {
						Log.e(activity.getClass(), "download pdf");
						Toast.makeText(activity, R.string.Datei_wird_heruntergeladen___, Toast.LENGTH_LONG).show();
						DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
						request.addRequestHeader("Content-Type", "application/pdf");
						request.addRequestHeader("Accept", "application/pdf");
						request.setDescription(activity.getString(R.string.app_name));
						request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, url.substring(url.lastIndexOf("/") + 1));
						DownloadManager manager = (DownloadManager) 
							activity.getSystemService(Context.DOWNLOAD_SERVICE);
						long downloadId = manager.enqueue(request);
						Intent serviceIntent = new Intent(activity, DownloadNotificationService.class);
						// The enqueued download id and a string resource id go to
						// DownloadNotificationService for its notification.
						serviceIntent.putExtra("ENQUEUE", downloadId);
						serviceIntent.putExtra("MESSAGE_ID", R.string.Datei_heruntergeladen);
						activity.startService(serviceIntent);
						// The passed activity is closed once the download is queued, since nothing
						// will be shown in it.
						activity.finish();
					}
				} else {
					Log.e(activity.getClass(), "Loading normal web url");
					webView.loadUrl(url);
				}
			} else if (url.startsWith("webimage://")) {
				Log.e(activity.getClass(), "loading webimage url");
				String imgUrl = url.substring(11);
				String html = String.format(WEBIMAGE_TEMPLATE,imgUrl,"90%");
				webView.loadDataWithBaseURL("file:///", html, "text/html", "utf-8", null);
			} else if (url.startsWith("feed://")){
				Log.e(activity.getClass(), "loading feed url");
				new AsyncTask<String, Void, String>(){ 
					@Override
					protected String doInBackground(String... url) {
						return getHtmlString(activity, url[0]);
					}
					
					@Override
					protected void onPostExecute(String html) {
						if(activity.isFinishing()) return;
						// A null result means the fetch or the parse failed in getHtmlString, and
						// the user gets a connection-error toast.
						if (html != null && webView != null) webView.loadDataWithBaseURL(null, html, "text/html" , "utf-8", null);
						else{
							Toast.makeText(activity, R.string.Es_konnte_leider_keine_Verbindung_zu_der_Webseite_hergestellt_werden_, Toast.LENGTH_LONG).show();
							activity.setSupportProgressBarIndeterminateVisibility(false);
						}
					}
				}.execute(url);
            } else if (url.startsWith("continue://collector")) {
                activity.setResult(Activity.RESULT_OK);
                activity.finish();
			} else if (url.startsWith("continue://form")) {
                WebViewExtractor extractor = webViewClient.getExtractor();
                // The result is set and the activity finished only when the extractor calls back
                // with its Intent.
                extractor.extractData(new WebViewExtractor.IExtractorListener() {
                    @Override
                    public void onDataExtracted(Intent intent) {
                        activity.setResult(Activity.RESULT_OK, intent);
                        activity.finish();
                    }
                });
			} else {
				UriHandler.handleUrl(activity, url);
			}
		}
	}

    /**
     * Covers the same prefixes and suffix as the internal loading branches of handleUrlLoading.
     */
    private static boolean urlCanBeHandledInNewInstance(String url) {
        return                   url.startsWith("file://") 
                || (url.endsWith(".html")
                || url.startsWith("http://") 
                || url.startsWith("https://") 
                || url.startsWith("file-newcontroller://") 
                || url.startsWith("webimage://")
                || url.startsWith("feed://"));
    }

	private static String fileUriToHtmlString(Context context, String url) {
		String path="";
		String file="";
		// The trailing slash is removed first, so "…/page.html/" still yields "page.html" as the
		// file name.
		if (url.endsWith("/")) url = url.substring(0, url.length() - 1);
		if (url.startsWith("file://")) {
			path = url.replace("file://", "");
			if (path.contains("/")) {
				file = path.substring(path.lastIndexOf("/") + 1);
				path = path.replace("/" + file, "");
				if (path.startsWith("/android_asset")) path = path.replaceFirst("^/android_asset/?", "");
			} else {
				file = path;
				path = "";
			}
		} else if (url.startsWith("file-newcontroller://")) {
			path = url.replace("file-newcontroller://", "");
			if (path.contains("/")) {
				file = path.substring(path.lastIndexOf("/") + 1);
				path = path.replace("/" + file, "");
			} else {
				file = path;
				path = "";
			}
		} else {
			// handleUrlLoading calls this only for the two schemes above, so this fallback returns
			// the URL itself as content.
			return url;
		}
		Log.e(WebViewActivity.class, file+" "+path);
		return AssetUtils.getContent(context, path, file);
	}

	@Override
	public void onClick(final View v) {
		// The URL is read after goBack. Entries with file schemes were loaded as data with that
		// URL only as their history URL, so they are passed to the client's
		// shouldOverrideUrlLoading.
		if (v == buttonBack && webView.canGoBack()) {
			webView.goBack();
			WebBackForwardList list = webView.copyBackForwardList();
			WebHistoryItem item = list.getCurrentItem();
			String url = item.getUrl();
			Log.e(getClass(), "history url : "+url);
			if (url.startsWith("file://") || url.startsWith("file-newcontroller://")) {
				mWebViewClient.shouldOverrideUrlLoading(webView, url);
			}
		} else if (v == buttonForward && webView.canGoForward()) webView.goForward();
	}

	@Override 
	public void onDestroy() {
		super.onDestroy();
		// The WebView is detached from its layout and its children before destroy().
		if (webView != null) {
			mWebViewLayout.removeView(webView);
			webView.removeAllViews();
			webView.setVisibility(View.GONE);
			webView.destroy();
		}
	}
	
	/**
	 * Fetches the feed over http, pull-parses its RSS items and renders them as one HTML page. Any
	 * exception, including a null stream from getFromWeb, is caught and yields null.
	 */
	private static String getHtmlString(final Activity activity, String url) {
		String html = null;
		try {
			url=url.replace("feed://", "http://");

			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();
			
			InputStream webInput = getFromWeb(url);
			xpp.setInput(new InputStreamReader(webInput,"UTF-8"));
			// The pattern has no seconds. The replaceFirst below cuts "14:05:30" to "14:05" before
			// parsing, so timestamps with seconds still parse.
			SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm Z",Locale.US);
			
			int eventType = xpp.getEventType();
			// The flag is true only between an item's start and end tags, so channel-level title,
			// link and description tags are ignored.
			boolean item=false;
			String title=null,link=null,description=null,imageUrl=null;
			Date 	date=null;
			ArrayList<FeedItem> items = new ArrayList<FeedItem>();
			
			while (eventType != XmlPullParser.END_DOCUMENT) {
				 switch (eventType) {
				 case XmlPullParser.START_TAG:
					 // All fields are reset at each item start so that values from the previous
					 // item don't carry over.
					 if (xpp.getName().equals("item")) 																					{item=true; title=link=description=imageUrl=null; date=null;}
					 else if (item && xpp.getName().equals("title")) 																	title=xpp.nextText();
					 else if (item && xpp.getName().equals("link")) 																		link=xpp.nextText();
					 else if (item && (xpp.getName().equals("date")||xpp.getName().equals("pubDate")))									date=sdf.parse(xpp.nextText().replaceFirst("(\\d\\d:\\d\\d):\\d\\d", "$1"));
					 else if (item && xpp.getName().equals("description")) 																description=xpp.nextText();
					 else if (item && xpp.getName().equals("enclosure")) 
					 {
						 // Takes only the enclosure's url attribute, which is then shown as the
						 // item image.
						 for (int i=0;i<xpp.getAttributeCount();i++){
							if (xpp.getAttributeName(i).equals("url")){
								imageUrl=xpp.getAttributeValue(i);
								break;
							}
						 }
					 }
					 break;
				 case XmlPullParser.END_TAG:
					 // An item is recorded only on its closing tag, so a truncated item is dropped
					 // if parsing stops early.
					 if (xpp.getName().equals("item") && item){
						 item=false;
						 items.add(new FeedItem(title,link,date,description,imageUrl));
					 }
					 break;
				 }
				 eventType = xpp.next();
			 }
			
			SimpleDateFormat sdfShort = new SimpleDateFormat("dd.MM.yyyy",Locale.GERMAN);
			SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm",Locale.GERMAN);
			
			StringBuffer sb = new StringBuffer();
			sb.append("<html><head><META HTTP-EQUIV=\"CONTENT-TYPE\" CONTENT=\"text/html; charset=utf-8\"></head><body>");
			for (FeedItem feedItem: items) {
				sb.append("<h3 style=\"display:inline\">");
				sb.append(escapeHtml(feedItem.getTitle()));
				sb.append("</h3><br/>");
				// The string resource takes two %s arguments: the date as dd.MM.yyyy and the time
				// as HH:mm.
				if (feedItem.getDate() != null) sb.append(String.format(activity.getString(R.string.am__s_um__s_Uhr), sdfShort.format(feedItem.getDate()),sdfTime.format(feedItem.getDate())));
				sb.append("<p>");
				sb.append(String.format(Locale.GERMAN, "<img style=\"float: left;margin-right:10px;margin-top=10px;\" src=\"%s\" width=\"100\">", escapeHtml(feedItem.getImageUrl())));
				// The title, link and image URL are HTML-escaped, while the description is kept as
				// markup but round-tripped through sanitizeHtml.
				sb.append(String.format(Locale.GERMAN, "<p>%s<a href=\"%s\"><br/>Weitere Informationen...</a><br/></p>", sanitizeHtml(feedItem.getDescription()), escapeHtml(feedItem.getLink())));
				Log.e(WebViewActivity.class, feedItem.getDescription());
				sb.append("</p>");
				sb.append("<br/><hr><br/>");
			}
			sb.append("</body></html>");
			html = sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return html;
	}
	
	private static String escapeHtml(String text) {
		return text == null ? null : TextUtils.htmlEncode(text);
	}

	private static String sanitizeHtml(String markup) {
		// Parsing into a Spanned and serialising it again keeps only the markup that
		// android.text.Html supports.
		return markup == null ? null : Html.toHtml(Html.fromHtml(markup));
	}

	/**
	 * The whole body is read into memory so the connection manager can be shut down in the finally
	 * block before parsing. Returns null if there is no entity or the request fails.
	 */
	private static InputStream getFromWeb(String url) {
		DefaultHttpClient       httpclient = null;
		HttpGet                 httpget = null ;
		
		httpclient = new DefaultHttpClient();
		httpget = new HttpGet(url) ;
		try {
		       HttpResponse resp = httpclient.execute(httpget);
		       HttpEntity ent = resp.getEntity();
		       if (ent != null) {
		          return new ByteArrayInputStream(EntityUtils.toByteArray(ent));
		       }
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
		return null;
	}
}
