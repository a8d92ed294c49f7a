/*
 * Checks how the main screen opens on a first start, once with a pack installed but About unseen
 * and once with nothing installed. Each test begins with TestApp.reset, so the DataReader
 * singleton and the manifest cache start empty.
 */
package uk.co.ralnetix.tides;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest
{
	Context context;

	@Before
	public void setUp() throws Exception
	{
		context = TestApp.reset();
	}

	@Test
	public void firstRunShowsAboutThenTheTable() throws Exception
	{
		TestApp.install(context, TestApp.YEAR);
		// install marks About as seen, so writing aboutSeen false into the preferences file undoes
		// it and makes MainListActivity ask for About first.
		context.getSharedPreferences("absolute.tides.preferences", 0).edit().putBoolean("aboutSeen", false).commit();

		MainListActivity main = Robolectric.buildActivity(MainListActivity.class).setup().get();
		Intent aboutIntent = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(AboutActivity.class.getName(), aboutIntent.getComponent().getClassName());

		ActivityController<AboutActivity> about = Robolectric.buildActivity(AboutActivity.class, aboutIntent).setup();
		assertEquals("4.3.14.447", TestApp.text(about.get(), R.id.textViewVersion));
		about.get().findViewById(R.id.OKbutton).performClick();
		assertTrue(about.get().isFinishing());
		assertTrue(Preferences.GetAboutSeen());

		// The port's data is awaited only after About's OK result reaches the main activity.
		shadowOf(main).receiveResult(aboutIntent, Activity.RESULT_OK, null);
		TestApp.waitForData();
		assertEquals("Dover " + TestApp.YEAR, TestApp.text(main, R.id.Port));
	}

	@Test
	public void noDataShowsNoDataFound() throws Exception
	{
		// About is marked seen but no pack is installed, so loading finds nothing; 300 ms of
		// looper time lets the alert appear.
		Preferences.SetAboutSeen();
		Robolectric.buildActivity(MainListActivity.class).setup();
		TestApp.idleFor(300);
		assertEquals("No Data Found", TestApp.alertTitle());
		assertFalse(DataReader.Instance().DataIsValid);
	}
}
