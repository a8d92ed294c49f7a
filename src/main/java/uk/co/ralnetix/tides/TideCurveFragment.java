/*
 * Shows one day's tide curve in a chart with a seek bar for choosing a minute of that day, and
 * lets the user step between days by flinging, jump back to the current time, and adjust the chart
 * and keel offsets. The selected day (date, month) and minute (time) are shared state.
 * setDateTime, changeDay, lockToNow and the seek bar change that state, then showDay reloads the
 * day's heights from DataReader into the chart and updates the title and seek bar, and showTime
 * marks the selected height. TimedUpdate redraws, and it re-reads the clock only while lockedToNow
 * is set; a seek or a fling clears that flag. Nothing is drawn until onCreateView has set root and
 * DataReader reports valid data.
 */
package uk.co.ralnetix.tides;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Calendar;
import java.util.List;

public class TideCurveFragment extends Fragment implements IUpdateable, IFlingable
{
	/**
	 * Callback through which the settings dialog reports a new chart offset; the fragment's
	 * implementation passes it straight to the chart.
	 */
	public interface OnChartOffsetDialogChangedListener
	{
		void OnValueChanged(double value);
	}

	public interface OnKeelOffsetDialogChangedListener
	{
		void OnValueChanged(double value);
	}

	/**
	 * Day of month, counted from 1, since showDay indexes the month's list with date - 1.
	 */
	int date;
	/**
	 * Month as Calendar.MONTH gives it, counted from 0; lockToNow and changeDay store it straight
	 * from a Calendar.
	 */
	int month;
	/**
	 * -1 means not chosen yet, and onCreateView then fills it from the activity or the clock.
	 */
	int time = -1; // selected minutes past midnight
	/**
	 * True while the view follows the clock, so TimedUpdate re-reads now instead of only redrawing
	 * the stored day.
	 */
	boolean lockedToNow;
	/**
	 * Heights for the shown day, spread evenly over 24 hours; null until showDay has run with
	 * valid data, which showTime and UpdateChartOffsetFields test for.
	 */
	List<Float> dayData;
	View root;
	ChartView chart;

	private OnChartOffsetDialogChangedListener chartOffsetListener = new OnChartOffsetDialogChangedListener()
	{
		public void OnValueChanged(double value)
		{
			chart.setTidalOffset(value);
		}
	};

	private OnKeelOffsetDialogChangedListener keelOffsetListener = new OnKeelOffsetDialogChangedListener()
	{
		public void OnValueChanged(double value)
		{
			chart.SetKeelOffset(value);
		}
	};

	public TideCurveFragment()
	{}

	public void TimedUpdate()
	{
		// Does nothing until the view exists and data is loaded, so it may be called before
		// onCreateView or while no data pack is valid.
		if (DataReader.Instance().DataIsValid && root != null)
		{
			if (lockedToNow)
				lockToNow();
			else
				showDay();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Preferences must be initialised before onCreateView reads the chart settings from it.
		Preferences.Init(getActivity());
		// Without arguments, date and month stay 0 until setDateTime or lockToNow sets them.
		if (getArguments() != null)
		{
			date = getArguments().getInt("DATE");
			month = getArguments().getInt("MONTH");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		root = inflater.inflate(R.layout.tidecurve, container, false);

		Toolbar toolbar = (Toolbar)root.findViewById(R.id.curvetoolbar);
		toolbar.inflateMenu(R.menu.curvemenu);
		toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				switch(item.getItemId())
				{
					case R.id.gotonow:
						lockToNow();
						return true;

					// Hands the selected minute to the activity first, so the stream view opens at
					// the same time.
					case R.id.showstreams:
						((IDetailedViewActivity)getActivity()).setTime(time);
						((IDetailedViewActivity)getActivity()).SetStreamFragment();
						return true;

					case R.id.highlighttide:
						// Persists the new on/off state so the next onCreateView restores it.
						chart.ToggleHighlightTide();
						Preferences.SetShowHighlightedTide(chart.GetShowHighlightTide());
						return true;

					case R.id.settings:
						SettingsDialogFragment settings = SettingsDialogFragment.newInstance();
						// The dialog gets the same listeners as this fragment, so offsets changed
						// there reach the chart at once.
						settings.setListeners(chartOffsetListener, keelOffsetListener);
						settings.show(getFragmentManager(), "settingsDlgTag");
						return true;

					case R.id.chartoffset:
						ShowChartOffsetDialog();
						return true;
				}
				return false;
			}
		});

		chart = (ChartView)root.findViewById(R.id.chartView);
		// Chart settings are read from Preferences each time the view is built, so they match what
		// the menu items and dialogs saved.
		chart.SetHighlightTide(Preferences.GetHighlightedTide());
		chart.SetShowHighlightTide(Preferences.GetShowHighlightedTide());
		chart.setTidalOffset(Preferences.GetChartOffset());
		chart.SetKeelOffset(Preferences.GetKeelDepth());

		final FlingListener flingListener = new FlingListener(this);
		final GestureDetector gestureDetector = new GestureDetector(getActivity(), flingListener);
		chart.setOnTouchListener(new View.OnTouchListener()
		{
			public boolean onTouch(View v, MotionEvent event)
			{
				boolean handled = gestureDetector.onTouchEvent(event);
				// ACTION_UP is also forwarded to flingListener.onUp, because the detector's
				// callbacks give no end-of-scroll signal.
				if (event.getAction() == MotionEvent.ACTION_UP)
					flingListener.onUp();
				return handled;
			}
		});

		((SeekBar)root.findViewById(R.id.curveSeek)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				// Ignores progress set from code, such as by showDay, so only a user drag unlocks
				// from now and moves the selection.
				if (!fromUser)
					return;
				lockedToNow = false;
				time = progress;
				showTime();
			}

			public void onStartTrackingTouch(SeekBar seekBar) {}

			public void onStopTrackingTouch(SeekBar seekBar) {}
		});

		// Only the first build picks a time; a re-created view keeps the minute already selected.
		if (time < 0)
		{
			Calendar now = Calendar.getInstance(Preferences.GetTimeZone());
			int activityTime = ((IDetailedViewActivity)getActivity()).getTime();
			// An activity time of 0 counts as unset, so midnight falls back to the clock; for
			// example, 14:35 gives 14 * 60 + 35 = 875.
			time = activityTime > 0 ? activityTime : now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
		}
		showDay();

		return root;
	}

	/**
	 * Leaves lockedToNow as it was; lockToNow sets it only after this returns.
	 */
	public void setDateTime(int date, int month, int minutes)
	{
		this.date = date;
		this.month = month;
		this.time = minutes;
		showDay();
	}

	private void lockToNow()
	{
		// Reads the clock in the preference time zone, shows that day and minute, and tells the
		// activity the new date before marking the view as following the clock.
		Calendar now = Calendar.getInstance(Preferences.GetTimeZone());
		setDateTime(now.get(Calendar.DAY_OF_MONTH), now.get(Calendar.MONTH), now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE));
		((IDetailedViewActivity)getActivity()).setDate(date, month);
		lockedToNow = true;
	}

	private void showDay()
	{
		// Returns early before the view exists or while data is invalid, leaving dayData as it
		// was.
		if (root == null || !DataReader.Instance().DataIsValid)
			return;

		// Month lists are indexed from 0, so day 10 of a month is element 9.
		Day day = DataReader.Instance().GetMonthData(month).get(date - 1);
		dayData = DataReader.Instance().GetDayData(month, date);
		chart.setData(dayData, day);

		((TextView)root.findViewById(R.id.titlecurve)).setText(String.format("%s%d %s",
				day.getDayString(), date, DataReader.Instance().GetMonthString(month)));
		((SeekBar)root.findViewById(R.id.curveSeek)).setProgress(time);
		// The setProgress call above does no work in the seek listener because fromUser is false,
		// so the selection is drawn here.
		showTime();
	}

	private void showTime()
	{
		// Skips drawing until a day has been loaded.
		if (dayData != null)
			chart.setSelection(time, getSelectedHeight());
	}

	// height at the selected time, from the day's evenly spaced heights
	private double getSelectedHeight()
	{
		// Multiplies before dividing so integer arithmetic keeps precision; with 288 samples,
		// minute 875 gives 875 * 288 / 1440 = 175.
		return dayData.get(time * dayData.size() / 1440);
	}

	private void changeDay(int days)
	{
		// Works on the day of the year so that steps cross month ends; a result outside the loaded
		// year leaves the day unchanged, so flings stop at the year's first and last day.
		Calendar cal = DataReader.Instance().GetCalendar(DataReader.Instance().getDayOfYear(month, date) + days);
		if (cal.get(Calendar.YEAR) != DataReader.Instance().GetYear())
			return;

		lockedToNow = false;
		date = cal.get(Calendar.DAY_OF_MONTH);
		month = cal.get(Calendar.MONTH);
		// Shows the new day first, then reports the date to the activity.
		showDay();
		((IDetailedViewActivity)getActivity()).setDate(date, month);
	}

	private void ShowChartOffsetDialog()
	{
		// Each change in the dialog moves the chart, saves the offset and refreshes the dialog's
		// two readouts, so the dialog previews the result live.
		final NumericValueDialog dialog = new NumericValueDialog(getActivity(), new OnNumericDialogChangedListener()
		{
			public void OnNumericDialogChanged(NumericValueDialog dlg)
			{
				double offset = dlg.getNumericValue();
				chart.setTidalOffset(offset);
				Preferences.SetChartOffset((float)offset);
				UpdateChartOffsetFields(dlg, offset);
			}
		});
		dialog.setNumericValue(Preferences.GetChartOffset(), true);
		// Fills the readouts from the saved offset before the dialog is shown.
		UpdateChartOffsetFields(dialog, Preferences.GetChartOffset());
		// OK only dismisses the dialog, because the change listener has already saved the value.
		dialog.getOKButton().setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	// the height at the selected time, and the lowest height from now until then, both with the offset
	private void UpdateChartOffsetFields(NumericValueDialog dialog, double offset)
	{
		if (dayData == null)
			return; // no tide data yet to fill them from
		double[] untilDay = DataReader.Instance().GetMaxMinTidesUntilDay(month, date);
		// Passes the selected minute split into hour and minute: 875 gives 14 and 35.
		double[] forDay = DataReader.Instance().GetMaxMinTidesForDay(month, date, time / 60, time % 60);
		double lowest = untilDay[1];
		// Takes the smaller of the two lows and ignores whichever is negative; 1.2 and 0.9 give
		// 0.9, and -1 and 0.9 also give 0.9.
		if (lowest < 0 || (forDay[1] >= 0 && forDay[1] < lowest))
			lowest = forDay[1];

		// Both readouts include the offset; when no low was found, the second shows ----.
		dialog.UpdateTextfields(String.format("%.1f", getSelectedHeight() + offset),
				lowest < 0 ? "----" : String.format("%.1f", lowest + offset));
	}

	public void OnLeftFling()
	{
		// A left fling goes to the next day and a right fling to the previous one.
		changeDay(1);
	}

	public void OnRightFling()
	{
		changeDay(-1);
	}

	public void OnVerticalScroll(MotionEvent e1, MotionEvent e2)
	{
		// Vertical drags go to the chart and do not change the selected time.
		chart.OnVerticalScroll(e1, e2);
	}

	public void OnVerticalScrollEnd()
	{
		chart.OnVerticalScrollEnd();
	}
}
