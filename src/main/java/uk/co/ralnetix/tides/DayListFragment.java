/*
 * Shows a year of tide data as a scrolling list of month headers and days, under a heading with
 * the port, the previous and next tide times and a bar sized to the current tide within today's
 * range. onCreateView inflates the layout and wires the toolbar menu and the port heading.
 * PerformCreate then builds the row click listener and, once DataReader holds valid data,
 * UpdateFields fills the list, selects the day to show and warns when the data year differs from
 * the device year. Most steps read the shared DataReader.Instance() and the time zone from
 * Preferences. onDataLoaded reruns the setup when loading finishes after the view already exists.
 * Row taps and menu actions hand a day and a zero-based month to the host MainListActivity, which
 * shows the detail.
 */
package uk.co.ralnetix.tides;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

public class DayListFragment extends Fragment implements IUpdateable {
	/**
	 * Host activity, stored on attach; the cast requires the host to be a MainListActivity and
	 * throws ClassCastException otherwise.
	 */
	private MainListActivity mainListActivity;
	private static final String ARG_COLUMN_COUNT = "column-count";
	/**
	 * Column count read from the fragment arguments, left at 1 when no arguments are given.
	 */
	private int mColumnCount = 1;

	/**
	 * Rebuilt by each PerformCreate but attached to the list only in UpdateFields, so row taps do
	 * nothing until valid data has filled the table.
	 */
	AdapterView.OnItemClickListener clickListener;

	/**
	 * Titles the summer-time item with the action it will take: with a daylight-saving zone it
	 * offers to disable, otherwise to enable.
	 */
	private void UpdateMenuItems(Menu menu)
	{
		if (Preferences.GetTimeZone().useDaylightTime())
		{
			MenuItem mi = menu.findItem(R.id.setsummer);
			mi.setTitle("Disable Summer Time");
		}
		else
		{
			MenuItem mi = menu.findItem(R.id.setsummer);
			mi.setTitle("Enable Summer Time");
		}

	}
	/**
	 * Mandatory empty constructor for the fragment manager to instantiate the
	 * fragment (e.g. upon screen orientation changes).
	 */
	public DayListFragment() {
	}

	int lastDisplayedDay = -1;
	@Override
	public void TimedUpdate() {
		int day = Calendar.getInstance(Preferences.GetTimeZone()).get(Calendar.DAY_OF_YEAR);
		// Refreshes only while a view exists, since this can be called before onCreateView or
		// after the view is destroyed.
		if (getView()!=null)
		{
			if (lastDisplayedDay!=day)
			{
				lastDisplayedDay = day;
			}
			UpdateTitleFields(getView());
		}
	}

	public void onDataLoaded(){
		// Reruns the setup only if the data is valid and the view already exists; otherwise
		// onCreateView performs it when the view is built.
		View view = getView();
		if (DataReader.Instance().DataIsValid && view!=null) {
			PerformCreate(view);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			mColumnCount = getArguments().getInt(ARG_COLUMN_COUNT);
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		mainListActivity = (MainListActivity)getActivity();
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mainListActivity = (MainListActivity)activity;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		DayListAdapter adapter = (DayListAdapter)((ListView) getView().findViewById(R.id.tideTable)).getAdapter();
		if (adapter!=null) {
			// On a phone the detail opens elsewhere, so coming back clears the highlight; a tablet
			// keeps it because its detail pane still shows that day.
			if (!mainListActivity.isTabletView()) {
				adapter.DeselectItem();
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_day_list, container, false);

		// The tide bar's height depends on the measured height of CurrentTide, so it is recomputed
		// whenever that view is laid out.
		view.findViewById(R.id.CurrentTide).addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
				UpdateTideIndicator(view);
			}
		});
		view.findViewById(R.id.Port).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ShowChangePortMenu(0);
			}
		});

		final Toolbar toolbar = (Toolbar)view.findViewById(R.id.daylisttoolbar);
		toolbar.inflateMenu(R.menu.optionsmenu);
		// Sets the summer-time title from the current zone before the menu is first shown.
		UpdateMenuItems(toolbar.getMenu());

		toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				switch (item.getItemId()) {
					case R.id.changeport:
						ShowChangePortMenu(0);
						return true;

					case R.id.feedback:
						Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:feedback@mail.example"));
						startActivity(Intent.createChooser(mail, "Send Email"));
						break;
					case R.id.gototoday:
						// Ignored until data is valid, because UpdateTable sets the list's adapter
						// only for valid data.
						if (!DataReader.Instance().DataIsValid) return true;
						ListView listView = (ListView) view.findViewById(R.id.tideTable);
						// Today in the chosen zone; month stays zero-based as Calendar gives it,
						// matching the conversion made for tapped rows.
						Calendar cal = Calendar.getInstance(Preferences.GetTimeZone());
						int month = cal.get(Calendar.MONTH);
						int day = cal.get(Calendar.DAY_OF_MONTH);
						int dayOfYear = DataReader.Instance().getDayOfYear(month, day);
						((DayListAdapter) listView.getAdapter()).SelectIndex(month + dayOfYear);
						SetTableSelection(listView,month,day);
						OpenDetailView(day, month);
						return true;
					case R.id.downloaddata:
						MainListActivity mla = (MainListActivity)getActivity();
						mla.ShowPurchaseList();
						return true;

					case R.id.viewforecast:
					{
						Intent openForecastActivity = new Intent(getActivity(), ForecastActivity.class);
						startActivityForResult(openForecastActivity, 0);
						return true;
					}
					case R.id.help:
					{
						Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://help.example/instructions"));
						startActivity(browserIntent);
						return true;
					}
					case R.id.setsummer:
						// Toggles between the fixed GMT zone and Europe/Dublin, which has summer
						// time, so the menu title and the dst label follow useDaylightTime.
						if (Preferences.GetTimeZone().useDaylightTime())
						{
							Preferences.SetTimeZone("GMT");
						}
						else {
							Preferences.SetTimeZone("Europe/Dublin");
						}

						// Clears the secondary data and reloads the port under the new zone, then
						// retitles the menu item to the opposite action.
						DataReader.Instance().ClearSecondaryData();
						MainListActivity activity = (MainListActivity)getActivity();
						activity.LoadCurrentPort();
						Toolbar toolbar = (Toolbar)getView().findViewById(R.id.daylisttoolbar);
						UpdateMenuItems(toolbar.getMenu());
						return true;
					case R.id.about:
						Intent intentAbout = new Intent(getActivity(), AboutActivity.class);
						startActivityForResult(intentAbout, 0);
						return true;
				}
				return false;
			}
		});

		// Runs the data-dependent setup now; if data is not valid yet, onDataLoaded repeats it
		// later.
		PerformCreate(view);

		return view;
	}

	public void OpenMenu()
	{
		((Toolbar)getView().findViewById(R.id.daylisttoolbar)).showOverflowMenu();
	}

	/**
	 * The year is handed to the dialog as its preferred default; the menu and heading pass 0,
	 * while the old-data warning passes the current year.
	 */
	public void ShowChangePortMenu(int preferredDefaultYear)
	{
		PortDialogFragment editDialog = PortDialogFragment.newInstance();
		editDialog.preferredDefaultYear = preferredDefaultYear;
		editDialog.show(getFragmentManager(), "portDlgTag");
	}

	private void PerformCreate(View view)
	{
		clickListener = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Taps are ignored while there is no reader or no valid data.
				if (DataReader.Instance()==null) return;
				if (!DataReader.Instance().DataIsValid) return;
				DayListAdapter dla = (DayListAdapter)parent.getAdapter();
				dla.SelectItem(position, view);
				Day day = (Day)view.getTag();
				// Day rows carry their Day as the view tag and rows without one open nothing; the
				// -1 turns its stored month into the zero-based month Calendar.MONTH uses, so a
				// stored 3 opens month index 2.
				if (day!=null) OpenDetailView(day.date[Day.Date], day.date[Day.Month]-1);
			}
		};

		if (DataReader.Instance().DataIsValid) {
			UpdateFields(view);
		}
	}

	private void OpenDetailView(int date, int month)
	{
		mainListActivity.OpenDetailView(date, month);
	}

	private void UpdateFields(View view) {
		if (DataReader.Instance()==null) return;
		Calendar cal = Calendar.getInstance(Preferences.GetTimeZone());
			UpdateTable(view);
			ListView list = (ListView)view.findViewById(R.id.tideTable);
			list.setOnItemClickListener(clickListener);
			int dataYear = DataReader.Instance().GetYear();
			int currentYear = Calendar.getInstance(Preferences.GetTimeZone()).get(Calendar.YEAR);
			MainListActivity mainListActivity = (MainListActivity)getActivity();

			// Picks the row to show: today when the data covers the current year, 31 December
			// (month 11) when the data is older, and none for a future year. Only the tablet
			// layout also highlights the row and opens its detail.
			if(dataYear == currentYear) {
				int month = cal.get(Calendar.MONTH);
				int day = cal.get(Calendar.DAY_OF_MONTH);
				if (mainListActivity.isTabletView()) {
					int dayOfYear = DataReader.Instance().getDayOfYear(month, day);
					((DayListAdapter) list.getAdapter()).SelectIndex(month + dayOfYear);
					OpenDetailView(day, month);
				}
				SetTableSelection(list,month,day);
			}else if (dataYear<currentYear)
			{
				if (mainListActivity.isTabletView()) {
					int dayOfYear = DataReader.Instance().getDayOfYear(11, 31);
					((DayListAdapter) list.getAdapter()).SelectIndex(11 + dayOfYear);
					OpenDetailView(31, 11);
				}
				SetTableSelection(list, 11, 31);
			}

			UpdateTitleFields(view);

		// Called even when the years match; WarnIncorrectYear then shows nothing.
		WarnIncorrectYear(dataYear, currentYear);
	}

	private void SetTableSelection(ListView list, int month,int day)
	{
		// The list has an extra leading row when a previous year's port exists
		int offset = 0;
		if (DataReader.Instance().GetPreviousYearsPort(getActivity()).length()>0) offset = 1;
		int dayOfYear = DataReader.Instance().getDayOfYear(month,day);
		// Each month has one header row before its days, so adding month skips the headers of
		// earlier months, and offset then skips the optional Previous year row.
		list.setSelection(month + dayOfYear+offset );
		list.smoothScrollToPosition(month + dayOfYear+offset );
	}

	private void WarnIncorrectYear(int dataYear, int currentYear)
	{
		// A dialog appears only for a positive year that differs from the device year; older data
		// offers a remedy, newer data only informs.
		if(dataYear != currentYear&&dataYear>0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			if (dataYear <= currentYear) {
				builder.setTitle("Old Data");
				String [] files = DataReader.Instance().getAvailableDataPacks(getActivity());
				boolean dataExists = false;
				// Searches the installed data packs for one of the current year; if found the user
				// is offered the port dialog preset to that year, otherwise the purchase list.
				for(String filename : files)
				{
					int year = DataPackDataInfo.getYear(filename, getActivity());
					if (year==currentYear)
					{
						dataExists = true;
						break;
					}
				}
				if (dataExists) {
					builder.setMessage("The active port data is for a previous year. Do you want to load a port for the current year?");
					builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							PortDialogFragment editDialog = PortDialogFragment.newInstance();
							editDialog.preferredDefaultYear = currentYear;
							editDialog.show(getFragmentManager(), "portDlgTag");
						}
					});
					builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							//Nothing to do, user chose not to change.
						}
					});
				}
				else
				{
					builder.setMessage("The active port data is for a previous year. Do you want to download data for the current year?");
					builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

							MainListActivity mainListActivity = (MainListActivity)getActivity();
							mainListActivity.ShowPurchaseList();
						}
					});
					builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							//Nothing to do, user chose not to change.
						}
					});
				}
			} else {

				builder.setTitle("Future Year");
				builder.setMessage("This data is for a future year.");
				builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
			}
			builder.show();
		}
	}

	private void UpdateTable(View view) {
		if (!DataReader.Instance().DataIsValid) return;
		if (view!=null) {
			ListView listView = (ListView) view.findViewById(R.id.tideTable);

			// Rows in display order: an optional Previous year link, then for each of the 12
			// months a header followed by that month's days, then an optional Next year link.
			LinkedList<DayOrMonth> DaysAndMonths = new LinkedList<>();

			// This is the same previous-year check that sets the offset in SetTableSelection, so
			// the two must stay in step or selections land one row off.
			if (DataReader.Instance().GetPreviousYearsPort(getActivity()).length()>0)
			{
				DaysAndMonths.add(new DayOrMonth("Previous year", true));
			}

			for (int iMonth = 0; iMonth < 12; iMonth++) {
				DaysAndMonths.add(new DayOrMonth(DataReader.Instance().GetMonthString(iMonth), false));
				List<Day> Days = DataReader.Instance().GetMonthData(iMonth);
				for (int iDay = 0; iDay < Days.size(); iDay++) {
					DaysAndMonths.add(new DayOrMonth(Days.get(iDay)));
				}
			}
			if (DataReader.Instance().GetNextYearsPort(getActivity()).length()>0)
			{
				DaysAndMonths.add(new DayOrMonth("Next year", true));
			}
			// A new adapter replaces the old one on every call, dropping any earlier selection.
			listView.setAdapter(new DayListAdapter(getActivity(), DaysAndMonths));
		}
	}

	public void UpdateTitleFields(View view) {
		if (!DataReader.Instance().DataIsValid) return;
		if (view!=null) {
			// Returns when the layout has no Port view, so none of the lookups below are made.
			if (view.findViewById(R.id.Port)==null) return;
			TextView textView = (TextView) view.findViewById(R.id.Port);

			String dataYearText = Integer.toString((DataReader.Instance().GetYear()));
			// The heading is the port name followed by the data year.
			textView.setText(DataReader.Instance().GetCurrentPort() + " " + dataYearText);

			textView = (TextView) view.findViewById(R.id.PrevTide);
			textView.setText(DataReader.Instance().GetPreviousTideTimeString());

			textView = (TextView) view.findViewById(R.id.NextTide);
			textView.setText(DataReader.Instance().GetNextTideTimeString());

			double currentTide = DataReader.Instance().GetCurrentTide();

			final TextView currentTideView = ((TextView) view.findViewById(R.id.CurrentTide));
			View currentTideBgView = view.findViewById(R.id.CurrentTideBG);
			Calendar today = Calendar.getInstance(Preferences.GetTimeZone());
			// When the device year differs from the data year, the previous, next and current-tide
			// widgets are hidden, though the bar height is still recomputed.
			if(today.get(Calendar.YEAR) != DataReader.Instance().GetYear()) {
				view.findViewById(R.id.NextTide).setVisibility(View.INVISIBLE);
				view.findViewById(R.id.PrevTide).setVisibility(View.INVISIBLE);
				currentTideView.setVisibility(View.INVISIBLE);
				currentTideBgView.setVisibility(View.INVISIBLE);
				UpdateTideIndicator(view);
			}
			else {
				int TideState = DataReader.Instance().GetTideState();
				// Background colour follows the sign of the tide state: positive gives green,
				// negative red, and zero leaves the previous colour.
				if (TideState > 0)
					currentTideBgView.setBackgroundColor(Color.parseColor("#FF029705"));
				else if (TideState < 0)
					currentTideBgView.setBackgroundColor(Color.parseColor("#FFB50205"));
				// One decimal place, so 2.46 shows as "Now   2.5"; the decimal separator follows
				// the default locale.
				currentTideView.setText(String.format("Now   %.1f", currentTide));
				currentTideView.bringToFront();
				view.findViewById(R.id.NextTide).setVisibility(View.VISIBLE);
				view.findViewById(R.id.PrevTide).setVisibility(View.VISIBLE);
				currentTideView.setVisibility(View.VISIBLE);
				currentTideBgView.setVisibility(View.VISIBLE);
			}

			// The label names the time basis: Local Time for a zone with summer time, otherwise
			// GMT.
			if (Preferences.GetTimeZone().useDaylightTime())
			{
				((TextView) view.findViewById(R.id.dst)).setText("Local Time");
			}
			else
			{
				((TextView) view.findViewById(R.id.dst)).setText("GMT");
			}
		}
	}

	private void UpdateTideIndicator(View view)
	{
		if (!DataReader.Instance().DataIsValid) return;
		Calendar today = Calendar.getInstance(Preferences.GetTimeZone());
		// Today's row is read from the loaded data by today's month, whatever year that data is
		// for.
		List<Day> monthData = DataReader.Instance().GetMonthData(today.get(Calendar.MONTH));
		// 29 February in a year whose data has no such day: 28 February's
		Day day =monthData.get(Math.min(today.get(Calendar.DAY_OF_MONTH), monthData.size()) - 1);
		double min = day.heights[0];
		double max = day.heights[0];

		// Finds today's lowest and highest heights, with both starting from the first entry.
		for (int i=0;i<day.heights.length;i++)
		{
			if (day.heights[i]>max)
			{
				max = day.heights[i];
			}
			else if (min>day.heights[i])
			{
				min = day.heights[i];
			}
		}

		double currentTide = DataReader.Instance().GetCurrentTide();

		// Fraction of today's tidal range reached by the current tide
		double level = (currentTide - min) / (max - min);

		final TextView currentTideView = ((TextView) view.findViewById(R.id.CurrentTide));
		View currentTideBgView = view.findViewById(R.id.CurrentTideBG);

		ViewGroup.LayoutParams lp = currentTideBgView.getLayoutParams();

		// The bar fills that fraction of the reading's height: min 0.5, max 4.5 and current 2.5
		// give 0.5, so a 200 px view gets a 100 px bar.
		int height = (int) (currentTideView.getHeight() * level);
		// New params are set only on change, since setLayoutParams requests another layout and
		// this method runs from a layout-change listener.
		if (height != lp.height) {
			lp.height = height;
			currentTideBgView.setLayoutParams(lp);
		}
	}

	/**
	 * Scrolls the list to a day of month and zero-based month; only the tablet layout also
	 * highlights it. Needs the view and a filled adapter to exist.
	 */
	public void setDate(int date, int month)
	{
		View view = getView();
		ListView list = (ListView)view.findViewById(R.id.tideTable);
		boolean isTabletView = ((MainListActivity)getActivity()).isTabletView();
		if (isTabletView) {
			int dayOfYear = DataReader.Instance().getDayOfYear(month, date);
			((DayListAdapter) list.getAdapter()).SelectIndex(month + dayOfYear);
		}

		SetTableSelection(list,month,date);
	}

	public interface OnListFragmentInteractionListener {
		void onListFragmentInteraction(Day item);
	}
}
