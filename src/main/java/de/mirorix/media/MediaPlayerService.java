/*
 * Plays one audio Uri at a time through a single MediaPlayer and reports every state change to
 * registered MediaPlayerListener objects. Bound clients reach it through ServiceBinder and must
 * call initializeMediaPlayer before play, seek or pause have any effect. Audio focus is requested
 * before playback and given up on stop, and focus changes pause, stop, duck or resume the player.
 * While audio plays, startForeground(String, Intent) can post a notification whose play/pause and
 * stop buttons send start commands back to this service, handled in onStartCommand.
 */
package de.mirorix.media;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;

import de.mirorix.alpregio.LauschtourBayerischSchwaben.R;

import java.util.Vector;

public class MediaPlayerService extends Service implements MediaPlayer.OnCompletionListener,
        AudioManager.OnAudioFocusChangeListener {
    /**
     * Extra key that carries a NotificationAction. Only the notification buttons built in
     * getNotification set it.
     */
    public static final String INTENT_EXTRA_NOTIFICATION_ACTION = "intent_extra_notification_action";
    /**
     * A fixed id, so each startForeground call replaces the one notification instead of adding
     * another.
     */
    private static final int FOREGROUND_ID = 16514;
    private final IBinder mBinder = new ServiceBinder();
    private AudioManager mAudioManager;
    private MediaPlayer mMediaPlayer = null;
    private Uri mUri;
    /**
     * Passed by reference to each ticker thread created in initializeMediaPlayer, so the service
     * and that thread share one list.
     */
    private Vector<MediaPlayerListener> mMediaPlayerListeners = new Vector<MediaPlayerListener>();
    /**
     * Set after a granted focus request and cleared only when abandoning focus succeeds, so play()
     * can skip asking again after a pause.
     */
    private boolean mHasFocus;
    private MediaPlayerTickerThread mMediaPlayerThread;
    /**
     * True between a successful startForeground(String, Intent) and stopForeground(). onCompletion
     * uses it to decide whether to refresh the notification.
     */
    private boolean mForeground;
    /**
     * The last title and content intent are kept so the notification can be rebuilt after PLAY,
     * PAUSE or completion.
     */
    private String mNotificationTitle;
    private Intent mNotificationContentIntent;

    @Override
    public void onCreate() {
        super.onCreate();
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        mHasFocus = false;
        mForeground = false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Start intents without this extra do nothing.
        if (intent.hasExtra(INTENT_EXTRA_NOTIFICATION_ACTION)) {
            NotificationAction action = (NotificationAction) intent
                    .getSerializableExtra(INTENT_EXTRA_NOTIFICATION_ACTION);

            switch (action) {
                case STOP:
                    stopForeground();
                    stop();
                    break;
                case PAUSE:
                    pause();
                    // Rebuilt after pausing, so the toggle button now shows play. The same id
                    // replaces the existing notification.
                    startForeground(FOREGROUND_ID, getNotification(mNotificationTitle, mNotificationContentIntent));
                    break;
                case PLAY:
                    play();
                    startForeground(FOREGROUND_ID, getNotification(mNotificationTitle, mNotificationContentIntent));
                    break;
                default:
                    break;
            }
        }

        // After the system kills the service, it is not recreated.
        return START_NOT_STICKY;
    }

    private Notification getNotification(String title, Intent intent) {
        // isPlaying() picks the toggle button: while playing it shows the pause icon and sends
        // PAUSE, otherwise play and PLAY. Request codes 0, 1 and 2 keep the three pending intents
        // apart. With FLAG_UPDATE_CURRENT, rebuilding replaces the extras of the existing pending
        // intent that has the same code.
        return new NotificationCompat.Builder(getApplicationContext())
                .setContentTitle(getResources().getString(R.string.app_name))
                .setContentText(title)
                .setSmallIcon(R.drawable.icon)
                .setContentIntent(
                        PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT))
                .addAction(
                        isPlaying() ? R.drawable.ic_action_pause_white : R.drawable.ic_action_play_white,
                        getString(isPlaying() ? R.string.Pause : R.string.Abspielen),
                        PendingIntent.getService(this, 1, new Intent(this, MediaPlayerService.class)
                                .putExtra(INTENT_EXTRA_NOTIFICATION_ACTION,
                                        isPlaying() ? NotificationAction.PAUSE : NotificationAction.PLAY),
                                PendingIntent.FLAG_UPDATE_CURRENT))
                .addAction(
                        R.drawable.ic_action_stop_white,
                        getString(R.string.Stopp),
                        PendingIntent.getService(this, 2, new Intent(this, MediaPlayerService.class)
                                .putExtra(INTENT_EXTRA_NOTIFICATION_ACTION,
                                        NotificationAction.STOP),
                                PendingIntent.FLAG_UPDATE_CURRENT)).build();
    }

    /**
     * Startet Notification mit Aktionen, sofern gerade abgespielt wird.
     *
     * @param title   der Media-Datei
     * @param content intent, welches nach klick auf Notification ausgefuehrt wird
     */
    protected boolean startForeground(String title, Intent content) {
        // When nothing is playing, this returns false and neither the title nor the intent is
        // stored.
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mNotificationTitle = title;
            mNotificationContentIntent = content;
            // This changes the caller's intent object itself. CLEAR_TOP with SINGLE_TOP reuses an
            // existing instance of the target activity instead of stacking a new one on top.
            mNotificationContentIntent
                    .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startForeground(FOREGROUND_ID, getNotification(mNotificationTitle, mNotificationContentIntent));
            mForeground = true;
            return true;
        }
        return false;
    }

    /**
     * Entfernt Notification aus Notification-Drawer und beendet ForegroundService.
     */
    protected void stopForeground() {
        // Passing true also removes the notification.
        stopForeground(true);
        mForeground = false;
    }

    protected void addMediaPlayerListener(MediaPlayerListener mediaPlayerListener) {
        // Duplicate registrations are ignored. A new listener at once gets the duration if a
        // player exists, and the current position if it is playing, so a late client catches up.
        if (!mMediaPlayerListeners.contains(mediaPlayerListener)) {
            mMediaPlayerListeners.add(mediaPlayerListener);
            if (isMediaPlayerInitialized()) {
                mediaPlayerListener.onInitialized(mMediaPlayer.getDuration());
            }
            if (isPlaying()) {
                mediaPlayerListener.onPlay(mMediaPlayer.getCurrentPosition());
            }
        }
    }

    protected void removeMediaPlayerListener(MediaPlayerListener mediaPlayerListener) {
        mMediaPlayerListeners.remove(mediaPlayerListener);
    }

    protected boolean isMediaPlayerInitialized() {
        return mMediaPlayer != null;
    }

    private boolean requestFocus() {
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == mAudioManager.requestAudioFocus(this,
                AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    private boolean abandonFocus() {
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == mAudioManager.abandonAudioFocus(this);
    }

    protected void initializeMediaPlayer(Uri uri) {
        // Releases any previous player and its thread and sends onReleased first, so only one
        // player ever exists.
        stop();
        mUri = uri;
        // MediaPlayer.create returns null when it fails. Listeners are then not notified, and the
        // service stays uninitialized.
        mMediaPlayer = MediaPlayer.create(this, mUri);

        if (mMediaPlayer != null) {
            mMediaPlayer.setOnCompletionListener(this);
            // A partial wake lock keeps the CPU running during playback while the screen is off.
            mMediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
            // A new thread is made for each player, because stop() shut down the previous one.
            mMediaPlayerThread = new MediaPlayerTickerThread(mMediaPlayer, mMediaPlayerListeners);

            for (MediaPlayerListener listener : mMediaPlayerListeners) {
                if (listener != null) {
                    listener.onInitialized(mMediaPlayer.getDuration());
                }
            }
        }
    }

    protected void play() {
        // All three must hold: a player exists, it is not already playing, and focus is either
        // cached or newly granted. The position is read before start, so listeners receive the
        // resume point.
        if (isMediaPlayerInitialized() && !isPlaying() && (mHasFocus || requestFocus())) {
            mHasFocus = true;
            int position = mMediaPlayer.getCurrentPosition();
            mMediaPlayer.start();

            // Only the first play after initializeMediaPlayer starts the thread. Resuming after a
            // pause finds it already running.
            if (!mMediaPlayerThread.isRunning()) {
                mMediaPlayerThread.start();
            }

            for (MediaPlayerListener listener : mMediaPlayerListeners) {
                if (listener != null) {
                    listener.onPlay(position);
                }
            }
        }
    }

    protected void seek(int additionalMsec) {
        if (isMediaPlayerInitialized()) {
            // Relative seek whose lower bound is 0: at 3000 ms with -5000 the sum is -2000, which
            // becomes 0. seekTo caps the upper end.
            int pos = mMediaPlayer.getCurrentPosition() + additionalMsec;
            if (pos < 0) {
                pos = 0;
            }
            seekTo(pos);
        }
    }

    protected void seekTo(int msec) {
        if (isMediaPlayerInitialized()) {
            // Capped at the duration: 65000 with a 60000 ms track becomes 60000. Listeners receive
            // the capped value.
            int pos = Math.min(msec, mMediaPlayer.getDuration());
            mMediaPlayer.seekTo(pos);

            for (MediaPlayerListener listener : mMediaPlayerListeners) {
                if (listener != null) {
                    listener.onNewPosition(pos);
                }
            }
        }
    }

    protected void stop() {
        if (isMediaPlayerInitialized()) {
            // The position is read before release, because the player cannot be queried
            // afterwards.
            int position = mMediaPlayer.getCurrentPosition();
            mMediaPlayerThread.shutdown();

            // If abandoning focus is not granted, mHasFocus stays true.
            if (abandonFocus()) {
                mHasFocus = false;
            }

            mMediaPlayer.stop();
            mMediaPlayer.release();
            // Setting this to null makes isMediaPlayerInitialized false. Playing again requires
            // initializeMediaPlayer.
            mMediaPlayer = null;

            for (MediaPlayerListener listener : mMediaPlayerListeners) {
                if (listener != null) {
                    listener.onReleased(position);
                }
            }
        }
    }

    protected void pause() {
        // Focus is kept while paused. Listeners receive the position read after the pause.
        if (isPlaying()) {
            mMediaPlayer.pause();

            for (MediaPlayerListener listener : mMediaPlayerListeners) {
                if (listener != null) {
                    listener.onPause(mMediaPlayer.getCurrentPosition());
                }
            }
        }
    }

    protected boolean isPlaying() {
        return isMediaPlayerInitialized() && mMediaPlayer.isPlaying();
    }

    @Override
    public void onDestroy() {
        stop();
        super.onDestroy();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Rewinds so the next play() starts from the beginning. At this point isPlaying() is
        // false, so the rebuilt notification shows the play button.
        mMediaPlayer.seekTo(0);
        if (mForeground) {
            startForeground(FOREGROUND_ID, getNotification(mNotificationTitle, mNotificationContentIntent));
        }
        for (MediaPlayerListener listener : mMediaPlayerListeners) {
            if (listener != null) {
                listener.onCompleted();
            }
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            // If stop() released the player, it is recreated from the stored mUri. Playback then
            // resumes, and full volume is restored after any ducking.
            case AudioManager.AUDIOFOCUS_GAIN:
                if (!isMediaPlayerInitialized()) {
                    initializeMediaPlayer(mUri);
                }
                if (!isPlaying()) {
                    play();
                }
                mMediaPlayer.setVolume(1.0f, 1.0f);
                break;

            case AudioManager.AUDIOFOCUS_LOSS:
                // A permanent loss releases the player and its thread.
                stop();
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                if (isPlaying()) {
                    // A transient loss pauses but keeps the player, so a later GAIN resumes it.
                    pause();
                }
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                if (isPlaying()) {
                    // Drops the volume to 10 percent. AUDIOFOCUS_GAIN sets it back to 1.0.
                    mMediaPlayer.setVolume(0.1f, 0.1f);
                }
                break;
            default:
                break;
        }

    }

    /**
     * Bound clients call getService to reach the protected control methods of this instance.
     */
    public class ServiceBinder extends Binder {
        MediaPlayerService getService() {
            return MediaPlayerService.this;
        }
    }

    /**
     * Enums are Serializable, so a value travels as an intent extra and returns through
     * getSerializableExtra.
     */
    private enum NotificationAction {
        PAUSE, PLAY, STOP
    }
}
