/*
 * Checks the main day table, its row contents, year rows, day clicks, layout and the toolbar menu,
 * with packs installed for this year and next. Each month gets a header row ahead of its days and
 * one year row closes the list. A day's position is therefore its day of year plus its 0-based
 * month: 3 February is day 34 plus 1, i.e. 35, the 3 + 32 used below. Rows are built straight from
 * the adapter and clicked through the ListView.
 */
package uk.co.ralnetix.tides;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TableTest
{
	Context context;
	Calendar now = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
	int today = now.get(Calendar.DAY_OF_YEAR);
	/**
	 * For 1 January this gives 1 + 0 = 1, the row right after January's header at 0.
	 */
	int position = today + now.get(Calendar.MONTH); // a header row for each month before

	@Before
	public void setUp() throws Exception
	{
		context = TestApp.reset();
		TestApp.install(context, TestApp.YEAR, TestApp.YEAR + 1);
	}

	static ListView table(Activity activity)
	{
		return (ListView)activity.findViewById(R.id.tideTable);
	}

	static View row(Activity activity, int position)
	{
		// A fresh row comes from the adapter, not an on-screen child, so any position can be read
		// without scrolling.
		return table(activity).getAdapter().getView(position, null, table(activity));
	}

	static String text(View view, int id)
	{
		return ((TextView)view.findViewById(id)).getText().toString();
	}

	static View click(Activity activity, int position)
	{
		ListView list = table(activity);
		View row = row(activity, position);
		// position is passed as both position and id; the 100 ms idle lets the work the click
		// listener posts run.
		list.performItemClick(row, position, position);
		TestApp.idleFor(100);
		return row;
	}

	@Test
	public void tableShowsMonthsDaysTodayAndTheHeader()
	{
		MainListActivity main = TestApp.start();
		int days = new GregorianCalendar(TestApp.YEAR, 1, 1).getActualMaximum(Calendar.DAY_OF_YEAR);
		// Twelve month headers, one row per day, and the closing year row.
		assertEquals(12 + days + 1, table(main).getAdapter().getCount());
		assertEquals("January " + TestApp.YEAR, text(row(main, 0), R.id.titleMonth));
		// January's header is at 0 and its 31 days at 1 to 31, so February's header is at 32.
		assertEquals("February " + TestApp.YEAR, text(row(main, 32), R.id.titleMonth));
		assertEquals("Next year", text(row(main, 12 + days), R.id.titleNextYear));

		View todayRow = row(main, position);
		// textView1 to 3 show the first time, the first height and the second time; textView7
		// shows field 9, the fourth time, or stays empty when the day has fewer extremes.
		String[] tides = TestApp.doverTides(today);
		assertEquals("*Today", text(todayRow, R.id.date));
		assertEquals(tides[0], text(todayRow, R.id.textView1));
		assertEquals(tides[2], text(todayRow, R.id.textView2));
		assertEquals(tides[3], text(todayRow, R.id.textView3));
		assertEquals(tides.length > 9 ? tides[9] : "", text(todayRow, R.id.textView7));
		assertTrue(text(todayRow, R.id.moonOffset).matches("Range: \\d\\.\\dm"));
		MoonView moon = (MoonView)todayRow.findViewById(R.id.moonIcon);
		assertEquals(View.VISIBLE, moon.getVisibility());
		assertEquals(DataReader.Instance().getMoonPhase(today), moon.MoonPhase);
		// The row before today is greyed and the row after is white, checked only where such a day
		// exists this year.
		if (today > 1)
			assertEquals(0xFFaaaaaa, ((TextView)row(main, position - 1).findViewById(R.id.date)).getCurrentTextColor());
		if (today < days - 1)
			assertEquals(0xFFFFFFFF, ((TextView)row(main, position + 1).findViewById(R.id.date)).getCurrentTextColor());

		assertEquals("Dover " + TestApp.YEAR, TestApp.text(main, R.id.Port));
		assertEquals("GMT", TestApp.text(main, R.id.dst));
		int minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
		String previous = null, next = null;
		// Collects the last extreme at or before now and the first one after it, from yesterday to
		// tomorrow. Times count minutes from today's midnight, so 1830 yesterday is 1110 - 1440 =
		// -330. shown copies the PrevTide and NextTide format: HHMM, three spaces, height.
		for (int d = Math.max(1, today - 1); d <= Math.min(days, today + 1); d++)
		{
			String[] day = TestApp.doverTides(d);
			for (int i = 0; i < day.length; i += 3)
			{
				int time = Integer.parseInt(day[i]) / 100 * 60 + Integer.parseInt(day[i]) % 100 + (d - today) * 1440;
				String shown = day[i] + "   " + day[i + 2];
				if (time <= minute)
					previous = shown;
				else if (next == null && time >= minute)
					next = shown;
			}
		}
		assertEquals(previous, TestApp.text(main, R.id.PrevTide));
		assertEquals(next, TestApp.text(main, R.id.NextTide));
		// The expected height is taken at now rounded to five minutes; minute 872 gives
		// round(174.4) * 5 = 870.
		double height = TidePack.height(0, TidePack.minuteOfYear(TestApp.YEAR, today) + Math.round(minute / 5.0) * 5);
		assertTrue(TestApp.text(main, R.id.CurrentTide).startsWith("Now   "));
		// substring(6) skips "Now" and three spaces, and the height may be off by 0.06.
		assertEquals(height, Double.parseDouble(TestApp.text(main, R.id.CurrentTide).substring(6)), 0.06);
		// substring(7) skips the four-digit time and three spaces to reach each height; a rise
		// picks the first colour and a fall the second.
		boolean rising = Double.parseDouble(next.substring(7)) > Double.parseDouble(previous.substring(7));
		assertEquals(rising ? 0xFF029705 : 0xFFB50205,
				((ColorDrawable)main.findViewById(R.id.CurrentTideBG).getBackground()).getColor());
	}

	@Test
	public void extremeTidesKeepAlternatingHighsAndLowsAtMostFour()
	{
		// Given 5.0, 5.2, 1.0, 6.0, 1.2, 0.8, the expected indices 1, 2, 3, 5 keep 5.2 over 5.0
		// and 0.8 over 1.2, so highs and lows alternate.
		Day day = new Day(new int[] {1, 1, 1}, new int[] {100, 200, 600, 1200, 1800, 2300}, new double[] {5.0, 5.2, 1.0, 6.0, 1.2, 0.8});
		assertEquals(java.util.Arrays.asList(1, 2, 3, 5), DayListAdapter.GetExtremeTides(day));

		// five points that reduce to one high and one low: a row of two tides
		MainListActivity main = TestApp.start();
		// Month index 2, list index 9 is 10 March; its arrays are replaced in place, so the row
		// built next shows them.
		day = DataReader.Instance().GetMonthData(2).get(9);
		day.times = new int[] {100, 200, 300, 1400, 1500};
		day.heights = new double[] {5.0, 4.9, 4.8, 1.0, 1.1};
		// Five points fold to the 0100 high and the 1400 low, so textView5 and textView7 stay
		// empty.
		View row = row(main, DataReader.Instance().getDayOfYear(2, 10) + 2);
		assertEquals("0100", text(row, R.id.textView1));
		assertEquals("1400", text(row, R.id.textView3));
		assertEquals("", text(row, R.id.textView5));
		assertEquals("", text(row, R.id.textView7));
	}

	@Test
	public void yearRowsLoadTheOtherYearsPort()
	{
		MainListActivity main = TestApp.start();
		// In this year's table the last row is the year row, and clicking it loads next year's
		// pack.
		click(main, table(main).getAdapter().getCount() - 1);
		TestApp.idleUntil(() -> DataReader.Instance().DataIsValid && DataReader.Instance().GetYear() == TestApp.YEAR + 1);
		TestApp.idleFor(200);
		assertEquals("Dover " + (TestApp.YEAR + 1), TestApp.text(main, R.id.Port));
		assertEquals("Dover " + (TestApp.YEAR + 1), Preferences.GetCurrentPort());
		// In next year's table the year row is first and reads Previous year; clicking it brings
		// this year back.
		assertEquals("Previous year", text(row(main, 0), R.id.titleNextYear));

		click(main, 0);
		TestApp.idleUntil(() -> DataReader.Instance().DataIsValid && DataReader.Instance().GetYear() == TestApp.YEAR);
		TestApp.idleFor(200);
		assertEquals("Dover " + TestApp.YEAR, TestApp.text(main, R.id.Port));
	}

	@Test
	public void tappingADayOpensItsDetail()
	{
		MainListActivity main = TestApp.start();
		click(main, 3 + 32); // 3 February
		Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(DetailedViewActivity.class.getName(), intent.getComponent().getClassName());
		// The MONTH extra is 0-based, so 1 is February.
		assertEquals(3, intent.getIntExtra("DATE", -1));
		assertEquals(1, intent.getIntExtra("MONTH", -1));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void rowsReadOnTwoLinesAtPhoneWidth()
	{
		// With native graphics the list fills the window. For today's row and 3 February's, the
		// date, moon icon and range must fit on one line, and the eight tide fields on a second
		// line below the date.
		MainListActivity main = TestApp.start();
		int width = table(main).getWidth();
		assertEquals(main.getWindow().getDecorView().getWidth(), width);
		for (int at : new int[] {position, 3 + 32})
		{
			View row = TestApp.layOut(row(main, at), width);
			TestApp.readApart(width, TestApp.find(row, R.id.date, R.id.moonIcon, R.id.moonOffset));
			TestApp.readApart(width, TestApp.find(row, R.id.textView1, R.id.textView2, R.id.textView3, R.id.textView4,
					R.id.textView5, R.id.textView6, R.id.textView7, R.id.textView8));
			TestApp.readBelow(row.findViewById(R.id.date), row.findViewById(R.id.textView1));
		}
	}

	/**
	 * The large qualifier gives a curve in R.id.details beside the table, starting on today.
	 * Clicking 3 February moves the curve there and colours the row's texts with selectedText.
	 * mainArrow folds the titles pane to 0 and restores it to 400 dp turned into pixels.
	 */
	@Test
	@Config(qualifiers = "large")
	public void largeScreenShowsTheCurveBesideTheTableAndFoldsIt()
	{
		MainListActivity main = TestApp.start();
		TideCurveFragment curve = (TideCurveFragment)main.getFragmentManager().findFragmentById(R.id.details);
		assertEquals(now.get(Calendar.DAY_OF_MONTH), curve.date);

		View selected = click(main, 3 + 32);
		for (int id : new int[] {R.id.date, R.id.textView1, R.id.moonOffset})
			assertEquals(DayListAdapter.selectedText, ((TextView)selected.findViewById(id)).getCurrentTextColor());
		assertEquals(3, ((TideCurveFragment)main.getFragmentManager().findFragmentById(R.id.details)).date);
		assertTrue(TestApp.text(main, R.id.titlecurve).contains(" 3 February"));

		View titles = main.findViewById(R.id.titles);
		main.findViewById(R.id.mainArrow).performClick();
		assertEquals(0, titles.getLayoutParams().width);
		main.findViewById(R.id.mainArrow).performClick();
		assertEquals((int)(400 * main.getResources().getDisplayMetrics().density), titles.getLayoutParams().width);
	}

	@Test
	public void menuItemsDoTheirJobs()
	{
		MainListActivity main = TestApp.start();
		View root = main.findViewById(R.id.titles);
		Toolbar toolbar = (Toolbar)main.findViewById(R.id.daylisttoolbar);

		// Go to today opens the detail for today's date, with the month 0-based as Calendar gives
		// it.
		TestApp.menu(root, R.id.daylisttoolbar, R.id.gototoday);
		Intent detail = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(now.get(Calendar.DAY_OF_MONTH), detail.getIntExtra("DATE", -1));
		assertEquals(now.get(Calendar.MONTH), detail.getIntExtra("MONTH", -1));

		// Summer time switches between Europe/Dublin and GMT and relabels the item; the table
		// reloads, so data is awaited after each switch.
		TestApp.menu(root, R.id.daylisttoolbar, R.id.setsummer);
		TestApp.waitForData();
		assertEquals("Europe/Dublin", Preferences.GetTimeZone().getID());
		assertEquals("Disable Summer Time", toolbar.getMenu().findItem(R.id.setsummer).getTitle());
		TestApp.menu(root, R.id.daylisttoolbar, R.id.setsummer);
		TestApp.waitForData();
		assertEquals("GMT", Preferences.GetTimeZone().getID());
		assertEquals("Enable Summer Time", toolbar.getMenu().findItem(R.id.setsummer).getTitle());

		TestApp.menu(root, R.id.daylisttoolbar, R.id.feedback);
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// Feedback wraps a mailto SENDTO intent in a chooser, which carries it in EXTRA_INTENT.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto", mail.getData().getScheme());

		TestApp.menu(root, R.id.daylisttoolbar, R.id.help);
		Intent help = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, help.getAction());
		assertEquals("https://help.example/instructions", help.getDataString());

		TestApp.menu(root, R.id.daylisttoolbar, R.id.about);
		assertEquals(AboutActivity.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
		TestApp.menu(root, R.id.daylisttoolbar, R.id.viewforecast);
		assertEquals(ForecastActivity.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());

		TestApp.menu(root, R.id.daylisttoolbar, R.id.downloaddata);
		TestApp.idleUntil(() -> "Select Tidal Data".equals(TestApp.alertTitle()));
		// The download list is dismissed so it stays out of the way of the next item.
		TestApp.alert().dismiss();

		TestApp.menu(root, R.id.daylisttoolbar, R.id.changeport);
		assertNotNull(main.getFragmentManager().findFragmentByTag("portDlgTag"));

		assertFalse(toolbar.isOverflowMenuShowing());
		// The hardware menu key must open the toolbar's overflow menu.
		main.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		TestApp.idleFor(100);
		assertTrue(toolbar.isOverflowMenuShowing());
	}
}
