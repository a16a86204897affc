/*
 * Shows the altitude collected for a raffle and opens the raffle form once the target is reached.
 * The target comes from the intent, and an AltitudeCollector calls updateAltitude each time its
 * total rises. If an intro HTML asset exists, collecting waits until that intro WebView returns
 * RESULT_OK; otherwise it starts at once. When the total meets the target, the form opens
 * automatically once, and the menu item to enter the raffle becomes visible. A RESULT_OK from the
 * form starts a mail intent built from the returned data and the total, and both flags plus the
 * collector's state survive through the instance state bundle.
 */
package de.mirorix.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import de.mirorix.alpregio.LauschtourBayerischSchwaben.R;
import de.mirorix.images.AssetImageLoader;
import de.mirorix.tools.AltitudeCollector;
import de.mirorix.tools.CollectorEmailCreator;
import de.mirorix.utils.AssetUtils;
import de.mirorix.utils.Log;

/**
 * Activity that collects altitude meters and opens the raffle form once enough are collected
 * 
 */
public class AltitudeCollectorActivity extends ActionBarActivity {

	private static final String INTRO_CLOSED_KEY = "introclosed";
	private static final String FORMULAR_OPENED_KEY = "formularopened";
	public static final String ALTITUDE_SUM_KEY = "altitudeSum";

	/**
	 * Request codes tell the intro WebView's result apart from the raffle form's result in
	 * onActivityResult.
	 */
	private static final int INTRO_REQUEST_CODE = 303;
	private static final int FINISHED_REQUEST_CODE = 304;
	private AltitudeCollector mCollector;

	private TextView mOverallAltitudeView;
	private TextView mCurrentAltitudeView;
	private String mTitle;
	private int mAltitudeToCollect;
	/**
	 * Gates startLocationListening, so collecting does not start while the intro is still showing.
	 */
	private boolean mIntroClosed;
	/**
	 * Keeps the form from opening automatically more than once; opening it from the menu also sets
	 * it.
	 */
	private boolean mFormularOpened;

	@Override
	public void onCreate(Bundle instanceState) {
		// Requests the indeterminate progress feature through the base class; onActivityResult
		// hides the spinner once the intro closes.
		super.onCreate(instanceState, Window.FEATURE_INDETERMINATE_PROGRESS);

		setContentView(R.layout.activity_altitude_collector);

		final ImageView image = (ImageView) findViewById(R.id.altitudeCollectorImage);
		String url = AssetUtils.getImageUrl(this, "altitude_collector_top_image.png");
		if (url != null) {
			AssetImageLoader loader = AssetImageLoader.getInstance(this);
			loader.setImage(image, url);
		}

		mTitle = getIntent().getStringExtra("headerKey");
		setActionBarTitle(mTitle);
		
		mOverallAltitudeView = (TextView) findViewById(R.id.overallAltitude);
		mCurrentAltitudeView = (TextView) findViewById(R.id.currentAltitude);

		// Falls back to 500 when the launching intent carries no target; with target 500, a total
		// of 520 makes the raffle available.
		mAltitudeToCollect = getIntent().getIntExtra(ALTITUDE_SUM_KEY, 500);

		mCollector = new AltitudeCollector(this, new AltitudeCollector.IAltitudeCollectorListener() {
			@Override
			public void onCollectedAltitudeIncreased() {
				updateAltitude();
			}
		});
		updateView();

		mIntroClosed = false;
		// If the collector already reports a total at or above the target (e.g. 600 >= 500), the
		// form counts as opened and will not pop up again; the menu item still allows entering.
		mFormularOpened = mCollector.getOverallCollectedAltitude() >= mAltitudeToCollect;

		String localUrl = AssetUtils.getUrl(this, "altitude_collector_intro.html");
		if (localUrl != null) {
			Log.d(getClass(), "opening custom intro for altitude collector");
			Intent intent = new Intent(this, WebViewActivity.class);
			intent.putExtra("headerText", mTitle);
			intent.putExtra("url", "file://" + localUrl);
			intent.putExtra("hideNavigationBar", true);
			// The intro's result decides the flow: RESULT_OK starts collecting, and any other
			// result finishes this activity.
			startActivityForResult(intent, INTRO_REQUEST_CODE);
		} else {
			// without an intro, collecting starts at once
			mIntroClosed = true;
			startLocationListening();
		}
	}
	
	@Override
	public void onDestroy() {
		// Ends the collecting that was started in onCreate or after the intro closed.
		mCollector.stopCollecting();
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.enter_raffle_menu, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The item appears only once the target is met; updateAltitude invalidates the menu so
		// this is re-checked after each increase.
		menu.findItem(R.id.enter_raffle_menu_item).setVisible(
				mAltitudeToCollect <= mCollector.getOverallCollectedAltitude());

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final boolean result;
		final int id = item.getItemId();
		if (id == R.id.enter_raffle_menu_item) {
			openRaffleForm();
			result = true;
		} else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putBoolean(INTRO_CLOSED_KEY, mIntroClosed);
		outState.putBoolean(FORMULAR_OPENED_KEY, mFormularOpened);
		// The collector writes its own entries into the same bundle, so its keys must differ from
		// the two flag keys above.
		mCollector.saveInstanceState(outState);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (savedInstanceState != null) {
			mIntroClosed = savedInstanceState.getBoolean(INTRO_CLOSED_KEY);
			mFormularOpened = savedInstanceState.getBoolean(FORMULAR_OPENED_KEY);
			mCollector.loadFromInstanceState(savedInstanceState);
			// The views were filled in onCreate from the state before restoring, so they are
			// refreshed with the restored values.
			updateView();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == INTRO_REQUEST_CODE) {
			if (resultCode == RESULT_OK) {
				mIntroClosed = true;
				startLocationListening();
				setSupportProgressBarIndeterminateVisibility(false);
			} else {
				// Backing out of or cancelling the intro closes the collector screen as well.
				finish();
			}
		}

		if (requestCode == FINISHED_REQUEST_CODE) {
			if (resultCode == RESULT_OK) {
				// The mail is built from the data the form WebView returned, together with the
				// current total.
				startActivity(CollectorEmailCreator.createAltitudeCollectorMailIntent(data,
						mCollector.getOverallCollectedAltitude()));
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	private void startLocationListening() {
		if (mIntroClosed) {
			mCollector.startCollecting();
		}
	}

	private void updateAltitude() {
		updateView();
		// Each time the target is met the menu is refreshed, but the form opens on its own only
		// the first time.
		if (mAltitudeToCollect <= mCollector.getOverallCollectedAltitude()) {
			if (!mFormularOpened) {
				openRaffleForm();
			}
			supportInvalidateOptionsMenu();
		}
	}

	private void updateView() {
		if (mOverallAltitudeView != null) {
			mOverallAltitudeView.setText(mCollector.getOverallAltitudeString());
			mCurrentAltitudeView.setText(mCollector.getCurrentAltitudeString());
		}
	}

	private void openRaffleForm() {
		// The flag is set before checking for the asset, so even without a form page the automatic
		// open is not retried.
		mFormularOpened = true;

		String localUrl = AssetUtils.getUrl(this, "altitude_collector_sendmail.html");
		if (localUrl != null) {
			Log.d(getClass(), "opening success screen for content collector");
			Intent intent = new Intent(this, WebViewActivity.class);
			intent.putExtra("headerText", mTitle);
			intent.putExtra("url", "file://" + localUrl);
			intent.putExtra("hideNavigationBar", true);
			// The keys come from CollectorEmailCreator, which also builds the mail from the
			// returned data in onActivityResult.
			intent.putExtra("extractorKeys", CollectorEmailCreator.createWebExtractionBundle());
			startActivityForResult(intent, FINISHED_REQUEST_CODE);
		}
	}

}
