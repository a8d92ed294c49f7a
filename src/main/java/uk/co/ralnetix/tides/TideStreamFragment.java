/*
 * Shows the tide-stream chart for a chosen area at an hour offset from a high water, with sun and
 * moon times, in step with the hosting activity's date and time. onResume syncs the area spinner
 * and calls Initialise, which either starts loading secondary data through setArea or positions
 * the chart via setDateTime. This fragment is also the progress strategy, and HideProgress calls
 * Initialise again. The Earlier and Later buttons step the hour and cross into neighbouring high
 * waters and days. All positioning shares date, month, currentTides, currentTideIndex and
 * _tideHour, and updateTextFields pushes the resulting date and time back to the activity.
 */
package uk.co.ralnetix.tides;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;

import uk.co.ralnetix.tides.TideStream.TideStreamArea;

public class TideStreamFragment extends Fragment 
		implements IProgressStrategy, AdapterView.OnItemSelectedListener, IUpdateable
{
	/**
	 * Day of month (1-based, see updateTides) and 0-based Calendar month of the day whose tides
	 * are in currentTides; showDate and showMonth hold the day the displayed hour falls on.
	 */
	int date;
	int month;
	int showDate;
	int showMonth;
	/**
	 * Set by lockToNow and cleared by either step button; TimedUpdate re-locks only while it is
	 * true.
	 */
	boolean lockedToNow;
	Day currentTides;
	/**
	 * Index into currentTides.heights and times of the high water that _tideHour is measured from.
	 */
	int currentTideIndex = 0;
	/**
	 * Midpoint of the day's lowest and highest heights; entries above it count as high waters,
	 * entries below as low waters.
	 */
	double halfMaxTide;
	private boolean initialised = false;
	/**
	 * Hours from the reference high water, kept within -6..6.
	 */
	int _tideHour = 0;
	/**
	 * Clock time as hhmm, e.g. 14:35 is 1435.
	 */
	int time;

	private IProgressStrategy progDlg;

	public void TimedUpdate()
	{
		// Also requires a view, because lockToNow ends up in findViewById calls on getView().
		if (DataReader.Instance().DataIsValid && getView() != null)
			if (lockedToNow)
				lockToNow();
	}

	public TideStreamFragment()
	{}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Preferences.Init(getActivity());
		if (getArguments() != null)
		{
			date = getArguments().getInt("DATE");
			showMonth = month = getArguments().getInt("MONTH");

			showDate = date;
		}
	}

	/**
	 * Minutes since midnight in the configured time zone, e.g. 09:30 gives 570.
	 */
	private void lockToNow()
	{
		Calendar moment = Calendar.getInstance(Preferences.GetTimeZone());

		month = moment.get(Calendar.MONTH);
		date = moment.get(Calendar.DAY_OF_MONTH);
		showDate = date;
		showMonth = month;

		int minutes = moment.get(Calendar.HOUR_OF_DAY) * 60 + moment.get(Calendar.MINUTE);

		// setDateTime may rewrite showDate and showMonth through updateTextFields, so the activity
		// receives the day the shown hour falls on.
		setDateTime(date, month, minutes);

		((IDetailedViewActivity)getActivity()).setDate(showDate,showMonth);
		lockedToNow = true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.tidestreams, container, false);

		Toolbar toolbar = (Toolbar)view.findViewById(R.id.streamstoolbar);

		toolbar.inflateMenu(R.menu.streamsmenu);
		toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				switch(item.getItemId())
				{
					case R.id.gotonowstreams:
						lockToNow();
						return true;

					case R.id.changestreamsarea:
						((Spinner)getActivity().findViewById(R.id.streamSpinner)).performClick();
						return true;

					case R.id.showtidecurve:
						((IDetailedViewActivity)getActivity()).SetCurveFragment(true);

						return true;

				}
				return false;
			}
		});

		Spinner spinner = (Spinner)view.findViewById(R.id.streamSpinner);
		// The spinner lists every TideStreamArea value, and onResume selects a position with
		// TideStreamArea.getIndex.
		ArrayAdapter<TideStreamArea> dataAdapter = new ArrayAdapter<>(getActivity(),R.layout.spinnerlayout, TideStreamArea.values());
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(dataAdapter);
		
		((Button)view.findViewById(R.id.buttonEarlier)).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				onEarlierClick();
			}
		});

		((Button)view.findViewById(R.id.buttonLater)).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				onLaterClick();
			}
		});

		Toast.makeText(getActivity(), "Pinch to zoom", Toast.LENGTH_SHORT).show();

		return view;
	}

	/**
	 * Without primary data nothing happens; without secondary data setArea starts a load;
	 * otherwise the first call positions the chart and later calls redraw from the current state.
	 */
	private void Initialise()
	{
		if (!DataReader.Instance().DataIsValid)
			return;

		if (!DataReader.Instance().SecondaryDataIsValid())
		{
			setArea(TideStreamArea.getValue(Preferences.GetTideArea()));
			return;
		}

		if (initialised)
		{
			updateTides();
			UpdateImage();
			updateTextFields();
		}
		else
		{
			// Set before setDateTime, which returns at once while this flag is false.
			initialised = true;
			IDetailedViewActivity iactivity = (IDetailedViewActivity)getActivity();
			setDateTime(date, month, iactivity.getTime());
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		String area = Preferences.GetTideArea();
		
		Spinner spinner = ((Spinner)getView().findViewById(R.id.streamSpinner));

		// The listener is detached while the selection is set from preferences, so restoring the
		// area does not run onItemSelected and setArea.
		spinner.setOnItemSelectedListener(null);
		spinner.setSelection(TideStreamArea.getIndex(area));
		spinner.setOnItemSelectedListener(this);

		Initialise();
	}

	@Override
	public void ShowProgress(Context context)
	{
		// A dialog is created only once; repeat calls while it is showing do nothing.
		if (progDlg == null) {
			progDlg = new ProgressDialogProvider(getActivity(),"loading tide data...");

			progDlg.ShowProgress(context);
		}
	}

	@Override
	public void HideProgress(Context context)
	{
		// While secondary data is still not valid, setArea is retried and the dialog stays up.
		if (!DataReader.Instance().SecondaryDataIsValid()) {
			setArea(TideStreamArea.getValue(Preferences.GetTideArea()));
			return;
		}

		if (progDlg != null) {
			progDlg.HideProgress(context);
			// Cleared so the next ShowProgress builds a new dialog.
			progDlg = null;
		}

		Initialise();
	}

	private void setArea(TideStreamArea area)
	{

		TideStream.setTideStream(area);

		Preferences.SetTideArea(area.toString());

		// When LoadSecondaryData returns false, the image is redrawn here; otherwise no redraw
		// happens in this method.
		if (DataReader.Instance().DataIsValid)
			if (!DataReader.Instance().LoadSecondaryData(this, TideStream.Instance().getSourcePort(), getActivity()))
				UpdateImage();
	}

	private void UpdateImage() {
		StreamImageView iv = ((StreamImageView)getView().findViewById(R.id.streamImageView1));

		// setTideArea also resets zoom, while the step buttons use setTideHour and keep it.
		iv.setTideArea(_tideHour);
		iv.resetStreamsZoom();
	}

	public void setDateTime(int date, int month, int minutes)
	{
		if (!initialised)
			return;

		setDate(date, month);

		// E.g. 870 minutes gives 14*100 + 30 = 1430.
		int hhmm = 100 * (minutes / 60) + minutes % 60;

		time = hhmm;

		// Midnight or later than 23:50 is replaced by the time of the day's first high water.
		if (time == 0 || time > 2350)
			for (int i = 0; i < currentTides.heights.length; i++) {
				if (currentTides.heights[i] <= halfMaxTide) continue;

				time = currentTides.times[i];
				break;
			}

		currentTideIndex = 0;
		boolean changeDay = false;
		// The loop advances to the first high water at or after time, with lastIndex holding the
		// last high water passed.
		int lastIndex = -1;
		// Find correct tide
		while (currentTides.heights[currentTideIndex] < halfMaxTide || currentTides.times[currentTideIndex] < time)
		{
			if(currentTides.heights[currentTideIndex] > halfMaxTide)
				lastIndex = currentTideIndex;
			currentTideIndex++;

			if(currentTideIndex >= currentTides.heights.length)
			{
				// Within six hours of the last high water: stay on this day
				if(time / 100 - currentTides.times[lastIndex] / 100 <= 6)
				{
					currentTideIndex = -1;
					break;
				}

				// Past the day's end, move to the next day only if it is still in the data year;
				// otherwise the index stays past the end.
				int d = DataReader.Instance().getDayOfYear(month, date) + 1;
				Calendar cal = DataReader.Instance().GetCalendar(d);
				if(cal.get(Calendar.YEAR) == DataReader.Instance().GetYear())
				{
					setDate(cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.MONTH));
					changeDay = true;
					currentTideIndex = 0;
					lastIndex = -1;
				}
				break;
			}
		}

		// 9999 marks "no candidate" and fails every ±6 test below.
		int offsetH1 = 9999;
		int offsetH2 = 9999;
		if(changeDay)
		{
			// time belongs to the previous day here, e.g. 2300 with a 0400 high water gives 23 -
			// 24 - 4 = -5; minutes are ignored.
			offsetH1 = (time / 100) - 24 - currentTides.times[currentTideIndex] / 100;
		}
		else
		{
			int t;
			if(currentTideIndex > -1 && currentTideIndex < currentTides.heights.length)
			{
				t = (time / 100) - currentTides.times[currentTideIndex] / 100;

				// E.g. time 1430 and high water 1610: t = -2, tm = 20, and round(-2 + 0.33) = -2.
				double tm = time%100 - currentTides.times[currentTideIndex]%100;
				offsetH1 = (int) Math.round(t + tm / 60.0);
			}
			if(lastIndex >= 0)
			{
				t = (time / 100) - currentTides.times[lastIndex] / 100;

				double tm = time%100 - currentTides.times[lastIndex]%100;
				offsetH2 = (int)Math.round(t + tm / 60.0);
			}
		}

		// The previous high water wins when within six hours; otherwise the next one; otherwise a
		// clamped fallback.
		if(offsetH2 <= 6 && offsetH2 >= -6)
		{
			currentTideIndex = lastIndex;
			_tideHour = offsetH2;
		}
		else
		{
			if(offsetH1 <= 6 && offsetH1 >= -6)
				_tideHour = offsetH1;
			else
			{
				if(currentTideIndex >= currentTides.heights.length || currentTideIndex == -1)
				{
					// After the last high water of the day, clamp to +6 from it.
					currentTideIndex = lastIndex;
					_tideHour = 6;
				}
				else {
					_tideHour = -6;
					// More than six hours before the day's first high water: from the last high water of the day before
					Calendar cal = DataReader.Instance().GetCalendar(DataReader.Instance().getDayOfYear(month, date) - 1);
					if(!changeDay && lastIndex < 0 && cal.get(Calendar.YEAR) == DataReader.Instance().GetYear())
					{
						setDate(cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.MONTH));
						currentTideIndex = currentTides.heights.length - 1;
						while(currentTides.heights[currentTideIndex] < halfMaxTide)
							currentTideIndex--;
						double tm = time%100 - currentTides.times[currentTideIndex]%100;
						// E.g. time 0200 after a 2200 high water: 24 + 2 - 22 = 4, capped at 6.
						_tideHour = Math.min(6, (int)Math.round(24 + time / 100 - currentTides.times[currentTideIndex] / 100 + tm / 60.0));
					}
				}
			}
		}

		UpdateImage();
		updateTextFields();
	}

	private void setDate(int date, int month)
	{
		this.date = date;
		this.month = month;
		this.showMonth = month;
		this.showDate = date;
		// Every day change passes here, so halfMaxTide always matches the loaded day.
		updateTides();
	}

	private void updateTides()
	{
		currentTides = DataReader.Instance().GetSecondaryMonthData(month).get(date - 1);

		double max = -1;
		double min = 10000;
		for (int i= 0; i < currentTides.heights.length; i++)
		{
			if (currentTides.heights[i] > max)
				max = currentTides.heights[i];
			if (currentTides.heights[i] < min)
				min = currentTides.heights[i];
		}
		// E.g. heights 0.8 and 4.6 give 1.9 + 0.8 = 2.7.
		halfMaxTide = (max-min) / 2 + min;
	}

	public void onEarlierClick()
	{
		lockedToNow = false;
		StreamImageView iv = ((StreamImageView)getView().findViewById(R.id.streamImageView1));
		// At -6 the walk goes back to the previous high water that follows a low one and shows it
		// at +6; consecutive highs resolve to the earliest.
		if (_tideHour > -6)
		{
			_tideHour--;
		}
		else
		{
			int lastIndex = currentTideIndex;
			boolean hadLow = false;
			do {
				currentTideIndex--;
				if(currentTideIndex < 0)
				{
					int d = DataReader.Instance().getDayOfYear(month, date) - 1;
					Calendar cal = DataReader.Instance().GetCalendar(d);
					if(cal.get(Calendar.YEAR) != DataReader.Instance().GetYear())
					{
						currentTideIndex = lastIndex;
						// At the start of the data year nothing moves and _tideHour stays at -6.
						return;
					}
					setDate(cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.MONTH));
					currentTideIndex = currentTides.heights.length - 1;
				}
				// Computed before any day change only for index 0, where it is false.
				boolean hadHigh = currentTideIndex > 0 && currentTides.heights[currentTideIndex-1] > halfMaxTide;
				if(currentTides.heights[currentTideIndex] < halfMaxTide)
					hadLow = true;
				if(currentTides.heights[currentTideIndex] < halfMaxTide)
					continue;
				if(hadLow && !hadHigh)
					_tideHour = 6;
				else
					continue;

				break;
			} while(true);
		}

		// setTideHour keeps the current zoom.
		iv.setTideHour(_tideHour);
		updateTextFields();
	}

	public void onLaterClick()
	{
		lockedToNow = false;
		
		StreamImageView iv = ((StreamImageView)getView().findViewById(R.id.streamImageView1));
		// At +6 the walk goes forward to the first high water after a low one and shows it at -6.
		if (_tideHour < 6)
		{
			_tideHour++;
		}
		else
		{
			int lastIndex = currentTideIndex;
			boolean hadLow = false;
			do {
				currentTideIndex++;
				if(currentTideIndex >= currentTides.heights.length)
				{
					int d = DataReader.Instance().getDayOfYear(month, date) + 1;
					Calendar cal = DataReader.Instance().GetCalendar(d);
					if(cal.get(Calendar.YEAR) != DataReader.Instance().GetYear())
					{
						currentTideIndex = lastIndex;
						return;
					}
					setDate(cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.MONTH));
					currentTideIndex = 0;
				}
				if(currentTides.heights[currentTideIndex] < halfMaxTide)
					hadLow = true;
				if(currentTides.heights[currentTideIndex] < halfMaxTide)
					continue;
				if(hadLow)
					_tideHour = -6;
				else
					continue;

				break;
			} while(true);
		}

		iv.setTideHour(_tideHour);
		updateTextFields();
	}

	private void updateTextFields()
	{
		UpdateSunMoon();

		((TextView)getView().findViewById(R.id.tsOffset)).setText(TideStream.Instance().getOffsetString(_tideHour));
		// The shown hour is the high water's hour plus the offset, wrapped into 0..23 with the day
		// of year adjusted, e.g. 2115 with +4 gives 01:15 on the next day.
		int h = currentTides.times[currentTideIndex] / 100 + _tideHour;
		int d = DataReader.Instance().getDayOfYear(month, date);
		if(h > 23)
		{
			h -= 24;
			d++;
		}
		if(h < 0)
		{
			h += 24;
			d--;
		}

		Calendar cal = DataReader.Instance().GetCalendar(d);
		int year = cal.get(Calendar.YEAR);
		int dataYear = DataReader.Instance().GetYear();
		showDate = cal.get(Calendar.DAY_OF_MONTH);
		showMonth = cal.get(Calendar.MONTH);
		// Months outside the data year are shifted by twelve
		if(year > dataYear)
		{
			// E.g. January of the next year becomes month 12.
			showMonth += 12;
		}
		if(year < dataYear)
		{
			showMonth -= 12;
		}
		// The minutes shown are those of the high water itself.
		int min = currentTides.times[currentTideIndex] % 100;

		((TextView)getView().findViewById(R.id.tsHour)).setText(String.format("%02d:%02d",h,min));

		((TextView)getView().findViewById(R.id.titlets)).setText(String.format("%s%d %s",
				new Day(new int[] {0, 0, cal.get(Calendar.DAY_OF_WEEK)}, null, null).getDayString(),
				showDate,
				DataReader.Instance().GetMonthString(showMonth)));

		IDetailedViewActivity iactivity = (IDetailedViewActivity)getActivity();
		// getActivity() is null while detached, so the activity update is skipped then; setTime
		// takes minutes since midnight, like getTime.
		if (iactivity != null)
		{
			iactivity.setDate(showDate, showMonth);
			iactivity.setTime(h * 60 + min);
		}
	}

	private void UpdateSunMoon() {
		View view = getView();
		RiseSetView rsv = (RiseSetView)view.findViewById(R.id.tsrisesetsun);
		rsv.SetSunData();
		rsv.invalidate();

		rsv = (RiseSetView)view.findViewById(R.id.tsrisesetmoon);

		// Moon and sun times use the loaded tide day, not showDate.
		int d = DataReader.Instance().getDayOfYear(month, date);
		int mr=DataReader.Instance().getMoonRise(d);
		int ms=DataReader.Instance().getMoonSet(d);
		int m1,m2;
		// m1 is the earlier event, m2 the later; negative values mark a missing event.
		if(mr<ms)
		{m1=mr; m2=ms;}
		else
		{m1=ms; m2=mr;}

		if(mr < 0 && ms < 0)
		{
			rsv.setVisibility(View.INVISIBLE);
			((TextView)view.findViewById(R.id.tsmoon1)).setVisibility(View.INVISIBLE);
			((TextView)view.findViewById(R.id.tsmoon2)).setVisibility(View.INVISIBLE);
		}
		else
		{
			rsv.setVisibility(View.VISIBLE);
			((TextView)view.findViewById(R.id.tsmoon1)).setVisibility(View.VISIBLE);
			((TextView)view.findViewById(R.id.tsmoon2)).setVisibility(View.VISIBLE);
			rsv.SetMoonData(mr < ms, DataReader.Instance().getMoonPhase(d));
			rsv.invalidate();
			TextView t = ((TextView)view.findViewById(R.id.tsmoon1));

			// When only one event exists, the negative one sorts into m1, so only m1 needs the
			// dashes.
			if (m1 < 0) {
				t.setText("----");
			} else {
				t.setText(String.format("%02d:%02d", m1 / 100, m1 % 100));

			}
			((TextView) view.findViewById(R.id.tsmoon2)).setText(String.format("%02d:%02d", m2 / 100, m2 % 100));
		}

		((TextView)view.findViewById(R.id.tssundown)).setText(DataReader.Instance().getSunSet(d));
		((TextView)view.findViewById(R.id.tssunup)).setText(DataReader.Instance().getSunRise(d));
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View v, int pos,
			long id) {
		// The area name comes from the selected row's text, or from the spinner's selected item
		// when no row view is passed.
		setArea(TideStreamArea.getValue(v != null ? ((TextView)v).getText().toString() : ((Spinner)getView().findViewById(R.id.streamSpinner)).getSelectedItem().toString()));
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}
}
