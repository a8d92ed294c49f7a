/*
 * Exercises the tide stream screen for Dover in this year's test pack, with East Channel chosen in
 * setUp. openStreams builds MainListActivity, opens the detail for 10 March, sets the curve's time
 * and picks the streams menu item. It then waits until secondary data is valid and the hour text
 * is filled. Tests read the shown HH:MM back as minutes and step through hours with the Earlier
 * and Later buttons.
 */
package uk.co.ralnetix.tides;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.Calendar;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StreamsTest
{
	Context context;
	DetailedViewActivity detail;

	@Before
	public void setUp() throws Exception
	{
		context = TestApp.reset();
		TestApp.install(context, TestApp.YEAR);
		Preferences.SetTideArea("East Channel");
	}

	/** Opens the streams from the curve of 10 March at a time. */
	TideStreamFragment openStreams(int minutes)
	{
		MainListActivity main = TestApp.start();
		main.OpenDetailView(10, 2);
		Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
		detail = Robolectric.buildActivity(DetailedViewActivity.class, intent).setup().get();
		TestApp.idleFor(100);
		((TideCurveFragment)detail.getFragmentManager().findFragmentById(R.id.details)).setDateTime(10, 2, minutes);
		// The streams fragment replaces the curve in R.id.details, which is why it is looked up
		// again once loading is done.
		TestApp.menu(detail.findViewById(R.id.details), R.id.curvetoolbar, R.id.showstreams);
		// Stream data loads apart from the main table, so both the data and the hour text are
		// awaited.
		TestApp.idleUntil(() -> DataReader.Instance().SecondaryDataIsValid() && TestApp.text(detail, R.id.tsHour).length() > 0);
		return (TideStreamFragment)detail.getFragmentManager().findFragmentById(R.id.details);
	}

	int shownMinutes()
	{
		// tsHour reads HH:MM; 14:30 gives 14 * 60 + 30 = 870.
		String[] hm = TestApp.text(detail, R.id.tsHour).split(":");
		return Integer.parseInt(hm[0]) * 60 + Integer.parseInt(hm[1]);
	}

	static String offset(String port, int hour)
	{
		// %+d always prints a sign: hour 0 gives "HW Dover", 3 gives "HW Dover +3" and -6 gives
		// "HW Dover -6".
		return "HW " + port + (hour == 0 ? "" : String.format(" %+d", hour));
	}

	@Test
	public void opensAtTheTimeAndStepsThroughTheTides()
	{
		TideStreamFragment streams = openStreams(14 * 60 + 30);
		assertEquals(offset("Dover", streams._tideHour), TestApp.text(detail, R.id.tsOffset));
		// The shown hour is a whole tidal hour, so it need only lie within 60 minutes of 14:30.
		assertTrue(TestApp.text(detail, R.id.tsHour), Math.abs(shownMinutes() - (14 * 60 + 30)) <= 60);
		// Taking _tideHour hours off recovers the high water the offset counts from; 15:10 shown
		// at +1 gives 14:10.
		int highWater = shownMinutes() - streams._tideHour * 60;
		// month is 0-based, so index 2 prints as 03 in the YYYYMMDD string.
		assertEquals(TestApp.YEAR + "0310", String.format("%d%02d%02d", TestApp.YEAR, streams.month + 1, streams.date));

		// Each Later click up to +6 moves the shown time by exactly one hour.
		while (streams._tideHour < 6)
		{
			int before = shownMinutes();
			detail.findViewById(R.id.buttonLater).performClick();
			assertEquals(before + 60, shownMinutes());
		}
		assertEquals(offset("Dover", 6), TestApp.text(detail, R.id.tsOffset));
		// One step past +6 turns to -6 of the next high water, which therefore lies six hours
		// after the shown time.
		detail.findViewById(R.id.buttonLater).performClick();
		assertEquals(offset("Dover", -6), TestApp.text(detail, R.id.tsOffset));
		int nextHighWater = shownMinutes() + 6 * 60;
		// The gap between the two high waters must match TidePack.PERIOD within 45 minutes.
		assertEquals("the next high water is a tide later", TidePack.PERIOD, nextHighWater - highWater, 45);

		// Stepping back from -6 returns to +6 of the first high water, six hours after it.
		detail.findViewById(R.id.buttonEarlier).performClick();
		assertEquals(offset("Dover", 6), TestApp.text(detail, R.id.tsOffset));
		assertEquals(highWater + 6 * 60, shownMinutes());
	}

	/**
	 * Native graphics gives real text measurement, so line counts and positions mean something.
	 * The button row and the sun and moon row must each fit side by side within the screen width,
	 * with the hour below the offset.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void rowsReadApartAtPhoneWidth()
	{
		openStreams(14 * 60 + 30);
		View screen = detail.getWindow().getDecorView();
		TestApp.readApart(screen.getWidth(), TestApp.find(screen, R.id.buttonEarlier, R.id.tsOffset, R.id.buttonLater));
		TestApp.readBelow(detail.findViewById(R.id.tsOffset), detail.findViewById(R.id.tsHour));
		TestApp.readApart(screen.getWidth(), TestApp.find(screen, R.id.tssunup, R.id.tsrisesetsun, R.id.tssundown,
				R.id.tsmoon1, R.id.tsrisesetmoon, R.id.tsmoon2));
	}

	@Test
	public void stepsAcrossTheStartAndEndOfAMonth() throws Exception
	{
		TestApp.install(context, 2026);   // Dover's high waters: 04:55 on 1 April, 19:36 on 31 July
		TideStreamFragment streams = openStreams(12 * 60);
		// setDateTime takes day, 0-based month and minutes, so this is Dover's 04:55 high water on
		// 1 April. Five Earlier steps reach 23:55, which is the day before, and the title must
		// roll back to 31 March.
		streams.setDateTime(1, 3, 4 * 60 + 55);
		for (int i = 0; i < 5; i++)
			detail.findViewById(R.id.buttonEarlier).performClick();
		assertEquals("23:55", TestApp.text(detail, R.id.tsHour));
		assertEquals("Tue 31 March 2026", TestApp.text(detail, R.id.titlets));

		// 19:36 on 31 July plus five hours is 00:36, so the title must roll forward into August.
		streams.setDateTime(31, 6, 19 * 60 + 36);
		for (int i = 0; i < 5; i++)
			detail.findViewById(R.id.buttonLater).performClick();
		assertEquals("00:36", TestApp.text(detail, R.id.tsHour));
		assertEquals("Sat 1 August 2026", TestApp.text(detail, R.id.titlets));
	}

	@Test
	public void beforeTheDaysFirstHighWaterByMoreThanSixHoursShowsTheEveningsTide()
	{
		TideStreamFragment streams = openStreams(12 * 60);
		// getDayOfYear takes the 0-based month first, so this is 10 March.
		int dayOfYear = DataReader.Instance().getDayOfYear(2, 10);
		// doverTides gives HHMM, H|L, height per extreme, so a day's first high is field 0 when
		// the day opens with H, else field 3. The loop stops at a day whose first high is at 07:30
		// or later, more than six hours after 00:20.
		while (Integer.parseInt(TestApp.doverTides(dayOfYear)[TestApp.doverTides(dayOfYear)[1].equals("H") ? 0 : 3]) < 730)
			dayOfYear++;
		Calendar day = DataReader.Instance().GetCalendar(dayOfYear);
		streams.setDateTime(day.get(Calendar.DAY_OF_MONTH), day.get(Calendar.MONTH), 20);
		// With the morning high too far ahead, the shown hour must still sit within 31 minutes of
		// 00:20, whether on this side of midnight or the other, i.e. at most 00:51 or at least
		// 23:49.
		assertTrue(TestApp.text(detail, R.id.tsHour), shownMinutes() <= 20 + 31 || shownMinutes() >= 1440 + 20 - 31);
	}

	@Test
	public void solentAreaLoadsPortsmouthAndIsRemembered()
	{
		openStreams(12 * 60);
		((Spinner)detail.findViewById(R.id.streamSpinner)).setSelection(TideStream.TideStreamArea.getIndex("East Solent"));
		TestApp.idleUntil(() -> TestApp.text(detail, R.id.tsOffset).startsWith("HW Portsmouth"));
		assertEquals("East Solent", Preferences.GetTideArea());
		assertEquals(TideStream.TideStreamArea.EastSolent, TideStream.Instance().getArea());
	}

	@Test
	public void goToNowAndBackToTheCurve()
	{
		openStreams(3 * 60);
		Calendar now = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		TestApp.menu(detail.findViewById(R.id.details), R.id.streamstoolbar, R.id.gotonowstreams);
		TideStreamFragment streams = (TideStreamFragment)detail.getFragmentManager().findFragmentById(R.id.details);
		assertEquals(now.get(Calendar.DAY_OF_MONTH), detail.date);
		int minutes = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
		// Adding two days before % 1440 keeps the difference non-negative; shown 00:10 against now
		// 23:50 gives (10 - 1430 + 2880) % 1440 = 20.
		int shown = (shownMinutes() - minutes + 1440 * 2) % 1440;
		assertTrue("the stream hour is the hour now", shown <= 31 || shown >= 1440 - 31);

		TestApp.menu(detail.findViewById(R.id.details), R.id.streamstoolbar, R.id.showtidecurve);
		TideCurveFragment curve = (TideCurveFragment)detail.getFragmentManager().findFragmentById(R.id.details);
		// Going back to the curve carries the activity's time, which must equal the stream time
		// worked out from the fragment's own fields.
		assertEquals(detail.getTime(), curve.time);
		assertEquals(shownMinutes(streams), curve.time);
	}

	int shownMinutes(TideStreamFragment streams)
	{
		// times hold HHMM; high water 1410 at +2 gives 14 * 60 + 120 + 10 = 970, and % 1440 wraps
		// times past midnight.
		return (streams.currentTides.times[streams.currentTideIndex] / 100 * 60 + streams._tideHour * 60 + streams.currentTides.times[streams.currentTideIndex] % 100) % 1440;
	}

	@Test
	public void showsTheSunAndMoonOfTheDay() throws Exception
	{
		// in summer time the moon of 10 June rises and sets after midnight, on 11 June
		Preferences.SetTimeZone("Europe/Dublin");
		String[] lines = TidePack.moonRise(TestApp.YEAR).split("\n");
		// Each edit replaces the nine characters from column 59 to 67 with two four-digit fields.
		// The changed text is written into the installed pack's doverrise.txt before the screen
		// opens.
		lines[8] = lines[8].substring(0, 59) + "1000 1000" + lines[8].substring(68);
		lines[9] = lines[9].substring(0, 59) + "2330 2330" + lines[9].substring(68);
		TidePack.rewrite(new File(context.getFilesDir(), TestApp.sku(TestApp.YEAR) + "DataPack"), "doverrise.txt", String.join("\n", lines) + "\n");
		TideStreamFragment streams = openStreams(12 * 60);
		String[] sunrise = TestApp.text(detail, R.id.tssunup).split(":"), sunset = TestApp.text(detail, R.id.tssundown).split(":");
		assertTrue(Integer.parseInt(sunrise[0]) == 6);
		assertTrue(Integer.parseInt(sunset[0]) == 17 || Integer.parseInt(sunset[0]) == 18);

		int dayOfYear = DataReader.Instance().getDayOfYear(2, 10);
		// The test expects the moon to set 745 minutes after it rises, wrapped at midnight;
		// tsmoon1 shows the earlier of the two times and tsmoon2 the later.
		int rise = TidePack.moonRiseMinutes(TestApp.YEAR, dayOfYear), set = (rise + 745) % 1440;
		assertEquals(String.format("%02d:%02d", Math.min(rise, set) / 60, Math.min(rise, set) % 60), TestApp.text(detail, R.id.tsmoon1));
		assertEquals(String.format("%02d:%02d", Math.max(rise, set) / 60, Math.max(rise, set) % 60), TestApp.text(detail, R.id.tsmoon2));

		// Month index 5 is June. On 10 June the rise and set marker is INVISIBLE rather than GONE,
		// and on 11 June it and both moon times show.
		streams.setDateTime(10, 5, 12 * 60);
		assertEquals(View.INVISIBLE, detail.findViewById(R.id.tsrisesetmoon).getVisibility());
		streams.setDateTime(11, 5, 12 * 60);
		assertEquals(View.VISIBLE, detail.findViewById(R.id.tsrisesetmoon).getVisibility());
		assertEquals(View.VISIBLE, detail.findViewById(R.id.tsmoon1).getVisibility());
		assertEquals(View.VISIBLE, detail.findViewById(R.id.tsmoon2).getVisibility());
	}
}
