package de.mirorix.navigation;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import de.mirorix.activities.DetailsTabActivity;
import de.mirorix.activities.RegionDetailsActivity;
import de.mirorix.activities.WeatherDetailsActivity;
import de.mirorix.activities.WebViewActivity;
import de.mirorix.alpregio.LauschtourBayerischSchwaben.R;
import de.mirorix.application.AppProperties;
import de.mirorix.community.CommentActivity;
import de.mirorix.community.CommunityAccess;
import de.mirorix.community.ConditionActivity;
import de.mirorix.images.IImageHolder;
import de.mirorix.images.ImageIntentFactory;
import de.mirorix.images.ImageLoaderManager;
import de.mirorix.objects.Offer;
import de.mirorix.objects.RegionDescription;
import de.mirorix.objects.TourOrPoi;
import de.mirorix.share.SharingController;
import de.mirorix.tools.ShortcomingsDetectiveActivity;
import de.mirorix.utils.CryptoUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

public class UriHandler {

	/**
	 * Extra key set to true on generic ACTION_VIEW intents whose url starts with the API key.
	 */
	public static final String KEY_MIRORIX_INTENT_FILTER = "mirorixIntentFilter";

	/** Creates the url to the fullscreen view of an elevation profile. */
	public static String createElevationProfileLink(String imageUrl, String title) {
		return String.format(Locale.GERMAN, "fullscreen://%s/%s", imageUrl, encrypt(title));
	}

	public static String createTourOrPoiLink(TourOrPoi object) {
		// Produces type/id/encrypted-title. The showobject branch of handleUrl reads the text up
		// to the first slash as the type, up to the next slash as the id, and everything after
		// that as the title.
		return String.format(Locale.GERMAN, "showobject://%s/%s/%s", object.getType(), object.getId(), encrypt(object.getTitle()));
	}

	public static String createOffererLink(Offer offer) {
		// Offerer links always use the poi type, and %d means the offerer id is formatted as an
		// integer.
		return String.format(Locale.GERMAN, "showobject://poi/%d/%s", offer.getOffererId(), encrypt(offer.getOffererName()));
	}

	public static String createRegionLink(RegionDescription region) {
		return createRegionLink(region.getId(), region.getTitle());
	}

	public static String createRegionLink(String regionId, String regionTitle) {
		// The "region" type is what makes handleUrl open RegionDetailsActivity instead of the
		// detail tabs.
		return String.format(Locale.GERMAN, "showobject://region/%s/%s", regionId, encrypt(regionTitle));
	}

	/**
	 * Prefixes are tested top to bottom and the first match wins. Any exception, including one
	 * from a malformed url, ends in the toast at the bottom instead of propagating. The comment,
	 * condition and detail screens are started with the request codes of AppProperties, which
	 * onActivityResult sees.
	 */
	public static void handleUrl(final Activity activity, String url) {
		Intent intent = null;
		try {
			// ==================================================
			// addcomment
			// ==================================================
			if (url.startsWith("addcomment://")) {
				String extras = url.replace("addcomment://", "");
				String category = extras.substring(0, extras.indexOf("/"));
				String objectId = extras.substring(extras.indexOf("/") + 1, extras.length());
				intent = new Intent(activity, CommentActivity.class);
				intent.putExtra("CATEGORY", category);
				intent.putExtra("RELATED_OBJECT", objectId);
				activity.startActivityForResult(intent, AppProperties.NEW_COMMENT_REQUEST);
			}
			// ==================================================
			// showsharingoptions://
			// ==================================================
			else if (url.startsWith("showsharingoptions://")) {
				SharingController controller = new SharingController(activity);
				// Everything after the prefix is handed to the sharing controller unparsed.
				controller.share(url.replace("showsharingoptions://", ""));
			}
			// ==================================================
			// deleteobject://
			// ==================================================
			else if (url.startsWith("deleteobject://")) {
				// The remainder after the prefix is used as the id of the condition to delete, and
				// the deletion goes through a dialog.
				CommunityAccess.deleteConditionWithDialog(url.replace("deleteobject://", ""), activity);
			}
			// ==================================================
			// addcondition://
			// ==================================================
			else if (url.startsWith("addcondition://")) {
				intent = new Intent(activity, ConditionActivity.class);
				// The remainder after the prefix is passed as the related object id, and the
				// result comes back under NEW_CONDITION_REQUEST.
				intent.putExtra("RELATED_OBJECT", url.replace("addcondition://", ""));
				activity.startActivityForResult(intent, AppProperties.NEW_CONDITION_REQUEST);
			}
			// ==================================================
			// sendfeedback://
			// ==================================================
			else if (url.startsWith("sendfeedback://")) {
				// Opens the shortcomings screen with its title from AppProperties as the header,
				// without waiting for a result.
				intent = new Intent(activity, ShortcomingsDetectiveActivity.class);
				intent.putExtra("headerText", AppProperties.getShortcomingsDetectiveTitle());
				activity.startActivity(intent);
			}
			// ==================================================
			// showobject://
			// ==================================================
			else if (url.startsWith("showobject://")) {
				String extras = url.replace("showobject://", "");
				String objectType = extras.substring(0, extras.indexOf("/"));
				// These two steps drop the type and then the slash that follows it, so extras
				// starts at the id.
				extras = extras.substring(objectType.length());
				extras = extras.substring(1);
				String objectId;
				int objIdEndIndex = extras.indexOf("/");
				if (objIdEndIndex > -1) {
					objectId = extras.substring(0, objIdEndIndex);
				} else {
					objectId = extras;
				}
				// The title stays null when there is no third segment; putTitle then passes null
				// to decrypt.
				String title = null;
				if (objIdEndIndex > -1) {
					title = extras.substring(objectId.length());
					title = title.substring(1);
				}
				// Regions open their own screen without a result. Every other type goes to the
				// detail tabs with SHOW_DETAILS_REQUEST and carries the type.
				if (objectType != null && objectType.equals("region")) {
					intent = new Intent(activity, RegionDetailsActivity.class);
					putTitle(intent, title);
					intent.putExtra("objectId", objectId);
					activity.startActivity(intent);
				} else {
					intent = new Intent(activity, DetailsTabActivity.class);
					putTitle(intent, title);
					intent.putExtra("objectId", objectId);
					intent.putExtra("objectType", objectType);
					activity.startActivityForResult(intent, AppProperties.SHOW_DETAILS_REQUEST);
				}
			}
			// ==================================================
			// weather://fullscreen/
			// ==================================================
			else if (url.startsWith("weather://fullscreen")) {
				String objectId = url.replace("weather://fullscreen/", "");

				intent = new Intent(activity, WeatherDetailsActivity.class);
				intent.putExtra("OBJECT_ID", objectId);

				activity.startActivity(intent);
			}
			// ==================================================
			// openbookingurl://
			// ==================================================
			else if (url.startsWith("openbookingurl://")) {
				// The booking page opens only after the user confirms. setCancelable(false) means
				// the dialog can be left only through one of its two buttons.
				final String bookingUrl = url.replace("openbookingurl://", "");

				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setCancelable(false).setMessage(R.string.Direkt_beim_Anbieter_buchen).setNegativeButton(R.string.Abbrechen, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// The confirmed booking url opens inside WebViewActivity rather than
						// through an external viewer.
						Intent intent = new Intent(activity, WebViewActivity.class);
						intent.putExtra("url", bookingUrl);
						activity.startActivity(intent);
					}
				});

				AlertDialog alert = builder.create();
				alert.show();
			} else {
				// ==================================================
				// commentgallery://
				// ==================================================
				if (url.startsWith("commentgallery://")) {
					String extras = url.replace("commentgallery://", "");
					String dataModelPosition = extras.substring(0, extras.indexOf("/"));
					String adapterPosition = extras.substring(extras.indexOf("/") + 1, extras.length());
					IImageHolder imageHolder = (IImageHolder) activity;
					intent = ImageIntentFactory.createGalleryIntent(activity, imageHolder, Integer.parseInt(dataModelPosition), Integer.parseInt(adapterPosition));
					// When the factory returns null, execution falls through to the checks below
					// and normally reaches the generic ACTION_VIEW branch.
					if (intent != null) {
						activity.startActivity(intent);
						return;
					}
				}
				// This suffix test runs before the scheme tests, so any url ending in ".pdf" is
				// treated as a bundled asset whatever its scheme.
				if (url.endsWith(".pdf")) {
					intent = new Intent(Intent.ACTION_VIEW);
					String path = handlePdfAsset(activity, url);

					// A null path means storage was not mounted or the copy failed. The method
					// then returns quietly, without the toast.
					if (path == null) {
						return;
					}

					intent.setDataAndType(Uri.parse("file://" + path), "application/pdf");
				} else if (url.startsWith("fullscreen://")) {
					intent = new Intent(activity, WebViewActivity.class);
					String imageUrl = url.replace("fullscreen://", "");
					String title = null;

					// The url is split at the first slash: the part before it is the image url and
					// the part after it is the encrypted title.
					int imageUrlEndIndex = imageUrl.indexOf("/");
					if (imageUrlEndIndex > -1) {
						title = imageUrl;
						imageUrl = imageUrl.substring(0, imageUrlEndIndex);
						title = title.substring(imageUrl.length());
						title = title.substring(1);
					}

					// For image urls starting with "{", no loading happens and no extras are
					// added, but the WebViewActivity intent is still started at the end.
					if (!imageUrl.startsWith("{")) {
						ImageLoaderManager.ImageToLoad imageToLoad = new ImageLoaderManager.ImageToLoad(imageUrl, 1024, 0, false);
						ImageLoaderManager.getImageLoaderInstance(activity).loadImage(imageToLoad.getUrl(), null);

						File cachedImage = new File(ImageLoaderManager.getImageLoaderCacheDir(activity), imageToLoad.getFilename());
						intent.putExtra("url", String.format("webimage://%s", cachedImage.getPath()));
						intent.putExtra("landscape", true);
						intent.putExtra("fullscreen", true);
						putTitle(intent, title);
					}
				} else if (url.startsWith("market://")) {
					intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(url));

					try {
						activity.startActivity(intent);
						return;
					} catch (ActivityNotFoundException anfe) {
						intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(url.replace("market://", "http://play.google.com/store/apps/")));
					}
				} else {
					intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(url));
					// Urls starting with the API key, which UriParser also treats as a scheme, are
					// flagged with KEY_MIRORIX_INTENT_FILTER.
					String base = AppProperties.getApiSettings().getApiKey();
					if (url.startsWith(base)) {
						intent.putExtra(KEY_MIRORIX_INTENT_FILTER, true);
					}
				}
				// Every branch of this tail that did not return meets here. An
				// ActivityNotFoundException from this call lands in the catch below.
				activity.startActivity(intent);
			}
		} catch (final Exception e) {
			// The same "no suitable app" toast is shown for every failure, including parse errors
			// and class cast errors.
			Toast.makeText(activity, R.string.Auf_Ihrem_Geraet_ist_leider_keine_geeignete_Anwendung_zum_Oeffnen_der_Datei_installiert_, Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}
	}

	/**
	 * headerText is set only for a non-blank decrypted title. Because decrypt returns "" when it
	 * throws, a title that fails to decrypt leaves the header unset.
	 */
	private static void putTitle(Intent intent, String title) {
		String decryptedTitle = decrypt(title);
		if (decryptedTitle != null && !decryptedTitle.trim().equals("")) {
			intent.putExtra("headerText", decryptedTitle);
		}
	}

	/**
	 * On any exception this returns "", so the link is still built, with an empty last segment.
	 */
	private static String encrypt(String title) {
		String encryptedTitle = "";
		try {
			CryptoUtils cryptoUtils = CryptoUtils.getInstance();
			encryptedTitle = cryptoUtils.encryptString(title);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return encryptedTitle;
	}

	private static String decrypt(String title) {
		String decryptedTitle = "";
		try {
			CryptoUtils cryptoUtils = CryptoUtils.getInstance();
			decryptedTitle = cryptoUtils.decryptString(title);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return decryptedTitle;
	}

	private static String handlePdfAsset(Activity activity, String url) {
		String outputFilePath = null;
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			try {
				final File outputDir = new File(Environment.getExternalStorageDirectory(), "AlpRegio");
				if (!outputDir.exists()) {
					outputDir.mkdir();
				}
				final File outputFile = new File(outputDir, "tmp.pdf");
				// The old copy is deleted and a new empty file is created, so each pdf opened
				// overwrites the single shared temp file.
				if (outputFile.exists()) {
					outputFile.delete();
				}
				outputFile.createNewFile();
				final AssetManager assetManager = activity.getAssets();
				final String assetPath = url.replace("file://", "").replace("/android_asset/", "");
				final InputStream inputStream = assetManager.open(assetPath);
				final FileOutputStream outputStream = new FileOutputStream(outputFile);
				copyStream(inputStream, outputStream);
				outputStream.flush();
				outputStream.close();
				inputStream.close();
				outputFilePath = outputFile.getAbsolutePath();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return outputFilePath;
	}

	/**
	 * Copies in 1024-byte chunks until read returns -1 and flushes, but leaves both streams open
	 * for the caller to close.
	 */
	private static void copyStream(InputStream inputStream, OutputStream outputStream) throws IOException {
		byte[] buffer = new byte[1024];
		int length;
		while ((length = inputStream.read(buffer)) != -1) {
			outputStream.write(buffer, 0, length);
		}
		outputStream.flush();
	}
}
