/*
 * Shows three radio buttons for a look-back period (two weeks, one month, one year) and an apply
 * button. setFilterValue checks the button for a given period. When the apply button is clicked,
 * the checked button is mapped back to a TimeFilterValue and passed to the registered
 * FilterListener. init must run from each constructor before either setter, since both use the
 * button fields it fills.
 */
package de.mirorix.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import de.mirorix.alpregio.LauschtourBayerischSchwaben.R;
import de.mirorix.utils.DateParser;

public class ConditionFilterView extends LinearLayout {

	/**
	 * Each constant carries its range in days; getDate subtracts that many days from the current
	 * time, and getFilterDate formats the result with DateParser.fromMillis.
	 */
	public enum TimeFilterValue {
		TWO_WEEKS(14), ONE_MONTH(30), ONE_YEAR(365);

		private int mDateRange;

		private TimeFilterValue(int dateRange) {
			mDateRange = dateRange;
		}

		public int getRange() {
			return mDateRange;
		}

		public long getDate() {
			long today = System.currentTimeMillis();
			// The int product mDateRange*24*60*60 stays small (365 gives 31,536,000), and the
			// final 1000L widens it to long; for ONE_YEAR, pure int arithmetic would need
			// 31,536,000,000, which overflows.
			return today - (mDateRange * 24 * 60 * 60 * 1000L);
		} 
		 
		public String getFilterDate() {
			return DateParser.fromMillis(getDate());
		}
	}

	private RadioButton mTwoWeeksButton;
	private RadioButton mOneMonthButton;
	private RadioButton mOneYearButton;
	private Button mApplyButton;

	public ConditionFilterView(Context context) {
		super(context);
		init(context);
	}

	public ConditionFilterView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	/**
	 * filter must not be null, since a switch on a null enum throws NullPointerException.
	 */
	public void setFilterValue(TimeFilterValue filter) {
		switch (filter) {
		case TWO_WEEKS:
			mTwoWeeksButton.setChecked(true);
			break;
		case ONE_MONTH:
			mOneMonthButton.setChecked(true);
			break;
		case ONE_YEAR:
			mOneYearButton.setChecked(true);
			break;
		default:
			mTwoWeeksButton.setChecked(true);
			break;
		}
	}

	/**
	 * A null listener leaves any earlier click listener on the apply button in place.
	 */
	public void setFilterListener(final FilterListener listener) {
		if (listener != null) {
			mApplyButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					listener.onApplyFilterRequest(getFilterValue());
				}
			});
		}
	}

	private void init(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);

		View v = inflater.inflate(R.layout.condition_filter, this, true);

		mTwoWeeksButton = (RadioButton) v
				.findViewById(R.id.condition_filter_date_twoweeks);
		mOneMonthButton = (RadioButton) v
				.findViewById(R.id.condition_filter_date_onemonth);
		mOneYearButton = (RadioButton) v
				.findViewById(R.id.condition_filter_date_oneyear);
		mApplyButton = (Button) v
				.findViewById(R.id.condition_filter_apply_filter);
	}

	/**
	 * The year button is tested first, then the month button; if neither is checked, including
	 * when nothing is selected at all, the result is TWO_WEEKS.
	 */
	private TimeFilterValue getFilterValue() {
		TimeFilterValue value;

		if (mOneYearButton.isChecked()) {
			value = TimeFilterValue.ONE_YEAR;
		} else if (mOneMonthButton.isChecked()) {
			value = TimeFilterValue.ONE_MONTH;
		} else {
			value = TimeFilterValue.TWO_WEEKS;
		}

		return value;
	}

	public interface FilterListener {
		public void onApplyFilterRequest(TimeFilterValue filterValue);
	}
}
