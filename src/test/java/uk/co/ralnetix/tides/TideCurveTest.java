/*
 * Robolectric tests of the tide-curve screen. Each test resets the app and installs a data pack
 * for TestApp.YEAR. It then opens a day's detail screen the way the table does, or uses the large
 * layout where the curve sits on the main screen. It drives TideCurveFragment and ChartView
 * through setDateTime, touch events, toolbar menus and dialogs. Private chart fields are read by
 * reflection. Expected heights are recomputed from TidePack's model, so they match the pack the
 * same model wrote.
 */
package uk.co.ralnetix.tides;

import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TideCurveTest
{
	/**
	 * The context TestApp.reset returned; chartOffsetOpensBeforeThereIsTideData deletes the pack
	 * from its files folder.
	 */
	Context context;
	/**
	 * Set by each openDetail call, so it always controls the most recently opened detail activity;
	 * the recreate in the settings test relies on this.
	 */
	ActivityController<DetailedViewActivity> controller;
	/**
	 * Read once per test object, in GMT; tests that open today's detail take its day, month and
	 * minute from here.
	 */
	Calendar now = Calendar.getInstance(TimeZone.getTimeZone("GMT"));

	@Before
	public void setUp() throws Exception
	{
		// Reset comes first so that the pack is installed into the fresh context it returns.
		context = TestApp.reset();
		TestApp.install(context, TestApp.YEAR);
	}

	/**
	 * The field is looked up on ChartView itself, so object must be a ChartView and only fields
	 * declared there are found. A renamed field throws NoSuchFieldException rather than failing an
	 * assertion.
	 */
	static Object field(Object object, String name) throws Exception
	{
		Field field = ChartView.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(object);
	}

	/** The model's height, as the pack stores it (whole cm), at a minute of a day of the year. */
	static double modelHeight(int dayOfYear, int minute)
	{
		// TidePack.height gives metres for port 0 (Dover) at minutes since 2000-01-01 GMT.
		// Multiplying by 100, rounding and dividing by 100.0 keeps whole centimetres; for example
		// 3.8432 becomes 384 cm and so 3.84.
		return Math.round(TidePack.height(0, TidePack.minuteOfYear(TestApp.YEAR, dayOfYear) + minute) * 100) / 100.0;
	}

	/** Opens the detail screen of a day from the table, as a phone does. */
	DetailedViewActivity openDetail(int date, int month)
	{
		// The main list builds the intent and starts it for a result, so the detail activity is
		// rebuilt from that same intent rather than from one made here.
		MainListActivity main = TestApp.start();
		main.OpenDetailView(date, month);
		Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
		controller = Robolectric.buildActivity(DetailedViewActivity.class, intent).setup();
		// Lets work the screen posts during setup run before the caller inspects it.
		TestApp.idleFor(100);
		return controller.get();
	}

	TideCurveFragment curve(android.app.Activity activity)
	{
		// The cast fails if another fragment, such as the streams one, has replaced the curve in
		// R.id.details.
		Fragment fragment = activity.getFragmentManager().findFragmentById(R.id.details);
		return (TideCurveFragment)fragment;
	}

	@Test
	public void showsTheDayAndTheSelectedHeight() throws Exception
	{
		// Months are zero-based, so (10, 2) is 10 March, matching GregorianCalendar(YEAR, 2, 10)
		// and the title below.
		DetailedViewActivity detail = openDetail(10, 2);
		TideCurveFragment fragment = curve(detail);
		// 9 * 60 = 540 minutes after midnight, that is 09:00.
		fragment.setDateTime(10, 2, 9 * 60);
		ChartView chart = (ChartView)detail.findViewById(R.id.chartView);

		Calendar day = new java.util.GregorianCalendar(TestApp.YEAR, 2, 10);
		// GetDayData takes month then date, the reverse of setDateTime's order.
		assertEquals(DataReader.Instance().GetDayData(2, 10), field(chart, "_data"));
		// One sample every five minutes: 1440 / 5 = 288, as TidePack writes them.
		assertEquals(288, ((List<?>)field(chart, "_data")).size());
		// A tolerance of 0.005 m is half a centimetre, the rounding of the stored values.
		assertEquals(modelHeight(day.get(Calendar.DAY_OF_YEAR), 9 * 60), (Double)field(chart, "_selectedTide"), 0.005);
		assertEquals(9 * 60, field(chart, "_progress"));
		assertEquals(day.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, java.util.Locale.UK) + " 10 March " + TestApp.YEAR,
				TestApp.text(detail, R.id.titlecurve));
	}

	@Test
	public void theSelectionStartsAtTheTimeNow()
	{
		DetailedViewActivity detail = openDetail(now.get(Calendar.DAY_OF_MONTH), now.get(Calendar.MONTH));
		int minutes = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
		// Two minutes of slack allow time to pass between reading now and the seek bar being set.
		assertEquals(minutes, ((SeekBar)detail.findViewById(R.id.curveSeek)).getProgress(), 2);
	}

	/**
	 * The large qualifier puts the curve fragment in MainListActivity, so flings there must also
	 * move the table.
	 */
	@Test
	@Config(qualifiers = "large")
	public void flingChangesTheDayAndTheTableFollows() throws Exception
	{
		MainListActivity main = TestApp.start();
		TideCurveFragment fragment = curve(main);
		// 14 June at 10:00.
		fragment.setDateTime(14, 5, 600);
		ChartView chart = (ChartView)main.findViewById(R.id.chartView);

		long t = SystemClock.uptimeMillis();
		// The finger travels 300 px to the left in 20 ms with almost no vertical movement; the
		// test expects this to advance to the next day, 15 June.
		chart.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 400, 100, 0));
		chart.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 250, 101, 0));
		chart.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 100, 102, 0));
		TestApp.idleFor(100);

		assertEquals(DataReader.Instance().GetDayData(5, 15), field(chart, "_data"));
		assertEquals(15, main.date);
		assertEquals(5, main.month);
		ListView list = (ListView)main.findViewById(R.id.tideTable);
		int dayOfYear = DataReader.Instance().getDayOfYear(5, 15);
		// The expected row is the day of the year shifted by 5, as the adapter counts its rows.
		assertEquals(5 + dayOfYear, ((DayListAdapter)list.getAdapter()).selectedIndex);

		// Two right flings from 15 June step back to 13 June.
		fragment.OnRightFling();
		fragment.OnRightFling();
		assertEquals(13, main.date);
		// From 1 January a right fling would leave the pack's year, so the data must stay on that
		// day.
		fragment.setDateTime(1, 0, 600);
		fragment.OnRightFling();
		assertEquals("the curve stays in the data's year", DataReader.Instance().GetDayData(0, 1), field(chart, "_data"));
	}

	@Test
	public void dragFromTheHighlightedTideMovesItWhenLifted()
	{
		// Set before opening so the new chart starts with the highlight shown.
		Preferences.SetShowHighlightedTide(true);
		DetailedViewActivity detail = openDetail(10, 2);
		ChartView chart = (ChartView)detail.findViewById(R.id.chartView);
		// The test assumes the chart maps a height h metres to y = height - 50 - h * yscale. lineY
		// is then the highlight at its starting 3.0 m, the value asserted below.
		float yscale = (float)((chart.getHeight() - 160) / DataReader.Instance().getMaxTideHeight());
		float lineY = chart.getHeight() - 50 - 3.0f * yscale;

		long t = SystemClock.uptimeMillis();
		// The drag rises by two scale steps, taking the line from 3.0 m to 5.0 m.
		chart.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, lineY, 0));
		chart.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_MOVE, 200, lineY - yscale, 0));
		chart.dispatchTouchEvent(MotionEvent.obtain(t, t + 600, MotionEvent.ACTION_MOVE, 200, lineY - 2 * yscale, 0));
		assertEquals("not before the finger lifts", 3.0, Preferences.GetHighlightedTide(), 0.001);
		// Only the lift commits the new height to both the chart and the preferences.
		chart.dispatchTouchEvent(MotionEvent.obtain(t, t + 900, MotionEvent.ACTION_UP, 200, lineY - 2 * yscale, 0));
		assertEquals(5.0, chart.highlightedTide, 0.05);
		assertEquals(5.0, Preferences.GetHighlightedTide(), 0.05);
	}

	@Test
	public void streamsOpenAtTheSelectedTime()
	{
		DetailedViewActivity detail = openDetail(10, 2);
		// 14:30 on 10 March.
		curve(detail).setDateTime(10, 2, 14 * 60 + 30);
		TestApp.menu(detail.findViewById(R.id.details), R.id.curvetoolbar, R.id.showstreams);
		// Streams need the secondary data, which loads separately, so the test waits for it and
		// then for the screen to draw.
		TestApp.idleUntil(() -> DataReader.Instance().SecondaryDataIsValid());
		TestApp.idleFor(200);

		assertTrue(detail.getFragmentManager().findFragmentById(R.id.details) instanceof TideStreamFragment);
		// The offset names one of the pack's two standard ports, and the hour may round to either
		// side of 14:30.
		assertTrue(TestApp.text(detail, R.id.tsOffset).startsWith("HW Portsmouth") || TestApp.text(detail, R.id.tsOffset).startsWith("HW Dover"));
		assertTrue(TestApp.text(detail, R.id.tsHour).startsWith("14:") || TestApp.text(detail, R.id.tsHour).startsWith("15:"));
	}

	@Test
	public void settingsAndChartOffsetChangeTheChartAndAreSaved() throws Exception
	{
		DetailedViewActivity detail = openDetail(now.get(Calendar.DAY_OF_MONTH), now.get(Calendar.MONTH));
		ChartView chart = (ChartView)detail.findViewById(R.id.chartView);
		TestApp.menu(detail.findViewById(R.id.details), R.id.curvetoolbar, R.id.settings);
		Dialog settings = ShadowDialog.getLatestDialog();
		((SeekBar)settings.findViewById(R.id.settingsOffsetSeek)).setProgress(120);
		((SeekBar)settings.findViewById(R.id.settingsKeelSeek)).setProgress(15);
		assertEquals(2.0, chart.tideHeightOffset, 0.001);
		assertEquals(1.5, chart.keelOffset, 0.001);
		assertEquals(2.0, Preferences.GetChartOffset(), 0.001);
		assertEquals(1.5, Preferences.GetKeelDepth(), 0.001);
		settings.findViewById(R.id.settingsCloseButton).performClick();

		TestApp.menu(detail.findViewById(R.id.details), R.id.curvetoolbar, R.id.highlighttide);
		assertTrue(chart.showHighlightedTide);
		assertTrue(Preferences.GetShowHighlightedTide());

		TestApp.menu(detail.findViewById(R.id.details), R.id.curvetoolbar, R.id.chartoffset);
		Dialog offset = ShadowDialog.getLatestDialog();
		// The dialog opens showing the offset saved just before.
		assertEquals("2.0", ((TextView)offset.findViewById(R.id.codoffsetedit)).getText().toString());
		// One big step up and one small step down take 2.0 to 2.9, so the two steps differ by 0.9
		// m.
		offset.findViewById(R.id.codButtonaddbig).performClick();
		offset.findViewById(R.id.codButtonminussmall).performClick();
		assertEquals(2.9, chart.tideHeightOffset, 0.001);
		assertEquals(2.9, Preferences.GetChartOffset(), 0.001);
		offset.findViewById(R.id.codButtonOK).performClick();
		assertTrue(!offset.isShowing());

		// a new screen starts with what was saved
		DetailedViewActivity again = openDetail(now.get(Calendar.DAY_OF_MONTH), now.get(Calendar.MONTH));
		ChartView chart2 = (ChartView)again.findViewById(R.id.chartView);
		assertEquals(2.9, chart2.tideHeightOffset, 0.001);
		assertEquals(1.5, chart2.keelOffset, 0.001);
		assertTrue(chart2.showHighlightedTide);

		// the settings dialog outlives its screen being made anew, as on turning the phone
		TestApp.menu(again.findViewById(R.id.details), R.id.curvetoolbar, R.id.settings);
		// The dialog opened before recreation must still write the keel depth afterwards; progress
		// 5 gives 0.5 m.
		controller.recreate();
		TestApp.idleFor(100);
		((SeekBar)ShadowDialog.getLatestDialog().findViewById(R.id.settingsKeelSeek)).setProgress(5);
		assertEquals(0.5, Preferences.GetKeelDepth(), 0.001);
	}

	@Test
	public void chartOffsetOpensBeforeThereIsTideData()
	{
		// Removing the installed pack leaves no tide data; the intent is built directly with the
		// DATE and MONTH extras the main list would send.
		new File(context.getFilesDir(), TestApp.sku(TestApp.YEAR) + "DataPack").delete();
		Intent intent = new Intent(context, DetailedViewActivity.class).putExtra("DATE", 10).putExtra("MONTH", 2);
		DetailedViewActivity detail = Robolectric.buildActivity(DetailedViewActivity.class, intent).setup().get();
		TestApp.menu(detail.findViewById(R.id.details), R.id.curvetoolbar, R.id.chartoffset);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void chartOffsetFieldsShowTheHeightThenAndTheLowestUntilThen()
	{
		int minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
		DetailedViewActivity detail = openDetail(now.get(Calendar.DAY_OF_MONTH), now.get(Calendar.MONTH));
		// 1435 minutes is 23:55, the last five-minute sample of the day.
		curve(detail).setDateTime(now.get(Calendar.DAY_OF_MONTH), now.get(Calendar.MONTH), 1435);
		Preferences.SetChartOffset(1.0f);
		TestApp.menu(detail.findViewById(R.id.details), R.id.curvetoolbar, R.id.chartoffset);
		Dialog offset = ShadowDialog.getLatestDialog();

		int dayOfYear = now.get(Calendar.DAY_OF_YEAR);
		double lowest = 100;
		// The scan starts at the first sample at or after now, since (minute + 4) / 5 * 5 rounds
		// up; for example 613 becomes 615. The starting value of 100 m exceeds any model height.
		for (int m = (minute + 4) / 5 * 5; m <= 1435; m += 5)
			lowest = Math.min(lowest, modelHeight(dayOfYear, m));
		// The field shows the model height plus the 1.0 m offset set above, to one decimal, hence
		// the tolerance of 0.051.
		assertEquals(modelHeight(dayOfYear, 1435) + 1, Double.parseDouble(((TextView)offset.findViewById(R.id.codcurrent)).getText().toString()), 0.051);
		// From 23:55 on the loop runs no samples and lowest stays at 100, so this check is
		// skipped.
		if (minute < 1435)
			assertEquals(lowest + 1, Double.parseDouble(((TextView)offset.findViewById(R.id.codlowest)).getText().toString()), 0.051);
	}
}
