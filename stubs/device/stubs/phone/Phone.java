/*
 * Stand-in for the device: the start. Boots the app in Robolectric, starts the stand-in API server
 * (stubs.server.ApiServer on 127.0.0.1:8765, the host of the app's config://TestingServer entry),
 * launches the manifest's launcher activity and then plays the phone. Its camera app saves a small
 * solid-colour photo where it is asked to; its gallery holds one picture, which it hands to whoever asks for one;
 * its geocoder knows the sample region's named places; its web view runs a page's javascript: loads (Mozilla
 * Rhino) over the page's form fields; another app that opens a mail or a text prints it. Downloads take their
 * time (the server is paced) and run on while the phone takes the next command. It reads one command a line
 * from standard input, typed or piped, and prints the screen after each:
 *
 *   screen                  print the screen again
 *   tap <text|@id>          tap the view with that text (or resource id), in the dialog if one shows,
 *                           a link of a web page (by text, else address), a gallery thumbnail (#n),
 *                           an entry of a drop-down list or a map marker
 *   tap <lat>,<lon>         tap the map at that place
 *   type <@id> <text>       put text into a text field (without @id: the first one shown, such as a
 *                           dialog's input); on a rating bar, its number of stars; else a web page's field
 *   menu <text|@id|home>    choose an options-menu entry, also of a submenu (home: the action bar's up button)
 *   tab <text>              select an action-bar tab
 *   search <text>           submit a search to the current screen
 *   notification <text>     tap the notification with that title or text
 *   back                    the back key
 *   scroll [up]             scroll the web page on the screen a screenful of text down (up)
 *   gps <lat> <lon> [alt]   a GPS fix, stamped with the phone's clock (gps off: switch GPS off)
 *   server <off|on>         the API server goes away (no connection) or comes back with its data afresh
 *   sensor <name> <values>  a sensor event: accelerometer, magnetic, pressure or orientation
 *   open <file>             open a file from another app (a file manager's "open with")
 *   scan <text>             hold the camera to a QR code of the text (its preview frames show it)
 *   touch <x> <y>           touch the screen at that point (down, then up), as a shot shows it
 *   wait <ms>               let the time pass (a download that runs goes on meanwhile)
 *   shot <file.png>         save a screenshot
 *   quit
 *
 * Started with: java -Drobolectric.usePreinstrumentedJars=false --add-opens java.base/java.io=ALL-UNNAMED -cp target/test-classes:target/classes:<test
 * classpath> stubs.phone.Phone (see stubs/start.sh), from the project folder.
 */
package stubs.phone;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.service.notification.StatusBarNotification;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

import stubs.server.ApiServer;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "de-rDE-w360dp-h640dp-port-mdpi", shadows = { Phone.DeferredBinding.class, Phone.Geocoding.class, Phone.Lens.class, Phone.Pending.class, Phone.Scripting.class })
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Phone
{
	private static final int WIDTH = 360;
	private static final int HEIGHT = 640;
	private static final long SETTLE_QUIET_MS = 200;
	private static final long SETTLE_MAX_MS = 20000;
	private static final long BOOT_MAX_MS = 10000;
	/** The characters of a web page's text shown at once; scroll moves by as many. */
	private static final int WEB_TEXT = 300;
	private static final Map<WebView, Integer> WEB_SCROLL = new WeakHashMap<WebView, Integer>();
	/** What was typed into a web page's fields, by id. */
	private static final Map<WebView, Map<String, String>> WEB_FIELDS = new WeakHashMap<WebView, Map<String, String>>();
	/** The one picture of the gallery, as its media store names it. */
	private static final Uri GALLERY_PICTURE = Uri.parse("content://media/external/images/media/1");

	private static ApiServer sServer;
	/** The phone's wall clock less its time since boot: the phone's clock runs on from the real one at its start. */
	private static long sBootTime;

	public static void main(String[] args) throws Exception
	{
		ApiServer.sPaced = true;
		try
		{
			sServer = ApiServer.start(new File("stubs/server-data"), ApiServer.DEFAULT_PORT);
		}
		catch (java.net.BindException e)
		{
			System.err.println("Port " + ApiServer.DEFAULT_PORT + " is in use (another start or a test is running).");
			System.exit(2);
			return;
		}
		Result result = new JUnitCore().run(Phone.class);
		if (sServer != null)
		{
			sServer.stop();
		}
		for (Failure failure : result.getFailures())
		{
			System.err.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/** Stops the API server (no connection) or starts it again, its data afresh. */
	public static synchronized void server(boolean on) throws java.io.IOException
	{
		if (!on && sServer != null)
		{
			sServer.stop();
			sServer = null;
		}
		else if (on && sServer == null)
		{
			sServer = ApiServer.start(new File("stubs/server-data"), ApiServer.DEFAULT_PORT);
		}
	}

	/** The media scanner, as far as a camera's picture needs it: a scanned file keeps its file address. */
	public static class MediaScanner extends ContentProvider
	{
		@Override
		public Bundle call(String method, String arg, Bundle extras)
		{
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		public boolean onCreate()
		{
			return true;
		}

		/** The gallery's picture: a small solid one. */
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order)
		{
			if (!GALLERY_PICTURE.equals(uri))
			{
				return null;
			}
			File picture = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "gallery.png");
			try
			{
				picture.getParentFile().mkdirs();
				OutputStream out = new FileOutputStream(picture);
				Bitmap bitmap = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
				bitmap.eraseColor(Color.rgb(230, 140, 30));
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				out.close();
			}
			catch (java.io.IOException e)
			{
				return null;
			}
			android.database.MatrixCursor cursor = new android.database.MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			cursor.addRow(new Object[] { picture.getPath() });
			return cursor;
		}

		public String getType(Uri uri)
		{
			return null;
		}

		public Uri insert(Uri uri, ContentValues values)
		{
			return null;
		}

		public int delete(Uri uri, String selection, String[] args)
		{
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args)
		{
			return 0;
		}
	}

	/** An activity on the back stack, with the request code it was started for (-1: none). */
	private static class Screen
	{
		final ActivityController<? extends Activity> controller;
		final int requestCode;
		boolean stopped;

		Screen(ActivityController<? extends Activity> controller, int requestCode)
		{
			this.controller = controller;
			this.requestCode = requestCode;
		}

		Activity activity()
		{
			return controller.get();
		}
	}

	private final List<Screen> mStack = new ArrayList<Screen>();
	private Activity mLast;
	private final Map<String, ServiceController<? extends Service>> mServices = new HashMap<String, ServiceController<? extends Service>>();
	private int mStartId;
	private final Map<View, String> mPageLoads = new WeakHashMap<View, String>();
	private static final Map<View, String> sLoadedPages = new WeakHashMap<View, String>();
	private final List<String> mNotes = new ArrayList<String>();
	private int mToastCount;
	private final java.util.Set<Long> mDownloads = new java.util.HashSet<Long>();

	@Test
	public void play() throws Exception
	{
		sBootTime = System.currentTimeMillis() - SystemClock.elapsedRealtime();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
		for (int type : SENSOR_TYPES)
		{
			shadowOf(sensors()).addSensor(ShadowSensor.newInstance(type));
		}
		Application app = RuntimeEnvironment.getApplication();
		// the storage has 1 GB free
		for (File storage : new File[] { Environment.getExternalStorageDirectory(), app.getExternalFilesDir(null), app.getFilesDir() })
		{
			ShadowStatFs.registerStats(storage, 524288, 262144, 262144);
		}
		// as on the device, unbinding tells the connection nothing (only a service that dies does)
		shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
		// the phone is on Wi-Fi
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launcher, 0);
		if (found.isEmpty())
		{
			throw new IllegalStateException("the manifest names no launcher activity");
		}
		ActivityInfo info = found.get(0).activityInfo;
		// the device plays the audio files it holds (MPEG audio at 128 kbit/s: 16 bytes a millisecond)
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider()
		{
			@Override
			public ShadowMediaPlayer.MediaInfo get(DataSource source)
			{
				String name;
				try
				{
					java.lang.reflect.Field field = DataSource.class.getDeclaredField("dataSource");
					field.setAccessible(true);
					name = (String) field.get(source);
				}
				catch (ReflectiveOperationException e)
				{
					return null;
				}
				for (String path : new String[] { Uri.parse(name).getPath(), name })
				{
					if (path != null && new File(path).isFile())
					{
						return new ShadowMediaPlayer.MediaInfo((int) (new File(path).length() / 16), 0);
					}
				}
				return null;
			}
		});
		createServices(app);
		ProviderInfo media = new ProviderInfo();
		media.authority = MediaStore.AUTHORITY;
		Robolectric.buildContentProvider(MediaScanner.class).create(media);
		launch(launcher.setComponent(new ComponentName(info.packageName, info.name)), -1);
		settle();
		print();
		// like a user at the start screen, let the time run until the launcher hands over
		Activity first = top();
		for (int waited = 0; waited < BOOT_MAX_MS && top() == first; waited += 100)
		{
			ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(100));
			transitions();
		}
		if (top() != first)
		{
			settle();
			print();
		}

		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
		String line;
		while ((line = in.readLine()) != null)
		{
			line = line.trim();
			if (line.length() == 0 || line.startsWith("#"))
			{
				continue;
			}
			System.out.println("> " + line);
			if (line.equals("quit"))
			{
				break;
			}
			try
			{
				run(line);
			}
			catch (Exception e)
			{
				mNotes.add("error: " + e);
				e.printStackTrace();
			}
			settle();
			print();
		}
		while (!mStack.isEmpty())
		{
			Screen top = mStack.remove(mStack.size() - 1);
			top.controller.pause().stop().destroy();
		}
	}

	private void run(String line) throws Exception
	{
		String[] words = line.split("\\s+", 2);
		String command = words[0];
		String argument = words.length > 1 ? words[1] : "";
		if (command.equals("screen"))
		{
			return;
		}
		if (command.equals("scroll"))
		{
			List<View> views = new ArrayList<View>();
			collect(root(), views);
			for (View view : views)
			{
				if (view instanceof WebView)
				{
					Integer from = WEB_SCROLL.get(view);
					String html = html((WebView) view);
					int last = html == null ? 0 : plain(html).length() - WEB_TEXT;
					WEB_SCROLL.put((WebView) view, Math.max(0, Math.min(last, (from == null ? 0 : from) + (argument.equals("up") ? -WEB_TEXT : WEB_TEXT))));
				}
			}
			return;
		}
		if (command.equals("wait"))
		{
			pass(Long.parseLong(argument));
			return;
		}
		if (command.equals("server"))
		{
			// main holds the server, outside Robolectric's class loader
			ClassLoader.getSystemClassLoader().loadClass(Phone.class.getName()).getMethod("server", boolean.class).invoke(null, argument.equals("on"));
			return;
		}
		if (command.equals("gps"))
		{
			gps(argument.split("\\s+"));
			return;
		}
		if (command.equals("notification"))
		{
			openNotification(argument);
			return;
		}
		if (command.equals("sensor"))
		{
			sensor(argument.split("\\s+"));
			return;
		}
		if (command.equals("open"))
		{
			Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(android.net.Uri.fromFile(new File(argument).getAbsoluteFile()), "application/octet-stream");
			launch(view, -1);
			return;
		}
		Activity activity = top();
		if (activity == null)
		{
			mNotes.add("the app is closed");
			return;
		}
		if (command.equals("tap"))
		{
			// a map marker with just that title (or the map at a place) before a view that holds the text
			if (tapMarker(root(), argument))
			{
				return;
			}
			View view = find(root(), argument);
			if (view != null)
			{
				tap(view);
			}
			else if (!tapLink(root(), argument) && !choose(root(), argument))
			{
				mNotes.add("nothing to tap: " + argument);
			}
		}
		else if (command.equals("type"))
		{
			String[] parts = argument.split("\\s+", 2);
			boolean byId = parts[0].startsWith("@");
			View view = byId ? find(root(), parts[0]) : firstTextField(root());
			if (view instanceof EditText)
			{
				((EditText) view).setText(byId ? (parts.length > 1 ? parts[1] : "") : argument);
			}
			else if (view instanceof RatingBar && parts.length > 1)
			{
				((RatingBar) view).setRating(Float.parseFloat(parts[1]));
			}
			else if (!byId || !typeInPage(root(), parts[0].substring(1), parts.length > 1 ? parts[1] : ""))
			{
				mNotes.add("no text field " + parts[0]);
			}
		}
		else if (command.equals("menu"))
		{
			chooseMenu(activity, argument);
		}
		else if (command.equals("tab"))
		{
			selectTab(activity, argument);
		}
		else if (command.equals("search"))
		{
			Intent search = new Intent(Intent.ACTION_SEARCH).setClass(activity, activity.getClass());
			search.putExtra(SearchManager.QUERY, argument);
			topScreen().controller.newIntent(search);
		}
		else if (command.equals("back"))
		{
			Dialog dialog = dialog();
			if (dialog != null)
			{
				if (shadowOf(dialog).isCancelable())
				{
					dialog.cancel();
				}
				else
				{
					mNotes.add("the dialog cannot be cancelled");
				}
			}
			else
			{
				activity.onBackPressed();
			}
		}
		else if (command.equals("touch"))
		{
			// the screen is drawn (views place what they show as they draw), then touched where it shows
			String[] point = argument.split("\\s+");
			draw();
			View root = root();
			float x = Float.parseFloat(point[0]) - (dialog() == null ? 0 : (WIDTH - root.getWidth()) / 2f);
			touch(root, x, Float.parseFloat(point[1]) - (dialog() == null ? 0 : (HEIGHT - root.getHeight()) / 2f));
		}
		else if (command.equals("scan"))
		{
			scan(argument);
		}
		else if (command.equals("shot"))
		{
			shot(new File(argument));
		}
		else
		{
			mNotes.add("unknown command; commands: screen, tap, type, menu, tab, search, notification, back, scroll, gps, sensor, open, scan, touch, wait, shot, quit");
		}
	}

	// ---- the activities ----

	private Activity top()
	{
		return mStack.isEmpty() ? null : mStack.get(mStack.size() - 1).activity();
	}

	private Screen topScreen()
	{
		return mStack.get(mStack.size() - 1);
	}

	private void launch(Intent intent, int requestCode) throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		ComponentName component = intent.getComponent();
		if (component == null)
		{
			ResolveInfo resolved = app.getPackageManager().resolveActivity(intent, 0);
			if (resolved != null && resolved.activityInfo.packageName.equals(app.getPackageName()))
			{
				component = new ComponentName(resolved.activityInfo.packageName, resolved.activityInfo.name);
			}
		}
		if (MediaStore.ACTION_IMAGE_CAPTURE.equals(intent.getAction()) && requestCode >= 0 && !mStack.isEmpty())
		{
			mNotes.add("camera: " + describe(intent));
			android.net.Uri output = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
			OutputStream out = new FileOutputStream(output.getPath());
			Bitmap photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
			photo.eraseColor(Color.rgb(70, 130, 180));
			photo.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			shadowOf(top()).callOnActivityResult(requestCode, Activity.RESULT_OK, null);
			return;
		}
		Intent pick = Intent.ACTION_CHOOSER.equals(intent.getAction()) ? (Intent) intent.getParcelableExtra(Intent.EXTRA_INTENT) : intent;
		if (pick != null && Intent.ACTION_GET_CONTENT.equals(pick.getAction()) && pick.getType() != null && pick.getType().startsWith("image/")
				&& requestCode >= 0 && !mStack.isEmpty())
		{
			mNotes.add("gallery: " + describe(pick));
			shadowOf(top()).callOnActivityResult(requestCode, Activity.RESULT_OK, new Intent().setData(GALLERY_PICTURE));
			return;
		}
		if (component == null || !component.getPackageName().equals(app.getPackageName()))
		{
			mNotes.add("opened outside the app: " + describe(intent));
			if (pick != null && pick.hasExtra(Intent.EXTRA_TEXT))
			{
				// a mail's or a shared text, line by line
				mNotes.add("its text:\n      " + pick.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().trim().replace("\n", "\n      "));
			}
			if (requestCode >= 0 && !mStack.isEmpty())
			{
				shadowOf(top()).callOnActivityResult(requestCode, Activity.RESULT_CANCELED, null);
			}
			return;
		}
		@SuppressWarnings("unchecked")
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(component.getClassName());
		if (!mStack.isEmpty() && top().getClass() == type && isSingleTop(component, intent))
		{
			// as on the device, the activity is paused for its new intent and resumed after it
			topScreen().controller.pause().newIntent(intent).resume();
			return;
		}
		if (!mStack.isEmpty())
		{
			Screen below = topScreen();
			below.controller.pause();
		}
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
		if (requestCode >= 0 && !mStack.isEmpty())
		{
			shadowOf(controller.get()).setCallingActivity(top().getComponentName());
		}
		mStack.add(new Screen(controller, requestCode));
		controller.setup();
		controller.windowFocusChanged(true);
		if (mStack.size() > 1)
		{
			Screen below = mStack.get(mStack.size() - 2);
			if (!below.activity().isFinishing())
			{
				below.controller.windowFocusChanged(false).saveInstanceState(new android.os.Bundle());
			}
			below.controller.stop();
			below.stopped = true;
		}
	}

	private boolean isSingleTop(ComponentName component, Intent intent)
	{
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0)
		{
			return true;
		}
		try
		{
			return RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(component, 0).launchMode == ActivityInfo.LAUNCH_SINGLE_TOP;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			return false;
		}
	}

	/**
	 * Like the device, binds after the start commands that came before them: bindService is noted
	 * here and connected by the phone once it has handed on the started services.
	 */
	@org.robolectric.annotation.Implements(className = org.robolectric.shadows.ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
	public static class DeferredBinding extends org.robolectric.shadows.ShadowContextImpl
	{
		static final List<Object[]> BINDS = new ArrayList<Object[]>();

		@Override
		@org.robolectric.annotation.Implementation
		protected boolean bindService(Intent intent, android.content.ServiceConnection connection, int flags)
		{
			BINDS.add(new Object[] { intent, connection });
			return true;
		}
	}

	/**
	 * The device's geocoder: knows the named places of the sample region (the nodes of
	 * stubs/server-data/routing.json), found by a part of their name or, nearest first, by position.
	 */
	@org.robolectric.annotation.Implements(android.location.Geocoder.class)
	public static class Geocoding
	{
		@org.robolectric.annotation.Implementation
		protected static boolean isPresent()
		{
			return true;
		}

		@org.robolectric.annotation.Implementation
		protected List<android.location.Address> getFromLocationName(String name, int maxResults, double south, double west, double north, double east) throws Exception
		{
			List<android.location.Address> found = new ArrayList<android.location.Address>();
			for (android.location.Address place : places())
			{
				if (found.size() < maxResults && place.getFeatureName().toLowerCase().contains(name.trim().toLowerCase()))
				{
					found.add(place);
				}
			}
			return found;
		}

		@org.robolectric.annotation.Implementation
		protected List<android.location.Address> getFromLocation(final double latitude, final double longitude, int maxResults) throws Exception
		{
			List<android.location.Address> places = places();
			java.util.Collections.sort(places, new java.util.Comparator<android.location.Address>()
			{
				@Override
				public int compare(android.location.Address a, android.location.Address b)
				{
					return Double.compare(Math.hypot(a.getLatitude() - latitude, a.getLongitude() - longitude), Math.hypot(b.getLatitude() - latitude, b.getLongitude() - longitude));
				}
			});
			return places.subList(0, Math.min(maxResults, places.size()));
		}

		private static List<android.location.Address> places() throws Exception
		{
			org.json.JSONObject nodes = new org.json.JSONObject(new String(Files.readAllBytes(new File("stubs/server-data/routing.json").toPath()), "UTF-8")).getJSONObject("nodes");
			List<android.location.Address> places = new ArrayList<android.location.Address>();
			for (java.util.Iterator<String> keys = nodes.keys(); keys.hasNext();)
			{
				org.json.JSONArray node = nodes.getJSONArray(keys.next());
				android.location.Address place = new android.location.Address(java.util.Locale.GERMANY);
				place.setFeatureName(node.getString(3));
				place.setAddressLine(0, node.getString(3));
				place.setLongitude(node.getDouble(0));
				place.setLatitude(node.getDouble(1));
				places.add(place);
			}
			return places;
		}
	}

	/** As on the device, a pending intent made again with FLAG_UPDATE_CURRENT takes the new intent's extras in place of its own. */
	@org.robolectric.annotation.Implements(PendingIntent.class)
	public static class Pending extends org.robolectric.shadows.ShadowPendingIntent
	{
		@org.robolectric.annotation.Implementation
		protected static PendingIntent getActivity(android.content.Context context, int requestCode, Intent intent, int flags)
		{
			PendingIntent pending = org.robolectric.shadows.ShadowPendingIntent.getActivity(context, requestCode, intent, flags);
			if ((flags & PendingIntent.FLAG_UPDATE_CURRENT) != 0)
			{
				shadowOf(pending).getSavedIntent().replaceExtras(intent);
			}
			return pending;
		}
	}

	/** The camera: keeps the one opened last, whose preview a scan feeds. */
	@org.robolectric.annotation.Implements(android.hardware.Camera.class)
	public static class Lens extends org.robolectric.shadows.ShadowCamera
	{
		static android.hardware.Camera sOpened;

		@org.robolectric.annotation.Implementation
		protected static android.hardware.Camera open()
		{
			return open(0);
		}

		@org.robolectric.annotation.Implementation
		protected static android.hardware.Camera open(int id)
		{
			return sOpened = org.robolectric.shadows.ShadowCamera.open(id);
		}
	}

	/**
	 * Holds the camera to a QR code of the text: the screen's camera surfaces are created (the app opens
	 * the camera then) and its preview hands on a frame (NV21: luminance, then neutral colour) that shows the code.
	 */
	private void scan(String text) throws Exception
	{
		List<View> views = new ArrayList<View>();
		collect(root(), views);
		for (View view : views)
		{
			if (view instanceof android.view.SurfaceView && (Lens.sOpened == null || shadowOf(Lens.sOpened).isReleased()))
			{
				org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((android.view.SurfaceView) view).getFakeSurfaceHolder();
				for (android.view.SurfaceHolder.Callback callback : new ArrayList<android.view.SurfaceHolder.Callback>(holder.getCallbacks()))
				{
					callback.surfaceCreated(holder);
				}
			}
		}
		if (Lens.sOpened == null || shadowOf(Lens.sOpened).isReleased() || !shadowOf(Lens.sOpened).isPreviewing())
		{
			mNotes.add("no camera preview on the screen");
			return;
		}
		android.hardware.Camera.Size size = Lens.sOpened.getParameters().getPreviewSize();
		com.google.zxing.common.BitMatrix code = new com.google.zxing.qrcode.QRCodeWriter().encode(text, com.google.zxing.BarcodeFormat.QR_CODE, size.width, size.height);
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		java.util.Arrays.fill(frame, (byte) 128);
		for (int y = 0; y < size.height; y++)
		{
			for (int x = 0; x < size.width; x++)
			{
				frame[y * size.width + x] = (byte) (code.get(x, y) ? 0 : 255);
			}
		}
		shadowOf(Lens.sOpened).invokePreviewCallback(frame);
	}

	/**
	 * The app's services are created when it starts and stay while it runs; one that stopped
	 * itself is created anew when it is started or bound again.
	 */
	private void createServices(Application app) throws Exception
	{
		PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES);
		for (ServiceInfo service : info.services == null ? new ServiceInfo[0] : info.services)
		{
			mServices.put(service.name, null);
			service(service.name);
		}
	}

	/** The download manager: loads each file the app hands it and announces it as complete. */
	@SuppressWarnings("unchecked")
	private void downloads()
	{
		Map<Long, DownloadManager.Request> all;
		try
		{
			Field requests = ShadowDownloadManager.class.getDeclaredField("requestMap");
			requests.setAccessible(true);
			all = new java.util.TreeMap<Long, DownloadManager.Request>((Map<Long, DownloadManager.Request>) requests.get(null));
		} catch (ReflectiveOperationException e)
		{
			throw new IllegalStateException(e);
		}
		for (Map.Entry<Long, DownloadManager.Request> download : all.entrySet())
		{
			if (!mDownloads.add(download.getKey()))
			{
				continue;
			}
			String url = shadowOf(download.getValue()).getUri().toString();
			try
			{
				File target = new File(shadowOf(download.getValue()).getDestination().getPath());
				target.getParentFile().mkdirs();
				InputStream in = new URL(url).openStream();
				Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
				in.close();
				mNotes.add("downloaded " + url + " to " + target);
				RuntimeEnvironment.getApplication().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, (long) download.getKey()));
			} catch (Exception e)
			{
				mNotes.add("download failed: " + url + " (" + e + ")");
			}
		}
	}

	@SuppressWarnings("unchecked")
	private ServiceController<? extends Service> service(String name) throws Exception
	{
		ServiceController<? extends Service> controller = mServices.get(name);
		if (controller != null && shadowOf(controller.get()).isStoppedBySelf())
		{
			controller.destroy();
			controller = null;
		}
		if (controller == null && mServices.containsKey(name))
		{
			controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), new Intent()).create();
			mServices.put(name, controller);
		}
		return controller;
	}

	/** Starts what the app started and closes what it finished; true if anything changed. */
	private boolean transitions() throws Exception
	{
		boolean changed = false;
		Intent service;
		while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
		{
			ServiceController<? extends Service> controller = service.getComponent() == null ? null : service(service.getComponent().getClassName());
			if (controller == null)
			{
				mNotes.add("service outside the app: " + describe(service));
			}
			else
			{
				controller.withIntent(service).startCommand(0, ++mStartId);
			}
			changed = true;
		}
		downloads();
		while (!DeferredBinding.BINDS.isEmpty())
		{
			Object[] bind = DeferredBinding.BINDS.remove(0);
			Intent intent = (Intent) bind[0];
			ServiceController<? extends Service> controller = intent.getComponent() == null ? null : service(intent.getComponent().getClassName());
			if (controller == null)
			{
				mNotes.add("service outside the app: " + describe(intent));
			}
			else
			{
				((android.content.ServiceConnection) bind[1]).onServiceConnected(intent.getComponent(), controller.get().onBind(intent));
			}
			changed = true;
		}
		if (!mStack.isEmpty())
		{
			mLast = top();
		}
		if (mLast != null)
		{
			// the started activities are kept for all, even once the app is closed
			ShadowActivity.IntentForResult started;
			while ((started = shadowOf(mLast).getNextStartedActivityForResult()) != null)
			{
				launch(started.intent, started.requestCode);
				mLast = top();
				changed = true;
			}
		}
		for (int i = mStack.size() - 1; i >= 0; i--)
		{
			Screen screen = mStack.get(i);
			if (!screen.activity().isFinishing())
			{
				continue;
			}
			boolean wasTop = i == mStack.size() - 1;
			mStack.remove(i);
			ShadowActivity shadow = shadowOf(screen.activity());
			if (i > 0 && screen.requestCode >= 0)
			{
				shadowOf(mStack.get(i - 1).activity()).callOnActivityResult(screen.requestCode, shadow.getResultCode(), shadow.getResultIntent());
			}
			if (screen.stopped)
			{
				screen.controller.destroy();
			}
			else
			{
				screen.controller.pause().stop().destroy();
			}
			if (wasTop && !mStack.isEmpty())
			{
				Screen now = mStack.get(mStack.size() - 1);
				if (now.stopped)
				{
					now.controller.restart();
					now.stopped = false;
				}
				now.controller.resume().windowFocusChanged(true);
			}
			changed = true;
		}
		return changed;
	}

	/**
	 * Runs the app until it rests: nothing due on the main thread and no background task running.
	 * Meanwhile the phone's clock runs with the real one, so frames are drawn and timers fire.
	 */
	private void settle() throws Exception
	{
		long start = System.currentTimeMillis();
		long quietSince = start;
		while (System.currentTimeMillis() - start < SETTLE_MAX_MS)
		{
			ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(20));
			boolean busy = transitions();
			if (top() != null)
			{
				finishPageLoads(top().getWindow().getDecorView());
			}
			// a download that the server sends runs on while the user watches its progress
			busy |= !downloading() && (background() || !ShadowLooper.shadowMainLooper().isIdle());
			long now = System.currentTimeMillis();
			if (busy)
			{
				quietSince = now;
			}
			else if (now - quietSince >= SETTLE_QUIET_MS)
			{
				break;
			}
			Thread.sleep(20);
		}
		View root = root();
		if (root != null)
		{
			layout(root, dialog() != null);
		}
	}

	private static boolean background()
	{
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		return pool.getActiveCount() > 0 || !pool.getQueue().isEmpty();
	}

	/** Whether the API server (main's, outside Robolectric's class loader) sent a part of a download just now. */
	private static boolean downloading() throws ReflectiveOperationException
	{
		Class<?> server = ClassLoader.getSystemClassLoader().loadClass(ApiServer.class.getName());
		return System.currentTimeMillis() - server.getField("sLastPart").getLong(null) < 500;
	}

	/** The phone's clock moves on by ms; background work that runs (a download) has that much real time meanwhile. */
	private void pass(long ms) throws Exception
	{
		long start = System.currentTimeMillis();
		long passed = 0;
		while (passed < ms && background())
		{
			Thread.sleep(Math.min(20, ms - passed));
			long now = Math.min(ms, System.currentTimeMillis() - start);
			ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(now - passed));
			passed = now;
			transitions();
		}
		ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(ms - passed));
	}

	// ---- views ----

	private Dialog dialog()
	{
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		for (int i = dialogs.size() - 1; i >= 0; i--)
		{
			// as on the device, a dialog of an activity below the top one is hidden behind it
			android.content.Context owner = dialogs.get(i).getContext();
			while (owner instanceof android.content.ContextWrapper && !(owner instanceof Activity))
			{
				owner = ((android.content.ContextWrapper) owner).getBaseContext();
			}
			if (dialogs.get(i).isShowing() && owner == top())
			{
				return dialogs.get(i);
			}
		}
		return null;
	}

	/** The views the user sees: the dialog if one shows, else the top activity. */
	private View root()
	{
		Dialog dialog = dialog();
		if (dialog != null)
		{
			return dialog.getWindow().getDecorView();
		}
		Activity activity = top();
		return activity == null ? null : activity.getWindow().getDecorView();
	}

	/** Views that their screen removed with an animation are gone, as on the device once it has played. */
	private static void clearDisappearing(View view)
	{
		if (view instanceof ViewGroup)
		{
			((ViewGroup) view).clearDisappearingChildren();
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				clearDisappearing(((ViewGroup) view).getChildAt(i));
			}
		}
	}

	private static void layout(View root, boolean wrap)
	{
		int width = wrap ? View.MeasureSpec.makeMeasureSpec(WIDTH - 40, View.MeasureSpec.AT_MOST) : View.MeasureSpec.makeMeasureSpec(WIDTH, View.MeasureSpec.EXACTLY);
		int height = wrap ? View.MeasureSpec.makeMeasureSpec(HEIGHT - 40, View.MeasureSpec.AT_MOST) : View.MeasureSpec.makeMeasureSpec(HEIGHT, View.MeasureSpec.EXACTLY);
		root.measure(width, height);
		root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
	}

	private static String idName(View view)
	{
		if (view.getId() == View.NO_ID || view.getId() >>> 24 != 0x7f)
		{
			return null;
		}
		try
		{
			return view.getResources().getResourceEntryName(view.getId());
		}
		catch (RuntimeException e)
		{
			return null;
		}
	}

	private static boolean visible(View view)
	{
		// the stand-in web view has no size of its own
		return view.isShown() && (view instanceof WebView || (view.getWidth() > 0 || view.getHeight() > 0) && view.getGlobalVisibleRect(new Rect()));
	}

	/**
	 * The first visible view with that id (@name) or text (a clickable one first): exact, then ignoring case, then
	 * contained. Like a user scrolling, a list or grid row with that text is brought into view.
	 */
	private View find(View root, String target)
	{
		View found = findVisible(root, target);
		if (found != null || root == null || target.startsWith("@"))
		{
			return found;
		}
		List<View> views = new ArrayList<View>();
		collect(root, views);
		for (View view : views)
		{
			if (!(view instanceof AbsListView) || ((AbsListView) view).getAdapter() == null)
			{
				continue;
			}
			AbsListView list = (AbsListView) view;
			for (int position = 0; position < list.getAdapter().getCount(); position++)
			{
				List<View> row = new ArrayList<View>();
				collectAll(list.getAdapter().getView(position, null, list), row);
				for (View part : row)
				{
					String text = text(part);
					if (text != null && text.toLowerCase().contains(target.toLowerCase()))
					{
						list.setSelection(position);
						layout(root, dialog() != null);
						return findVisible(root, target);
					}
				}
			}
		}
		return null;
	}

	private static void collectAll(View view, List<View> views)
	{
		views.add(view);
		if (view instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				collectAll(((ViewGroup) view).getChildAt(i), views);
			}
		}
	}

	private static View findVisible(View root, String target)
	{
		if (root == null)
		{
			return null;
		}
		List<View> views = new ArrayList<View>();
		collect(root, views);
		if (target.startsWith("@"))
		{
			String name = target.substring(1);
			for (View view : views)
			{
				if (name.equals(idName(view)))
				{
					return view;
				}
			}
			return null;
		}
		for (int pass = 0; pass < 3; pass++)
		{
			View first = null;
			for (View view : views)
			{
				String text = text(view);
				if (text != null && (pass == 0 ? text.equals(target) : pass == 1 ? text.equalsIgnoreCase(target) : text.toLowerCase().contains(target.toLowerCase())))
				{
					if (view.isClickable())
					{
						return view; // a button before a title with the same text
					}
					first = first == null ? view : first;
				}
			}
			if (first != null)
			{
				return first;
			}
		}
		return null;
	}

	private static void collect(View view, List<View> views)
	{
		if (!visible(view))
		{
			return;
		}
		views.add(view);
		if (view instanceof ViewGroup)
		{
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
			{
				collect(group.getChildAt(i), views);
			}
		}
	}

	private static String text(View view)
	{
		if (view instanceof TextView)
		{
			CharSequence text = ((TextView) view).getText();
			return text == null ? null : text.toString().trim();
		}
		CharSequence description = view.getContentDescription();
		if (description == null && view instanceof ImageView && view.getParent() instanceof AdapterView)
		{
			return "#" + (((AdapterView<?>) view.getParent()).getPositionForView(view) + 1); // a thumbnail: its place in the grid
		}
		return description == null ? null : description.toString().trim();
	}

	/** A tap reaches the nearest view that listens for clicks, or the row of a list or grid. */
	private static void tap(View target)
	{
		View view = target;
		while (view != null)
		{
			if (view.hasOnClickListeners() || view instanceof CompoundButton)
			{
				view.performClick();
				return;
			}
			if (view.getParent() instanceof AdapterView)
			{
				AdapterView<?> list = (AdapterView<?>) view.getParent();
				int position = list.getPositionForView(view);
				list.performItemClick(view, position, list.getItemIdAtPosition(position));
				return;
			}
			view = view.getParent() instanceof View ? (View) view.getParent() : null;
		}
		target.performClick();
	}

	// ---- menu, tabs, location, screenshot ----

	private Menu optionsMenu(Activity activity)
	{
		Menu menu = new MenuBuilder(activity);
		if (activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu))
		{
			activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		}
		return menu;
	}

	/** The visible entry with that title or id, also in a submenu (as its entry opens it). */
	private static MenuItem find(Activity activity, Menu menu, String target)
	{
		for (int i = 0; i < menu.size(); i++)
		{
			MenuItem item = menu.getItem(i);
			String id = item.getItemId() >>> 24 == 0x7f ? "@" + activity.getResources().getResourceEntryName(item.getItemId()) : null;
			if (item.isVisible() && (target.equals(id) || (item.getTitle() != null && item.getTitle().toString().equalsIgnoreCase(target))))
			{
				return item;
			}
			MenuItem inner = item.isVisible() && item.hasSubMenu() ? find(activity, item.getSubMenu(), target) : null;
			if (inner != null)
			{
				return inner;
			}
		}
		return null;
	}

	private void chooseMenu(Activity activity, String target)
	{
		MenuItem chosen = null;
		if (target.equals("home"))
		{
			chosen = new RoboMenuItem(android.R.id.home);
		}
		else
		{
			chosen = find(activity, optionsMenu(activity), target);
		}
		com.actionbarsherlock.view.ActionMode mode = actionMode(activity);
		if (mode != null)
		{
			// an entry of the open action mode's bar, which covers the action bar as on the device
			for (int i = 0; i < mode.getMenu().size(); i++)
			{
				com.actionbarsherlock.view.MenuItem item = mode.getMenu().getItem(i);
				if (item.isVisible() && item.getTitle() != null && item.getTitle().toString().equalsIgnoreCase(target))
				{
					mode.getMenu().performIdentifierAction(item.getItemId(), 0);
					return;
				}
			}
		}
		if (chosen == null)
		{
			mNotes.add("no menu entry " + target);
		}
		else
		{
			activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, chosen);
		}
	}

	/** The open action mode (ActionBarSherlock's), or null. */
	private static com.actionbarsherlock.view.ActionMode actionMode(Activity activity)
	{
		if (!(activity instanceof SherlockFragmentActivity))
		{
			return null;
		}
		try
		{
			java.lang.reflect.Method sherlock = SherlockFragmentActivity.class.getDeclaredMethod("getSherlock");
			sherlock.setAccessible(true);
			Object delegate = sherlock.invoke(activity);
			Field field = delegate.getClass().getDeclaredField("mActionMode");
			field.setAccessible(true);
			// the native bar keeps its last mode after finishing it; the window knows whether it is open
			Field open = activity.getWindow().getDecorView().getClass().getDeclaredField("mPrimaryActionMode");
			open.setAccessible(true);
			return open.get(activity.getWindow().getDecorView()) == null ? null : (com.actionbarsherlock.view.ActionMode) field.get(delegate);
		}
		catch (ReflectiveOperationException e)
		{
			return null;
		}
	}

	private static ActionBar actionBar(Activity activity)
	{
		return activity instanceof SherlockFragmentActivity ? ((SherlockFragmentActivity) activity).getSupportActionBar() : null;
	}

	private void selectTab(Activity activity, String text)
	{
		ActionBar bar = actionBar(activity);
		for (int i = 0; bar != null && i < bar.getTabCount(); i++)
		{
			CharSequence title = bar.getTabAt(i).getText();
			if (title != null && title.toString().equalsIgnoreCase(text))
			{
				bar.getTabAt(i).select();
				return;
			}
		}
		mNotes.add("no tab " + text);
	}

	private static void gps(String[] values)
	{
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE);
		if (values[0].equals("off"))
		{
			shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
			return;
		}
		// a fix comes a second after the one before
		ShadowLooper.shadowMainLooper().idleFor(Duration.ofSeconds(1));
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER })
		{
			Location location = new Location(provider);
			location.setLatitude(Double.parseDouble(values[0]));
			location.setLongitude(Double.parseDouble(values[1]));
			if (values.length > 2)
			{
				location.setAltitude(Double.parseDouble(values[2]));
			}
			location.setAccuracy(5);
			location.setTime(sBootTime + SystemClock.elapsedRealtime()); // the phone's clock, which wait moves on
			location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
			shadowOf(manager).setProviderEnabled(provider, true);
			shadowOf(manager).simulateLocation(location);
		}
	}

	private static final String[] SENSOR_NAMES = { "accelerometer", "magnetic", "pressure", "orientation" };
	@SuppressWarnings("deprecation")
	private static final int[] SENSOR_TYPES = { Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_PRESSURE, Sensor.TYPE_ORIENTATION };

	private static SensorManager sensors()
	{
		return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.SENSOR_SERVICE);
	}

	private void sensor(String[] values)
	{
		int index = java.util.Arrays.asList(SENSOR_NAMES).indexOf(values[0]);
		if (index < 0 || values.length < 2)
		{
			mNotes.add("sensor <" + String.join("|", SENSOR_NAMES) + "> <values>");
			return;
		}
		float[] numbers = new float[3];
		for (int i = 1; i < values.length && i <= 3; i++)
		{
			numbers[i - 1] = Float.parseFloat(values[i]);
		}
		Sensor sensor = sensors().getDefaultSensor(SENSOR_TYPES[index]);
		shadowOf(sensors()).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, numbers).setTimestamp(SystemClock.elapsedRealtimeNanos()).build(), sensor);
	}

	/** The first text field shown. */
	private static View firstTextField(View root)
	{
		List<View> views = new ArrayList<View>();
		collect(root, views);
		for (View view : views)
		{
			if (view instanceof EditText)
			{
				return view;
			}
		}
		return null;
	}

	private static NotificationManager notifications()
	{
		return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.NOTIFICATION_SERVICE);
	}

	private static String describe(Notification notification)
	{
		return notification.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + notification.extras.getCharSequence(Notification.EXTRA_TEXT);
	}

	/** Taps the notification whose title or text holds the text. */
	private void openNotification(String text) throws PendingIntent.CanceledException
	{
		for (StatusBarNotification posted : notifications().getActiveNotifications())
		{
			Notification notification = posted.getNotification();
			if (describe(notification).toLowerCase().contains(text.toLowerCase()))
			{
				if ((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0)
				{
					notifications().cancel(posted.getTag(), posted.getId());
				}
				if (notification.contentIntent != null)
				{
					notification.contentIntent.send();
				}
				return;
			}
		}
		mNotes.add("no notification " + text);
	}

	private void shot(File file) throws Exception
	{
		Bitmap bitmap = draw();
		OutputStream out = new FileOutputStream(file);
		try
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		finally
		{
			out.close();
		}
		mNotes.add("saved " + file.getAbsolutePath());
	}

	/** The screen as it shows now: the top activity and, over it, its dialog. */
	private Bitmap draw()
	{
		Activity activity = top();
		Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
		if (activity != null)
		{
			View decor = activity.getWindow().getDecorView();
			clearDisappearing(decor);
			layout(decor, false);
			decor.draw(canvas);
		}
		Dialog dialog = dialog();
		if (dialog != null)
		{
			canvas.drawColor(0x99000000);
			View decor = dialog.getWindow().getDecorView();
			layout(decor, true);
			canvas.translate((WIDTH - decor.getWidth()) / 2f, (HEIGHT - decor.getHeight()) / 2f);
			decor.draw(canvas);
		}
		return bitmap;
	}

	// ---- printing ----

	private void print()
	{
		StringBuilder out = new StringBuilder();
		Activity activity = top();
		if (activity == null)
		{
			out.append("== the app is closed\n");
		}
		else
		{
			out.append("== ").append(activity.getClass().getSimpleName());
			ActionBar bar = actionBar(activity);
			if (bar != null && bar.isShowing())
			{
				out.append("  title: \"").append(bar.getTitle() == null ? "" : bar.getTitle()).append('"');
				StringBuilder tabs = new StringBuilder();
				for (int i = 0; i < bar.getTabCount(); i++)
				{
					boolean selected = bar.getSelectedTab() == bar.getTabAt(i);
					tabs.append(selected ? " [" : " ").append(bar.getTabAt(i).getText()).append(selected ? "]" : "");
				}
				if (tabs.length() > 0)
				{
					out.append("\n  tabs:").append(tabs);
				}
			}
			out.append('\n');
			layout(activity.getWindow().getDecorView(), false);
			printViews(activity.getWindow().getDecorView(), out);
			StringBuilder entries = new StringBuilder();
			try
			{
				Menu menu = optionsMenu(activity);
				for (int i = 0; i < menu.size(); i++)
				{
					MenuItem item = menu.getItem(i);
					if (item.isVisible())
					{
						entries.append(entries.length() > 0 ? ", " : "").append(item.getTitle());
						StringBuilder sub = new StringBuilder();
						for (int j = 0; item.hasSubMenu() && j < item.getSubMenu().size(); j++)
						{
							if (item.getSubMenu().getItem(j).isVisible())
							{
								sub.append(sub.length() > 0 ? ", " : "").append(item.getSubMenu().getItem(j).getTitle());
							}
						}
						entries.append(sub.length() > 0 ? " (" + sub + ")" : "");
					}
				}
			}
			catch (RuntimeException e)
			{
				entries.append("(").append(e).append(")");
			}
			if (entries.length() > 0)
			{
				out.append("  menu: ").append(entries).append('\n');
			}
			com.actionbarsherlock.view.ActionMode mode = actionMode(activity);
			if (mode != null)
			{
				StringBuilder modeEntries = new StringBuilder();
				for (int i = 0; i < mode.getMenu().size(); i++)
				{
					if (mode.getMenu().getItem(i).isVisible())
					{
						modeEntries.append(modeEntries.length() > 0 ? ", " : "").append(mode.getMenu().getItem(i).getTitle());
					}
				}
				out.append("  action mode: ").append(modeEntries).append('\n');
			}
			Dialog dialog = dialog();
			if (dialog != null)
			{
				out.append("  dialog").append(dialog instanceof AlertDialog ? "" : " " + dialog.getClass().getSimpleName()).append(":\n");
				layout(dialog.getWindow().getDecorView(), true);
				printViews(dialog.getWindow().getDecorView(), out);
			}
		}
		for (StatusBarNotification posted : notifications().getActiveNotifications())
		{
			out.append("  notification: \"").append(describe(posted.getNotification())).append("\"\n");
		}
		List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
		if (toasts.size() > mToastCount)
		{
			out.append("  toast: \"").append(ShadowToast.getTextOfLatestToast()).append("\"\n");
			mToastCount = toasts.size();
		}
		for (String note : mNotes)
		{
			out.append("  (").append(note).append(")\n");
		}
		mNotes.clear();
		System.out.print(out);
		System.out.flush();
	}

	private static void printViews(View root, StringBuilder out)
	{
		List<View> views = new ArrayList<View>();
		collect(root, views);
		for (View view : views)
		{
			if (inActionBar(view))
			{
				continue;
			}
			String id = idName(view);
			String text = view instanceof TextView ? text(view) : null;
			boolean shown = id != null || (text != null && text.length() > 0) || view instanceof WebView || map(view) != null
					|| view instanceof ImageView && view.getParent() instanceof AdapterView;
			if (!shown)
			{
				continue;
			}
			out.append("    ").append(view.getClass().getSimpleName());
			if (id != null)
			{
				out.append(" @").append(id);
			}
			if (view instanceof CompoundButton || view instanceof android.widget.Checkable && view.getParent() instanceof AbsListView
					&& ((AbsListView) view.getParent()).getChoiceMode() != AbsListView.CHOICE_MODE_NONE)
			{
				out.append(((android.widget.Checkable) view).isChecked() ? " [x]" : " [ ]");
			}
			if (view instanceof RatingBar)
			{
				out.append(" [").append(Math.round(((RatingBar) view).getRating())).append('/').append(((RatingBar) view).getNumStars()).append(']');
			}
			if (text != null && text.length() > 0)
			{
				out.append(" \"").append(text.replace('\n', ' ')).append('"');
			}
			else if (view instanceof ImageView && text(view) != null)
			{
				out.append(" (").append(text(view)).append(')');
			}
			if (view instanceof WebView)
			{
				out.append(' ').append(webContent((WebView) view));
			}
			Object map = map(view);
			if (map != null)
			{
				try
				{
					for (Object[] marker : markers(map))
					{
						out.append("\n      marker \"").append(marker[0]).append('"');
					}
				}
				catch (Exception e)
				{
					out.append(" (").append(e).append(')');
				}
			}
			out.append('\n');
		}
	}

	/** The action bar's title and tabs are printed in the header line. */
	private static boolean inActionBar(View view)
	{
		int container = android.content.res.Resources.getSystem().getIdentifier("action_bar_container", "id", "android");
		for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null)
		{
			if (v.getId() == android.R.id.content)
			{
				return false;
			}
			if (container != 0 && v.getId() == container)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * The web engine: a page that a web view loads by its address (the last load) comes from the
	 * local server; pages of other hosts are not fetched (null).
	 */
	private static String fetch(String url)
	{
		try
		{
			URL address = new URL(url);
			if (!address.getHost().equals("127.0.0.1"))
			{
				return null;
			}
			java.net.URLConnection connection = address.openConnection();
			if (String.valueOf(connection.getContentType()).startsWith("image/"))
			{
				return imagePage(url);
			}
			InputStream in = connection.getInputStream();
			String html = new String(in.readAllBytes(), "UTF-8");
			in.close();
			return html;
		} catch (Exception e)
		{
			return null;
		}
	}

	/** An image alone: the web view shows it in a page of its own, as a browser does. */
	private static String imagePage(String url)
	{
		return "<html><body><img src=\"" + url + "\"></body></html>";
	}

	private static String html(WebView view)
	{
		if (sLoadedPages.containsKey(view))
		{
			return sLoadedPages.get(view);
		}
		ShadowWebView.LoadDataWithBaseURL data = shadowOf(view).getLastLoadDataWithBaseURL();
		return data != null ? data.data : shadowOf(view).getLastLoadData() != null ? shadowOf(view).getLastLoadData().data : null;
	}

	private static String plain(String html)
	{
		String text = html.replaceAll("(?s)<(script|style).*?</\\1>", " ").replaceAll("<[^>]*>", " ");
		return android.text.Html.fromHtml(text.replace("<", "&lt;")).toString().replaceAll("\\s+", " ").trim();
	}

	/** The links of the page: text, then address. */
	private static List<String[]> links(WebView view)
	{
		List<String[]> links = new ArrayList<String[]>();
		String html = html(view);
		Matcher matcher = Pattern.compile("(?is)<a\\s[^>]*href\\s*=\\s*[\"']([^\"']*)[\"'][^>]*>(.*?)</a>").matcher(html == null ? "" : html);
		while (matcher.find())
		{
			links.add(new String[] { plain(matcher.group(2)), matcher.group(1) });
		}
		return links;
	}

	private static String webContent(WebView view)
	{
		String html = html(view);
		String url = shadowOf(view).getLastLoadedUrl();
		if (html == null)
		{
			return "url: " + url;
		}
		if (html.equals(imagePage(url)))
		{
			return "image: " + url;
		}
		String text = plain(html);
		Integer scrolled = WEB_SCROLL.get(view);
		int from = Math.min(scrolled == null ? 0 : scrolled, Math.max(0, text.length() - WEB_TEXT));
		int to = Math.min(text.length(), from + WEB_TEXT);
		StringBuilder out = new StringBuilder("text: \"" + (from > 0 ? "…" : "") + text.substring(from, to) + (to < text.length() ? "…" : "") + "\"");
		for (Map.Entry<String, String> field : fields(view).entrySet())
		{
			out.append("\n      field @").append(field.getKey()).append(" \"").append(field.getValue()).append('"');
		}
		for (String[] link : links(view))
		{
			out.append("\n      link \"").append(link[0]).append("\" -> ").append(link[1]);
		}
		return out.toString();
	}

	/** The fields of a web page (input, textarea, select) by id, with what was typed into them. */
	private static Map<String, String> fields(WebView view)
	{
		Map<String, String> fields = new java.util.LinkedHashMap<String, String>();
		String html = html(view);
		Map<String, String> typed = WEB_FIELDS.get(view);
		Matcher field = Pattern.compile("(?i)<(?:input|textarea|select)\\b[^>]*\\bid\\s*=\\s*[\"']([^\"']*)[\"']").matcher(html == null ? "" : html);
		while (field.find())
		{
			String value = typed == null ? null : typed.get(field.group(1));
			fields.put(field.group(1), value == null ? "" : value);
		}
		return fields;
	}

	/** Types the text into the field with that id of a web page on the screen. */
	private static boolean typeInPage(View root, String id, String text)
	{
		List<View> views = new ArrayList<View>();
		collect(root, views);
		for (View view : views)
		{
			if (view instanceof WebView && fields((WebView) view).containsKey(id))
			{
				if (!WEB_FIELDS.containsKey(view))
				{
					WEB_FIELDS.put((WebView) view, new HashMap<String, String>());
				}
				WEB_FIELDS.get(view).put(id, text);
				return true;
			}
		}
		return false;
	}

	/**
	 * The web view's JavaScript: a javascript: load runs (Mozilla Rhino) over a document whose getElementById
	 * gives the page's fields, with what was typed as their value, and with the objects the app added to the view.
	 */
	@org.robolectric.annotation.Implements(WebView.class)
	public static class Scripting extends ShadowWebView
	{
		@org.robolectric.annotation.RealObject
		private WebView mReal;
		private final Map<String, Object> mInterfaces = new HashMap<String, Object>();

		@Override
		@org.robolectric.annotation.Implementation
		protected void addJavascriptInterface(Object object, String name)
		{
			super.addJavascriptInterface(object, name);
			mInterfaces.put(name, object);
		}

		@Override
		@org.robolectric.annotation.Implementation
		protected void loadUrl(String url)
		{
			if (!url.startsWith("javascript:"))
			{
				super.loadUrl(url);
				return;
			}
			if (!mReal.getSettings().getJavaScriptEnabled())
			{
				return;
			}
			org.mozilla.javascript.Context js = org.mozilla.javascript.Context.enter();
			try
			{
				js.setOptimizationLevel(-1);
				org.mozilla.javascript.Scriptable scope = js.initSafeStandardObjects();
				js.evaluateString(scope, "var document={fields:" + new org.json.JSONObject(fields(mReal))
						+ ",getElementById:function(id){return this.fields.hasOwnProperty(id)?{value:this.fields[id]}:null;}};", "document", 1, null);
				for (Map.Entry<String, Object> added : mInterfaces.entrySet())
				{
					org.mozilla.javascript.ScriptableObject.putProperty(scope, added.getKey(), org.mozilla.javascript.Context.javaToJS(added.getValue(), scope));
				}
				js.evaluateString(scope, url.substring("javascript:".length()), "javascript:", 1, null);
			}
			catch (org.mozilla.javascript.RhinoException e)
			{
				System.err.println("javascript: " + e.getMessage());
			}
			finally
			{
				org.mozilla.javascript.Context.exit();
			}
		}
	}

	/** Taps the link with that text (else address) in a web view on the screen, as the page's link would be followed. */
	private static boolean tapLink(View root, String target)
	{
		List<View> views = new ArrayList<View>();
		collect(root, views);
		for (int pass = 0; pass < 3; pass++)
		{
			for (View view : views)
			{
				if (!(view instanceof WebView))
				{
					continue;
				}
				for (String[] link : links((WebView) view))
				{
					if (pass == 0 ? link[0].equalsIgnoreCase(target) : link[pass - 1].toLowerCase().contains(target.toLowerCase())) // then by address
					{
						WebView web = (WebView) view;
						android.webkit.WebViewClient client = shadowOf(web).getWebViewClient();
						if (client == null || !client.shouldOverrideUrlLoading(web, link[1]))
						{
							web.loadUrl(link[1]);
						}
						return true;
					}
				}
			}
		}
		return false;
	}

	/** The map of the map stand-in's view, or null for any other view. */
	private static Object map(View view)
	{
		if (!view.getClass().getName().equals("com.google.android.gms.maps.MapView"))
		{
			return null;
		}
		try
		{
			java.lang.reflect.Method getMap = view.getClass().getDeclaredMethod("getMap");
			getMap.setAccessible(true);
			return getMap.invoke(view);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/** The titles of the markers on the map, and the markers themselves. */
	private static List<Object[]> markers(Object map) throws Exception
	{
		List<Object[]> markers = new ArrayList<Object[]>();
		for (Object marker : (List<?>) map.getClass().getMethod("getMarkers").invoke(map))
		{
			Object title = marker.getClass().getMethod("getTitle").invoke(marker);
			if (title != null)
			{
				markers.add(new Object[] { title.toString(), marker });
			}
		}
		return markers;
	}

	/** Taps the map marker with that title, or the map at "latitude,longitude", where the map shows it. */
	private static boolean tapMarker(View root, String target) throws Exception
	{
		List<View> views = new ArrayList<View>();
		collect(root, views);
		Matcher at = Pattern.compile("(-?[0-9.]+), *(-?[0-9.]+)").matcher(target);
		for (View view : views)
		{
			Object map = map(view);
			List<Object[]> targets = map == null ? new ArrayList<Object[]>() : markers(map);
			if (map != null && at.matches())
			{
				targets.add(new Object[] { target, new com.google.android.gms.maps.model.LatLng(Double.parseDouble(at.group(1)), Double.parseDouble(at.group(2))) });
			}
			for (Object[] marker : targets)
			{
				if (((String) marker[0]).equalsIgnoreCase(target))
				{
					Object projection = map.getClass().getMethod("getProjection").invoke(map);
					Object position = at.matches() ? marker[1] : marker[1].getClass().getMethod("getPosition").invoke(marker[1]);
					android.graphics.Point point = (android.graphics.Point) projection.getClass().getMethod("toScreenLocation", position.getClass()).invoke(projection, position);
					touch(view, point.x, point.y);
					return true;
				}
			}
		}
		return false;
	}

	/** A touch of the view at that point of it: down, then up. */
	private static void touch(View view, float x, float y)
	{
		long now = SystemClock.uptimeMillis();
		for (int action : new int[] { android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP })
		{
			android.view.MotionEvent event = android.view.MotionEvent.obtain(now, now, action, x, y, 0);
			view.dispatchTouchEvent(event);
			event.recycle();
		}
	}

	/** Chooses the entry with that text in a drop-down list (spinner) on the screen. */
	private static boolean choose(View root, String target)
	{
		List<View> views = new ArrayList<View>();
		collect(root, views);
		for (View view : views)
		{
			if (!(view instanceof Spinner) || ((Spinner) view).getAdapter() == null)
			{
				continue;
			}
			Spinner spinner = (Spinner) view;
			for (int position = 0; position < spinner.getAdapter().getCount(); position++)
			{
				List<View> entry = new ArrayList<View>();
				collectAll(spinner.getAdapter().getDropDownView(position, null, spinner), entry);
				for (View part : entry)
				{
					String text = text(part);
					if (text != null && text.equalsIgnoreCase(target))
					{
						spinner.setSelection(position);
						return true;
					}
				}
			}
		}
		return false;
	}

	/** Pages that were loaded since the last look finish loading, as the web view would report. */
	private void finishPageLoads(View root)
	{
		List<View> views = new ArrayList<View>();
		collect(root, views);
		for (View view : views)
		{
			if (view instanceof WebView)
			{
				ShadowWebView shadow = shadowOf((WebView) view);
				String load = shadow.getLastLoadedUrl() + "@" + System.identityHashCode(shadow.getLastLoadDataWithBaseURL()) + "@" + System.identityHashCode(shadow.getLastLoadData());
				String before = mPageLoads.get(view);
				if (!load.equals(before))
				{
					mPageLoads.put(view, load);
					WEB_FIELDS.remove(view);
					String url = shadow.getLastLoadedUrl();
					if (url != null && url.matches("https?://.*") && (before == null || !before.startsWith(url + "@")))
					{
						sLoadedPages.put(view, fetch(url));
					}
					else
					{
						sLoadedPages.remove(view);
					}
					shadow.performSuccessfulPageLoadClientCallbacks();
				}
			}
		}
	}

	private static String describe(Intent intent)
	{
		StringBuilder text = new StringBuilder(String.valueOf(intent.getAction()));
		if (intent.getData() != null)
		{
			text.append(' ').append(intent.getData());
		}
		if (intent.getType() != null)
		{
			text.append(" type=").append(intent.getType());
		}
		if (intent.getExtras() != null)
		{
			for (String key : intent.getExtras().keySet())
			{
				if (key.equals(Intent.EXTRA_TEXT))
				{
					continue; // printed line by line where another app opens it
				}
				Object value = intent.getExtras().get(key);
				text.append(' ').append(key).append('=').append(value instanceof String[] ? java.util.Arrays.toString((String[]) value) : value);
			}
		}
		return text.toString();
	}
}
