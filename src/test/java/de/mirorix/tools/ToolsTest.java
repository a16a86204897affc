/*
 * Checks the tool screens opened from menu uris: compass, altimeter, slope angle, emergency call,
 * shortcomings report and altitude collector. Each test feeds Robolectric sensor events and GPS
 * fixes, then reads the texts the screens show or the intents they start. Before each test, the
 * device gets an accelerometer, a magnetometer and a pressure sensor, Gps.none() is called, and a
 * bare activity is built. open() resolves each uri from that activity.
 */
package de.mirorix.tools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.SystemClock;
import android.widget.TextView;

import de.mirorix.activities.AltitudeCollectorActivity;
import de.mirorix.activities.EmergencyCallActivity;
import de.mirorix.alpregio.LauschtourBayerischSchwaben.R;
import de.mirorix.navigation.NavigationItemsHelper;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import static de.mirorix.Gps.fix;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ToolsTest {

	/**
	 * This plain activity is the context for getIntentFromUri.
	 */
	private Activity mMenu;

	@Before
	public void deviceWithSensors() throws Exception {
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		// Registering these three types lets getDefaultSensor find them; without this, sense()
		// would get no sensor for the type.
		for (int type : new int[] { Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_PRESSURE }) {
			shadowOf(sensors).addSensor(ShadowSensor.newInstance(type));
		}
		de.mirorix.Gps.none();
		mMenu = Robolectric.buildActivity(Activity.class).setup().get();
	}

	/**
	 * The helper resolves the uri, checks that it targets the expected activity, then builds and
	 * sets up that activity from the intent.
	 */
	private <T extends Activity> T open(Class<T> type, String uri, String title) {
		Intent intent = NavigationItemsHelper.getIntentFromUri(mMenu, uri, title);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	private static void sense(int type, float... values) {
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		Sensor sensor = sensors.getDefaultSensor(type);
		// The event goes to the listeners registered for this sensor, timestamped with the
		// elapsed-realtime clock.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, values).setTimestamp(SystemClock.elapsedRealtimeNanos()).build(), sensor);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void compassAltimeterAndSlopeAngleShowTheirSensorReadings() {
		CompassActivity compass = open(CompassActivity.class, "menu://compass", "Kompass");
		String before = text(compass, R.id.tool_value);
		sense(Sensor.TYPE_ACCELEROMETER, 0f, 0f, 9.81f);
		// no heading until both gravity and the magnetic field are known
		assertEquals(before, text(compass, R.id.tool_value));
		sense(Sensor.TYPE_MAGNETIC_FIELD, 0f, 20f, -40f);
		// With gravity along z and the field along +y, north lies along the device's y axis,
		// giving 0°. Moving the field to +x turns north a quarter turn, so y points west: 270° W.
		assertEquals("0° N", text(compass, R.id.tool_value));
		// due west comes out a hair under 270°: rounded, not cut off
		sense(Sensor.TYPE_MAGNETIC_FIELD, 20f, 0f, -40f);
		assertEquals("270° W", text(compass, R.id.tool_value));

		AltimeterActivity altimeter = open(AltimeterActivity.class, "menu://altimeter", "Höhenmesser");
		sense(Sensor.TYPE_PRESSURE, 950f);
		assertTrue(text(altimeter, R.id.tool_detail), text(altimeter, R.id.tool_detail).contains("950"));
		fix(48.37, 10.89, 512.4);
		// The detail line shows the 950 hPa reading, while the value shows the fix's altitude:
		// 512.4 displays as 512 m.
		assertEquals("512 m", text(altimeter, R.id.tool_value));

		SlopeAngleActivity slope = open(SlopeAngleActivity.class, "menu://slopeAngle", "Hangneigung");
		sense(Sensor.TYPE_ACCELEROMETER, 0f, 5f, 8f);
		// Gravity of 5 along y and 8 along z gives atan(5/8) ≈ 32.0°, so the device is tilted 32°
		// from flat.
		assertEquals("32°", text(slope, R.id.tool_value));
	}

	@Test
	public void emergencyCallShowsThePositionAndCallsANumber() {
		EmergencyCallActivity emergency = open(EmergencyCallActivity.class, "menu://emergencyCall", "Notruf");
		fix(48.37, 10.89, 500);
		// The fix's 500 m altitude appears in the position text.
		assertTrue(text(emergency, R.id.emergency_position), text(emergency, R.id.emergency_position).contains("500 m"));
		((android.view.ViewGroup) emergency.findViewById(R.id.emergency_numbers)).getChildAt(0).performClick();
		Intent call = shadowOf(emergency).getNextStartedActivity();
		// Tapping the first number starts a direct ACTION_CALL with a tel: uri.
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel", call.getData().getScheme());
	}

	@Test
	public void shortcomingsReportNeedsADescriptionAndMailsItWithPositionAndPhoto() throws Exception {
		ShortcomingsDetectiveActivity report = open(ShortcomingsDetectiveActivity.class, "menu://signErrorReport", "Mängelmelder");
		// Sending with an empty description shows a toast and starts nothing.
		report.findViewById(R.id.shortcomings_send).performClick();
		assertEquals("Bitte beschreiben Sie den Mangel.", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(report).getNextStartedActivity());

		fix(48.37, 10.89, 500);
		report.findViewById(R.id.shortcomings_photo).performClick();
		Intent camera = shadowOf(report).getNextStartedActivity();
		assertEquals(CameraActivity.class.getName(), camera.getComponent().getClassName());
		// The camera screen receives a storage directory. The test creates an empty mangel.png
		// there and returns its path as the camera's result.
		File photo = new File(camera.getStringExtra(CameraActivity.EXTRA_STORAGE_PATH), "mangel.png");
		photo.getParentFile().mkdirs();
		photo.createNewFile();
		shadowOf(report).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra(CameraActivity.EXTRA_URI, photo.getAbsolutePath()));
		((TextView) report.findViewById(R.id.shortcomings_description)).setText("Schild umgefallen");
		report.findViewById(R.id.shortcomings_send).performClick();
		// The mail is carried in the EXTRA_INTENT of the intent that was started.
		Intent mail = shadowOf(report).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("Mängelmelder", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		// The position is formatted with six decimals, so 48.37 becomes 48.370000.
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("48.370000, 10.890000"));
		// The photo is attached as a file uri of the returned path.
		assertEquals(Uri.fromFile(photo), mail.getParcelableExtra(Intent.EXTRA_STREAM));

		Intent collector = NavigationItemsHelper.getIntentFromUri(mMenu, "menu://collector", "Inhalte einsenden");
		assertEquals(Intent.ACTION_SEND, collector.getAction());
		// The collector menu entry mails to exactly one address.
		assertEquals(1, collector.getStringArrayExtra(Intent.EXTRA_EMAIL).length);
	}

	@Test
	public void altitudeCollectorStartsAfterTheIntroCollectsAscentsAndOpensTheRaffleMail() {
		AltitudeCollectorActivity collector = open(AltitudeCollectorActivity.class, "menu://altitudeCollector/1000", "Höhenmeter sammeln");
		ShadowActivity shadow = shadowOf(collector);
		ShadowActivity.IntentForResult intro = shadow.getNextStartedActivityForResult();
		// On start, the collector opens its intro page as a web page started for a result.
		assertTrue(intro.intent.getStringExtra("url").endsWith("altitude_collector_intro.html"));
		// nothing is collected before the intro is confirmed
		fix(48.37, 10.89, 500);
		fix(48.37, 10.89, 900);
		// Before the intro is confirmed, the climb from 500 to 900 m counts for nothing. A fresh
		// AltitudeCollector still reports 0, so the total is kept outside any single instance.
		assertEquals(0, new AltitudeCollector(collector, null).getOverallCollectedAltitude());

		shadow.receiveResult(intro.intent, Activity.RESULT_OK, new Intent());
		fix(48.37, 10.89, 500);
		fix(48.37, 10.89, 450);
		fix(48.37, 10.89, 1050);
		// Only ascents count: 500→450 is a descent and adds 0, while 450→1050 adds 600, for a
		// total of 600.
		assertEquals(600, new AltitudeCollector(collector, null).getOverallCollectedAltitude());
		// At 600 of the 1000 m goal no form opens yet.
		assertNull(shadow.getNextStartedActivityForResult());
		fix(48.37, 10.89, 1500);
		// The climb 1050→1500 adds 450, reaching 1050 and passing 1000, which opens the mail form
		// page.
		ShadowActivity.IntentForResult form = shadow.getNextStartedActivityForResult();
		assertTrue(form.intent.getStringExtra("url").endsWith("altitude_collector_sendmail.html"));

		// The form's result carries the name under KEY_NAME. The mail text then holds that name
		// and the 1050 m total.
		shadow.receiveResult(form.intent, Activity.RESULT_OK, new Intent().putExtra(CollectorEmailCreator.KEY_NAME, "Anna Berg"));
		Intent mail = shadow.getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("1050 m"));
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Anna Berg"));
		// Starting the mail does not finish the collector.
		assertFalse(collector.isFinishing());
	}
}
