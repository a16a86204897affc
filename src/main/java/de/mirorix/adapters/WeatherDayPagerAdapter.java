/*
 * Turns a weather forecast into one swipeable page per day. getCount yields pages only for a
 * non-null, valid forecast. getItem builds all of a day's text as one string and hands the title,
 * text and image id to a DayFragment through its arguments. The fragment builds its view from
 * those arguments alone, so the framework can recreate it without the adapter.
 * FragmentPagerAdapter calls getItem only when no fragment for that position exists yet.
 */
package de.mirorix.adapters;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import de.mirorix.alpregio.LauschtourBayerischSchwaben.R;
import de.mirorix.objects.Weather;

/**
 * One page per forecast day: its date, picture, text, temperatures, precipitation, wind, snow line,
 * snowfall and the day's periods. Without a weather forecast there are no pages.
 */
public class WeatherDayPagerAdapter extends FragmentPagerAdapter {
	private final Context mContext;
	private final Weather mWeather;

	public WeatherDayPagerAdapter(Context context, FragmentManager fragmentManager, Weather weather) {
		super(fragmentManager);
		mContext = context;
		mWeather = weather;
	}

	@Override
	public int getCount() {
		// With zero pages, getPageTitle and getItem, which use mWeather directly, are not called.
		return mWeather != null && mWeather.isValid() ? mWeather.getCountOfDays() : 0;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return mWeather.getDay(position).getDateString();
	}

	@Override
	public Fragment getItem(int position) {
		Weather.DayDescription day = mWeather.getDay(position);
		StringBuilder text = new StringBuilder();
		// The forecast text comes first, followed by a blank line, but only when the day has one.
		if (day.hasForecast()) {
			text.append(day.getForecast()).append("\n\n");
		}
		// A minimum of -2 and a maximum of 5 appear as "-2 / 5".
		text.append(mContext.getString(R.string.Temperatur)).append(": ").append(day.getMinTemperature()).append(" / ")
				.append(day.getMaxTemperature()).append('\n');
		text.append(mContext.getString(R.string.Niederschlag)).append(": ").append(day.getPrecipitation()).append('\n');
		text.append(mContext.getString(R.string.Wind)).append(": ").append(day.getWindDirection()).append(' ')
				.append(day.getWindSpeed()).append('\n');
		text.append(mContext.getString(R.string.Schneefallgrenze)).append(": ").append(day.getSnowLine()).append('\n');
		text.append(mContext.getString(R.string.Neuschnee)).append(": ").append(day.getSnowfall()).append('\n');
		// Each period gets its own line with time of day, label, temperature and forecast. The
		// first period follows a blank line, because the snowfall line already ends with a
		// newline.
		for (Weather.PeriodDescription period : day.getPeriods()) {
			text.append('\n').append(period.getTimeOfDayString()).append(' ').append(period.getLabel()).append(": ")
					.append(period.getTemperature()).append(", ").append(period.getForecast());
		}

		Bundle args = new Bundle();
		// " - label" is added only for a non-empty label.
		args.putString(DayFragment.KEY_TITLE, day.getDateString() + (day.getLabel().length() > 0 ? " - " + day.getLabel() : ""));
		args.putString(DayFragment.KEY_TEXT, text.toString());
		// Image id 0 stands for no picture; onCreateView then leaves out the ImageView.
		args.putInt(DayFragment.KEY_IMAGE, day.getImageId());
		DayFragment fragment = new DayFragment();
		fragment.setArguments(args);
		return fragment;
	}

	/** A forecast day, from its arguments. */
	public static class DayFragment extends Fragment {
		static final String KEY_TITLE = "title";
		static final String KEY_TEXT = "text";
		static final String KEY_IMAGE = "image";

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			// 10 dp is converted to pixels, e.g. 20 px at density 2.0.
			int padding = (int) (10 * getResources().getDisplayMetrics().density);
			LinearLayout layout = new LinearLayout(getActivity());
			layout.setOrientation(LinearLayout.VERTICAL);
			layout.setPadding(padding, padding, padding, padding);

			TextView title = new TextView(getActivity());
			title.setTextSize(20);
			title.setText(getArguments().getString(KEY_TITLE));
			layout.addView(title);

			int image = getArguments().getInt(KEY_IMAGE);
			if (image != 0) {
				ImageView imageView = new ImageView(getActivity());
				imageView.setImageResource(image);
				layout.addView(imageView);
			}

			TextView text = new TextView(getActivity());
			text.setText(getArguments().getString(KEY_TEXT));
			layout.addView(text);

			// The text can be longer than the page. A ScrollView holds just one child, hence the
			// LinearLayout inside it.
			ScrollView scroll = new ScrollView(getActivity());
			scroll.addView(layout);
			return scroll;
		}
	}
}
