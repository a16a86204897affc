package de.mirorix.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.widget.SeekBar;
import android.widget.TextView;

import de.mirorix.alpregio.LauschtourBayerischSchwaben.R;
import de.mirorix.views.MediaPlayerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.concurrent.TimeUnit;

/**
 * The audio guide as the details screen drives it: the player service through its connection,
 * followed by the player view.
 */
@RunWith(RobolectricTestRunner.class)
// the app's own Application class joins the build later; the service needs none of it
@Config(application = android.app.Application.class)
public class MediaPlayerServiceTest {

	@Test
	public void audioGuidePlaysSeeksTicksAndIsControlledFromTheNotification() throws Exception {
		Uri file = Uri.fromFile(new File(RuntimeEnvironment.getApplication().getCacheDir(), "Tour%201.mp3"));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), file),
				new ShadowMediaPlayer.MediaInfo(120000, 0));
		MediaPlayerService service = Robolectric.buildService(MediaPlayerService.class).create().get();
		MediaPlayerView view = new MediaPlayerView(RuntimeEnvironment.getApplication());
		SeekBar seekBar = (SeekBar) view.findViewById(R.id.audioPlayerSeekBar);
		TextView total = (TextView) view.findViewById(R.id.audioPlayerTotalTextView);
		MediaPlayerServiceConnection connection = new MediaPlayerServiceConnection(view);

		// the screen hands over the file right after binding, before the service is connected
		connection.setFileUri(file);
		assertFalse(connection.isPlayerInitialized());
		connection.onServiceConnected(null, service.onBind(new Intent()));
		assertTrue(connection.isPlayerInitialized());
		assertEquals(120000, seekBar.getMax());
		assertEquals("02:00", total.getText().toString());

		connection.play();
		assertTrue(connection.isPlaying());
		connection.seek(15000);
		assertEquals(15000, seekBar.getProgress());
		connection.seek(-60000);
		assertEquals(0, seekBar.getProgress());

		// the ticker reports the position on the main thread while playing
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		int ticked = seekBar.getProgress();
		assertTrue(ticked > 0);

		// leaving the screen: a notification with pause and stop takes over, the view no longer follows
		Intent details = new Intent("details");
		connection.startForegroundIfPlaying("Lauschtour", details);
		Notification notification = shadowOf(service).getLastForegroundNotification();
		assertNotNull(notification);
		assertEquals("Pause", notification.actions[0].title.toString());
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		assertEquals(ticked, seekBar.getProgress());

		service.onStartCommand(shadowOf(notification.actions[0].actionIntent).getSavedIntent(), 0, 1);
		assertFalse(service.isPlaying());
		assertEquals("Abspielen", shadowOf(service).getLastForegroundNotification().actions[0].title.toString());

		service.onStartCommand(shadowOf(notification.actions[1].actionIntent).getSavedIntent(), 0, 2);
		assertFalse(service.isMediaPlayerInitialized());
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void focusLossPausesOrReleasesAndTheEndRewinds() throws Exception {
		Uri file = Uri.fromFile(new File(RuntimeEnvironment.getApplication().getCacheDir(), "Tour%202.mp3"));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), file),
				new ShadowMediaPlayer.MediaInfo(30000, 0));
		MediaPlayerService service = Robolectric.buildService(MediaPlayerService.class).create().get();
		MediaPlayerView view = new MediaPlayerView(RuntimeEnvironment.getApplication());
		SeekBar seekBar = (SeekBar) view.findViewById(R.id.audioPlayerSeekBar);
		MediaPlayerServiceConnection connection = new MediaPlayerServiceConnection(view);
		connection.onServiceConnected(null, service.onBind(new Intent()));
		connection.setFileUri(file);
		connection.play();

		// a call: the guide pauses and goes on afterwards; a navigation voice only lowers it
		service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		assertFalse(service.isPlaying());
		service.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertTrue(service.isPlaying());
		service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
		assertTrue(service.isPlaying());

		// the end rewinds to the start
		connection.seekTo(29000);
		assertEquals(29000, seekBar.getProgress());
		shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
		assertFalse(service.isPlaying());
		assertEquals(0, seekBar.getProgress());

		// another app takes the sound for good: the player is released
		connection.play();
		service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		assertFalse(service.isMediaPlayerInitialized());
	}
}
