/*
 * Shows the weather for one object as swipeable day pages with a page indicator, looking the
 * object up by the OBJECT_ID extra.
 */
package de.mirorix.activities;

import android.os.Bundle;
import android.support.v4.view.ViewPager;

import de.mirorix.adapters.WeatherDayPagerAdapter;
import de.mirorix.alpregio.LauschtourBayerischSchwaben.R;
import de.mirorix.api.OAApiV1;
import de.mirorix.application.MyApplication;
import de.mirorix.objects.Weather;
import de.mirorix.views.SimpleViewPagerIndicator;

public class WeatherDetailsActivity extends ActionBarActivity {
	
	public static final String KEY_OBJECT_ID = "OBJECT_ID";
	private ViewPager mPager;
	private SimpleViewPagerIndicator mIndicator;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.navigation_grid_fragment);
		setActionBarTitle(R.string.Wetter);
		
		// Find view pager
		mPager = (ViewPager) findViewById(R.id.navigation_grid_fragment_viewpager);
		
		// Find view pager indicator
		mIndicator = (SimpleViewPagerIndicator) findViewById(R.id.navigation_grid_fragment_viewpager_indicator);
		
		final String objectId = getIntent().getStringExtra(KEY_OBJECT_ID);
		// The weather is fetched during onCreate, before the pager is given its adapter; a missing
		// extra passes null as the id.
		final Weather weather = OAApiV1.instance(this).getWeather(objectId, null);
		
		final WeatherDayPagerAdapter adapter = new WeatherDayPagerAdapter(
				MyApplication.getAppContext(), getSupportFragmentManager(), weather);	
		mPager.setAdapter(adapter);
		// The indicator is bound only after the pager has its adapter, and is then told to refresh
		// from it.
		mIndicator.setViewPager(mPager);
		mIndicator.notifyDataSetChanged();
	}
}
