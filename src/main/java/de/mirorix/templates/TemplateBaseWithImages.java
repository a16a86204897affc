/*
 * Builds on the template base for pages that list tours and points of interest and fill in images
 * after the page has loaded. Each add helper records a TemplateImage (source id, size or width,
 * cropping flag, target element id) in a shared list and returns that element id. When the WebView
 * reports the page finished, the whole list is handed to JSTemplateImageLoader.
 * additionalToursToHtml renders each item from a fixed HTML snippet whose element ids match the
 * ids it registers. The list is not cleared in this class, so registrations pile up across
 * renders.
 */
package de.mirorix.templates;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.WebView;

import de.mirorix.alpregio.LauschtourBayerischSchwaben.R;
import de.mirorix.images.ImageLoaderManager;
import de.mirorix.images.JSTemplateImageLoader;
import de.mirorix.location.LocationUtils;
import de.mirorix.navigation.UriHandler;
import de.mirorix.objects.TourOrPoi;
import de.mirorix.utils.TimeFormat;

import java.util.ArrayList;
import java.util.List;

public abstract class TemplateBaseWithImages<T> extends TemplateBase<T> {

	/**
	 * Filled by the add helpers while the HTML is built and read in onPageFinished, so
	 * registrations must happen before the page finishes loading.
	 */
	private List<ImageLoaderManager.TemplateImage> mTemplateImages = new ArrayList<ImageLoaderManager.TemplateImage>();
	private String mCustomerColor;

	private int mThumbnailSize;
	private int mFaviconSize;
	private int mElevationProfileSize;

	protected TemplateBaseWithImages(Context context) {
		super(context);

		mThumbnailSize = context.getResources().getDimensionPixelSize(R.dimen.image_thumbnail_size);
		mFaviconSize = context.getResources().getDimensionPixelSize(R.dimen.favicon_size);
		mElevationProfileSize = context.getResources().getDimensionPixelSize(R.dimen.profile_template_default_width);
		// Hex RGB without the alpha byte
		mCustomerColor = String.format("%X", context.getResources().getColor(R.color.customer_color)).substring(2);
	}

	@Override
	public void onPageFinished(WebView webView, String url) {
		// Without registered images no loader is created.
		if (mTemplateImages != null && mTemplateImages.size() > 0) {
			final JSTemplateImageLoader loader = new JSTemplateImageLoader(getContext(), webView, mTemplateImages);
			loader.load();
		}
	}

	/**
	 * Returned without '#': an opaque 0xFF336699 formats as "FF336699" and yields "336699", which
	 * the tour snippet prefixes with '#'.
	 */
	protected String getCustomerColor() {
		return mCustomerColor;
	}

	protected String additionalToursToHtml(final ArrayList<TourOrPoi> items) {
		StringBuilder html = new StringBuilder();
		// The snippet uses the ids image<imageid>, imageCategory<id> and imageFavicon<id>, and the
		// registrations below use the same prefixes, so the loader can find each element.
		for (TourOrPoi tourOrPoi : items) {
			html.append(tourOrPoiToHtml(tourOrPoi));
			if (tourOrPoi.getImageid() != null) {
				addThumbImage(tourOrPoi.getImageid());
			}
			if (tourOrPoi.getIconName() != null) {
				addCategoryIcon(tourOrPoi);
			}
			if (tourOrPoi.getFavicon() != null) {
				addFavicon(tourOrPoi);
			}
		}
		return html.toString();
	}

	protected String addOriginSizeThumbImage(String id) {
		String htmlId = "image".concat(id);
		return addAutoHeightImage(id, mThumbnailSize, htmlId);
	}

	protected String addThumbImage(String id) {
		String htmlId = "image".concat(id);
		return addImage(id, mThumbnailSize, true, htmlId);
	}

	protected String addElevationProfileImage(String id) {
		String htmlId = "image".concat(id);
		return addAutoHeightImage(id, mElevationProfileSize, htmlId);
	}

	protected String addSourceIcon(String id) {
		String htmlId = "imageSource".concat(id);
		// Source icons get a fixed width of 500 pixels instead of a dimension resource.
		return addAutoHeightImage(id, 500, htmlId);
	}

	protected String addFavicon(TourOrPoi tourOrPoi) {
		String htmlId = "imageFavicon".concat(tourOrPoi.getId());
		return addImage(tourOrPoi.getFavicon(), mFaviconSize, false, htmlId);
	}

	protected String addCategoryIcon(TourOrPoi tourOrPoi) {
		String htmlId = "imageCategory".concat(tourOrPoi.getId());
		// Registered by icon name only, with no size or cropping flag.
		mTemplateImages.add(new ImageLoaderManager.TemplateImage(tourOrPoi.getIconName(), htmlId));
		return htmlId;
	}

	private String addImage(String id, int size, boolean cut, String htmlId) {
		mTemplateImages.add(new ImageLoaderManager.TemplateImage(id, size, cut, htmlId));
		return htmlId;
	}

	/**
	 * Passes the width with a height of 0 and cropping off.
	 */
	private String addAutoHeightImage(String id, int width, String htmlId) {
		mTemplateImages.add(new ImageLoaderManager.TemplateImage(id, width, 0, false, htmlId));
		return htmlId;
	}

	/**
	 * Arguments in order: link, image id, placeholder image, item id, customer color, top icon,
	 * item id again, title, quick-facts text.
	 */
	private static final String TOURORPOI_TEMPLATE_STRING = "<a href=\"%s\"><div class=\"block\"><div style=\"overflow: auto; padding: 5px 0px 0px 0px;\"><img id=\"image%s\" src=\"%s\" class=\"titelbild\" /><div class=\"tourenicons\"><img id=\"imageCategory%s\" style=\"background-color:#%s;\" src=\"\"/><br /><img src=\"%s\"/><br /><img id=\"imageFavicon%s\" src=\"\"/><br /></div><h4 style=\"margin-top: 0; margin-bottom: 0;\">%s</h4><div class=\"quickfacts\">%s</div></div></div></a><hr />";

	private String tourOrPoiToHtml(TourOrPoi tourOrPoi) {
		final String title = htmlEncode(cutLength(tourOrPoi.getTitle()));
		String readableDistance = LocationUtils.getReadableDistanceFromCurrentLocation(tourOrPoi);
		// Distance line only when a distance is known; tours prepend their details and a break, so
		// a tour with no known distance ends in a bare "<br />".
		String description = readableDistance == null ? "" : getString(R.string.Entfernung__) + " " + readableDistance;
		String imageUri;
		if (tourOrPoi.isTour()) {
			description = getTourDetailsString(tourOrPoi) + "<br />" + description;
			imageUri = "file:///android_asset/tour_default.png";
		} else {
			imageUri = "file:///android_asset/poi_default.png";
		}
		// Non-top items get an empty src.
		String icon = tourOrPoi.isTop() ? "file:///android_asset/icon_top.png" : "";
		final String id = htmlEncode(tourOrPoi.getId());
		return String.format(TOURORPOI_TEMPLATE_STRING, htmlEncode(UriHandler.createTourOrPoiLink(tourOrPoi)), htmlEncode(tourOrPoi.getImageid()), imageUri, id,
				getCustomerColor(), icon, id, title, description);
	}

	private static String htmlEncode(String value) {
		// Null stays null; other values have characters such as < and & escaped.
		return value == null ? null : TextUtils.htmlEncode(value);
	}

	private static String getTourDetailsString(final TourOrPoi tourOrPoi) {
		String detailsString = "";
		if (tourOrPoi.isTour()) {
			final String tourLength = tourOrPoi.getReadableLength();
			final String hoursString = TimeFormat.format(TimeFormat.Format.HH_MM_h, tourOrPoi.getTime());
			final String difficulty = tourOrPoi.getReadableDifficulty();
			// Parts are joined with " | " and empty parts skipped: length L, time H and difficulty
			// D give "L | H | D"; with no length, "H | D"; with only a difficulty, "D".
			if (!tourLength.equals("")) {
				detailsString = detailsString.concat(tourLength);
			}
			if (!hoursString.equals("")) {
				if (tourLength.equals("")) {
					detailsString = detailsString.concat(hoursString);
				} else {
					detailsString = detailsString.concat(" | " + hoursString);
				}
			}
			if (!difficulty.equals("")) {
				if (tourLength.equals("") && hoursString.equals("")) {
					detailsString = detailsString.concat(difficulty);
				} else {
					detailsString = detailsString.concat(" | " + difficulty);
				}

			}
		}
		return detailsString;
	}
}
