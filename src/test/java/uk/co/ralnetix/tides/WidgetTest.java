/*
 * Robolectric tests of the home-screen widget. Each test resets the app and installs one or two
 * years' packs. It then creates a widget with the loading layout through the shadow
 * AppWidgetManager and waits until the port field has text before checking it. The checks cover
 * today's date and tides, the colour of the current tide, the refresh alarm, the click into the
 * main list, the layout at 250 dp, and the message shown when the loaded data is not this year's.
 */
package uk.co.ralnetix.tides;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest
{
	Context context;
	ShadowAppWidgetManager widgets;
	/**
	 * Id of the widget addWidget last created; widgetWhenLoaded polls that id.
	 */
	int id;

	@Before
	public void setUp() throws Exception
	{
		context = TestApp.reset();
		widgets = shadowOf(AppWidgetManager.getInstance(context));
	}

	static String text(View widget, int textView)
	{
		return ((TextView)widget.findViewById(textView)).getText().toString();
	}

	View addWidget()
	{
		id = widgets.createWidget(Widget.class, R.layout.widgetlayoutloading);
		return widgets.getViewFor(id);
	}

	View widgetWhenLoaded()
	{
		// The view is fetched afresh on each check because updates replace it. The null check
		// comes first because the loading layout has no WidgetPort.
		TestApp.idleUntil(() -> widgets.getViewFor(id).findViewById(R.id.WidgetPort) != null
				&& text(widgets.getViewFor(id), R.id.WidgetPort).length() > 0);
		return widgets.getViewFor(id);
	}

	@Test
	public void showsLoadingThenTodaysTidesAndSetsTheAlarm() throws Exception
	{
		TestApp.install(context, TestApp.YEAR);
		View loading = addWidget();
		// The loading layout is a lone TextView, so the cast holds.
		assertEquals("Loading tide data...", ((TextView)loading).getText().toString());
		View widget = widgetWhenLoaded();

		Calendar now = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		String[] tides = TestApp.doverTides(now.get(Calendar.DAY_OF_YEAR));
		assertEquals("Dover", text(widget, R.id.WidgetPort));
		// Day takes a one-based month.
		assertEquals(new Day(new int[] {now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH), now.get(Calendar.DAY_OF_WEEK)}, null, null).getDateString(),
				text(widget, R.id.Widgetdate));
		assertEquals(tides[0], text(widget, R.id.WidgettextView1));
		assertEquals(tides[2], text(widget, R.id.WidgettextView2));
		assertEquals(tides[6], text(widget, R.id.WidgettextView5));
		assertTrue(text(widget, R.id.WidgetmoonOffset).startsWith("Range: "));
		// For example "1423    4.1": the current hour, two minute digits, four spaces and a
		// one-decimal height.
		assertTrue(text(widget, R.id.WidgetCurrentTide).matches(String.format("%02d\\d\\d    \\d\\.\\d", now.get(Calendar.HOUR_OF_DAY))));
		int state = DataReader.Instance().GetTideState();
		// Green when the tide state is positive, red otherwise, as ARGB colours.
		assertEquals(state > 0 ? 0xFF44FF44 : 0xFFFF4444, ((TextView)widget.findViewById(R.id.WidgetCurrentTide)).getCurrentTextColor());

		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager)context.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		// 300000 ms is a refresh every five minutes.
		assertEquals(300000, alarm.interval);
		assertEquals(Widget.UpdateReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

		widget.findViewById(R.id.WidgetLayout).performClick();
		Intent started = shadowOf((Application)context).getNextStartedActivity();
		assertEquals(MainListActivity.class.getName(), started.getComponent().getClassName());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void eachTideReadsApartAtTheWidgetsWidth() throws Exception
	{
		TestApp.install(context, TestApp.YEAR);
		addWidget();
		// 250 dp converted to pixels.
		int width = (int)(250 * context.getResources().getDisplayMetrics().density);
		View widget = TestApp.layOut(widgetWhenLoaded(), width);
		TestApp.readApart(width, TestApp.find(widget, R.id.WidgettextView1, R.id.WidgettextView2));
		TestApp.readApart(width, TestApp.find(widget, R.id.WidgettextView5, R.id.WidgettextView6));
	}

	@Test
	public void anotherYearsDataIsNotToday() throws Exception
	{
		// Only next year's pack is installed, so there is no data for today.
		TestApp.install(context, TestApp.YEAR + 1);
		addWidget();
		assertEquals("Today's Data Not Available", text(widgetWhenLoaded(), R.id.WidgetPort));
	}

	@Test
	public void alarmBroadcastRefreshesTheWidget() throws Exception
	{
		TestApp.install(context, TestApp.YEAR, TestApp.YEAR + 1);
		addWidget();
		assertEquals("Dover", text(widgetWhenLoaded(), R.id.WidgetPort));

		// Switching to next year's port and reloading changes nothing on screen until the alarm's
		// broadcast refreshes the widget.
		Preferences.SetCurrentPort("Dover " + (TestApp.YEAR + 1));
		DataReader.Instance().LoadCurrentPortData(null, context, true);
		TestApp.idleUntil(() -> DataReader.Instance().DataIsValid);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager)context.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		context.sendBroadcast(shadowOf(alarm.operation).getSavedIntent());
		TestApp.idleFor(100);
		assertEquals("Today's Data Not Available", text(widgets.getViewFor(id), R.id.WidgetPort));
	}
}
