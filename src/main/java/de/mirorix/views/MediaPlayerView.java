/*
 * Audio player controls: a seek bar, play, forward and back buttons, and two time labels. As a
 * MediaPlayerListener it mirrors the player's state: the callbacks move the seek bar and switch
 * the play button image. The owner sets the button listeners and the progress listener. Seek bar
 * changes, whether from the user or from setProgress, update the elapsed label and are forwarded
 * to the progress listener together with the fromUser flag.
 */
package de.mirorix.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import de.mirorix.alpregio.LauschtourBayerischSchwaben.R;
import de.mirorix.media.MediaPlayerListener;

import java.text.DecimalFormat;

public class MediaPlayerView extends RelativeLayout implements
		MediaPlayerListener {

	public interface OnProgressChangedListener {
		public void onProgressChanged(int progress, boolean fromUser);
	}

	private SeekBar mSeekBar;
	private Button mPlayButton;
	private Button mFwdButton;
	private Button mBwdButton;
	private TextView mProgressTextView;
	private TextView mTotalTextView;

	private DecimalFormat mFormatter;

	private OnProgressChangedListener mListener;

	public MediaPlayerView(Context context) {
		super(context);

		initView(context);
	}

	public MediaPlayerView(Context context, AttributeSet attrs) {
		super(context, attrs);

		initView(context);
	}

	public MediaPlayerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		initView(context);
	}

	public void setOnPlayButtonClickedListener(View.OnClickListener onClickListener) {
		mPlayButton.setOnClickListener(onClickListener);
	}

	public void setOnFwdButtonClickedListener(View.OnClickListener onClickListener) {
		mFwdButton.setOnClickListener(onClickListener);
	}

	public void setOnBwdButtonClickedListener(View.OnClickListener onClickListener) {
		mBwdButton.setOnClickListener(onClickListener);
	}

	public void setOnProgressChangedListener(OnProgressChangedListener listener) {
		mListener = listener;
	}

	/**
	 * Duration and positions are in milliseconds; the seek bar max becomes the duration, and the
	 * total label shows it as minutes and seconds.
	 */
	public void setDuration(int duration) {
		mSeekBar.setMax(duration);
		mTotalTextView.setText(millisToMinuteString(duration));
	}

	/**
	 * Values above the current max are clamped to it; with max 180000, setProgress(200000) moves
	 * the bar to 180000.
	 */
	public void setProgress(int progress) {
		mSeekBar.setProgress(progress > mSeekBar.getMax() ? mSeekBar.getMax()
				: progress);
	}

	public int getProgress() {
		return mSeekBar.getProgress();
	}

	public void setIsPlaying(boolean isPlaying) {
		// Set play button to pause or play image
		if (isPlaying) {
			mPlayButton.setBackgroundResource(R.drawable.btn_pause);
		} else {
			mPlayButton.setBackgroundResource(R.drawable.btn_play);
		}
	}

	/**
	 * The views are looked up after inflation into this layout. mFormatter is created at the end,
	 * before any setter can call millisToMinuteString.
	 */
	private void initView(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.mediaplayer, this, true);

		mSeekBar = (SeekBar) findViewById(R.id.audioPlayerSeekBar);
		mPlayButton = (Button) findViewById(R.id.audioPlayerButtonPlay);
		mFwdButton = (Button) findViewById(R.id.audioPlayerButtonFwd);
		mBwdButton = (Button) findViewById(R.id.audioPlayerButtonBwd);
		mProgressTextView = (TextView) findViewById(R.id.audioPlayerProgressTextView);
		mTotalTextView = (TextView) findViewById(R.id.audioPlayerTotalTextView);

		mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// no need here
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// no need here
			}

			// Fires both for user drags and for programmatic setProgress calls; the listener tells
			// them apart through fromUser.
			@Override
			public void onProgressChanged(SeekBar seekbar, int progress,
					boolean fromUser) {
				mProgressTextView.setText(millisToMinuteString(progress));
				if (mListener != null) {
					mListener.onProgressChanged(progress, fromUser);
				}
			}
		});

		mFormatter = new DecimalFormat("00");
	}

	/**
	 * Integer division drops the leftover milliseconds; 125400 ms gives 125 s, shown as "02:05".
	 * DecimalFormat "00" pads to at least two digits without cutting, so 100 minutes show as
	 * "100:00".
	 */
	private String millisToMinuteString(int milli) {
		return mFormatter.format(milli / 1000 / 60).concat(":")
				.concat(mFormatter.format((milli / 1000) % 60));
	}

	// Mediaplayer callback.

	@Override
	public void onNewPosition(int position) {
		setProgress(position);
	}

	@Override
	public void onInitialized(int duration) {
		setDuration(duration);
	}

	@Override
	public void onPlay(int position) {
		setProgress(position);
		setIsPlaying(true);
	}

	@Override
	public void onPause(int position) {
		setProgress(position);
		setIsPlaying(false);
	}

	/**
	 * Completion and release both reset the bar to the start and show the play image.
	 */
	@Override
	public void onCompleted() {
		setIsPlaying(false);
		setProgress(0);
	}

	@Override
	public void onReleased(int lastPosition) {
		setIsPlaying(false);
		setProgress(0);
	}
}
