package de.mirorix.activities;

import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.actionbarsherlock.app.SherlockActivity;

import de.mirorix.alpregio.LauschtourBayerischSchwaben.R;

/**
 * Playback the given video
 * The Video uri has to be given with the intent extra VIDEO_URI
 */
public class VideoViewActivity extends SherlockActivity
{

	private VideoView mVideoView;
	private String path;
	public static final String VIDEO_URI = "VIDEO_URI";

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.videoview_activity);

		mVideoView = (VideoView) findViewById(R.id.videoview);
		// Null when the extra is missing; then nothing plays and only the empty player is shown.
		path = getIntent().getStringExtra(VIDEO_URI);

		// Start the play process
		if (path != null)
		{
			mVideoView.setVideoPath(path);
			// Playback controls are attached before start so they are available from the first
			// frame.
			mVideoView.setMediaController(new MediaController(this));
			mVideoView.requestFocus();
			mVideoView.start();
		}

		// hide the ActionBar
		getSupportActionBar().hide();
	}

}
