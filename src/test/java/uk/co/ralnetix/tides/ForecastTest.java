/*
 * Robolectric tests for the coastal weather forecast screen, run against an XML report built in
 * setUp and served by a local stub server at the tides.forecast.url property. The report holds one
 * validity element and one area for each entry of the forecastarea_array resource. Every field's
 * text is made from its part, tag and area index, such as "f w 3", so assertArea can tell which
 * area the screen is showing.
 */
package uk.co.ralnetix.tides;

import android.content.Context;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ForecastTest
{
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	Context context;
	stubs.PluginServer server;
	String[] areas;

	/**
	 * The eight screen fields, the first four for part f and the last four for part o.
	 */
	static final int[] FIELDS = {R.id.textViewWind1, R.id.textViewSea1, R.id.textViewWeather1, R.id.textViewVisibility1,
		R.id.textViewWind2, R.id.textViewSea2, R.id.textViewWeather2, R.id.textViewVisibility2};
	/**
	 * Element names whose order matches each half of FIELDS, so field i uses TAGS[i % 4].
	 */
	static final String[] TAGS = {"w", "ss", "wt", "v"};

	@Before
	public void setUp() throws Exception
	{
		context = TestApp.reset();
		areas = context.getResources().getStringArray(R.array.forecastarea_array);
		// The fm and To times set the from and until dates asserted in the title below.
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?>\n<report>\n<v fm=\"2026-12-10T06:00:00\" To=\"2026-12-11T06:00:00\"/>\n");
		for (int i = 0; i < areas.length; i++)
		{
			xml.append("<area><bk><h>").append(areas[i]).append("</h>");
			// Each area gets an f block and an o block, and every value inside starts with its
			// block's name.
			for (String part : new String[] {"f", "o"})
			{
				xml.append("<").append(part).append(">");
				for (String tag : TAGS)
					xml.append(String.format("<%s>%s %s %d</%s>", tag, part, tag, i, tag));
				xml.append("</").append(part).append(">");
			}
			xml.append("</bk></area>\n");
		}
		Files.write(new File(temp.getRoot(), "forecast.xml").toPath(), xml.append("</report>\n").toString().getBytes("UTF-8"));
		server = new stubs.PluginServer(temp.getRoot(), 0);
		System.setProperty("tides.forecast.url", server.url("forecast.xml"));
	}

	@After
	public void tearDown()
	{
		server.stop();
	}

	void assertArea(ForecastActivity activity, int area)
	{
		for (int i = 0; i < FIELDS.length; i++)
			assertEquals(String.format("%s %s %d", i < 4 ? "f" : "o", TAGS[i % 4], area), TestApp.text(activity, FIELDS[i]));
	}

	ForecastActivity open()
	{
		ForecastActivity activity = Robolectric.buildActivity(ForecastActivity.class).setup().get();
		// The title is filled only after the report has been fetched and parsed, so waiting for it
		// also waits for the data.
		TestApp.idleUntil(() -> TestApp.text(activity, R.id.textViewForecastTitle).length() > 0);
		return activity;
	}

	@Test
	public void showsTheOverviewAndTheRememberedAreaThenAnother()
	{
		// Area 3 is stored beforehand to check that the screen opens on the remembered area.
		Preferences.SetForecastArea(3);
		ForecastActivity activity = open();
		assertEquals("For coastal areas up to 12 miles offshore from Thursday 10 December 2026 at 0600 UTC until Friday 11 December 2026 at 0600 UTC",
				TestApp.text(activity, R.id.textViewForecastTitle));
		assertEquals(areas.length, WeatherProvider.GetData().size());
		assertEquals(areas[3], WeatherProvider.GetData().get(3).Area);
		assertArea(activity, 3);

		((Spinner)activity.findViewById(R.id.forecastSpinner)).setSelection(5);
		TestApp.idleFor(100);
		assertArea(activity, 5);
		assertEquals(5, Preferences.GetForecastArea());
	}

	@Test
	public void unreachableWebsiteIsReported()
	{
		server.stop();
		Robolectric.buildActivity(ForecastActivity.class).setup();
		TestApp.idleUntil(() -> TestApp.alertTitle() != null);
		assertEquals("Unable to access website", TestApp.alertTitle());
	}

	@Test
	public void areaItemOpensTheSpinner() throws Exception
	{
		ForecastActivity activity = open();
		TestApp.menu(activity.findViewById(R.id.weathertoolbar), R.id.weathertoolbar, R.id.weatherarea);
		// Spinner keeps its popup in a private field, so reflection reads it to check that the
		// menu item opened the popup.
		Field popup = Spinner.class.getDeclaredField("mPopup");
		popup.setAccessible(true);
		Object spinnerPopup = popup.get(activity.findViewById(R.id.forecastSpinner));
		assertTrue((Boolean)spinnerPopup.getClass().getMethod("isShowing").invoke(spinnerPopup));
	}
}
