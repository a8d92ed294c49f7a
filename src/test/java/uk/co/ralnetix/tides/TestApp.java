package uk.co.ralnetix.tides;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the tests share: a clean app, installed packs, and running the main looper until work is done. */
public class TestApp
{
	/**
	 * Taken in GMT once, when the class loads; the packs the tests write are for this year.
	 */
	static final int YEAR = Calendar.getInstance(TimeZone.getTimeZone("GMT")).get(Calendar.YEAR);

	/** Forgets what an earlier test left in the app's statics and points its servers at nothing. */
	static Context reset() throws Exception
	{
		// Cleared by reflection so the next Instance() builds a fresh reader.
		setStatic(DataReader.class, "instance", null);
		((HashMap<?, ?>)getStatic(DataPackDataInfo.class, "manifestCache")).clear();
		com.android.billingclient.api.BillingClient.clearPurchases();
		// Both point where nothing answers, so no test reaches the network; a test wanting a
		// server sets its own URL after reset(), as Start does.
		System.setProperty("tides.manifest.url", "http://127.0.0.1:9/tidetablemanifest.txt");
		System.setProperty("tides.forecast.url", "http://127.0.0.1:9/forecast.xml");
		Context context = RuntimeEnvironment.getApplication();
		Preferences.Init(context);
		return context;
	}

	static String sku(int year)
	{
		return "uk_tides_" + year;
	}

	/** Installs a pack as a download would, About already seen, and makes its first port current. */
	static void install(Context context, int... years) throws Exception
	{
		List<DataPackItem> items = new ArrayList<DataPackItem>();
		for (int year : years)
		{
			// The installed copy is named SKU + "DataPack"; Start serves a download as SKU +
			// ".zip".
			TidePack.write(new File(context.getFilesDir(), sku(year) + "DataPack"), year, 1);
			items.add(new DataPackItem(sku(year), "UK Tides " + year, "http://127.0.0.1:9/" + sku(year), 1));
		}
		Preferences.SetSupportedSKUs(items);
		Preferences.SetInstalledSKUs(items);
		Preferences.SetAboutSeen();
		// years must not be empty; the first year's Dover becomes current.
		Preferences.SetCurrentPort("Dover " + years[0]);
	}

	static void setStatic(Class<?> type, String name, Object value) throws Exception
	{
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	static Object getStatic(Class<?> type, String name) throws Exception
	{
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(null);
	}

	/** Runs the main looper, letting background tasks finish, until the condition holds. */
	static void idleUntil(BooleanSupplier condition)
	{
		// Twenty seconds, after which the assert fails with "timed out".
		long end = System.currentTimeMillis() + 20000;
		while (true)
		{
			shadowOf(Looper.getMainLooper()).idle();
			// Checked after each idle, so a condition already true returns without sleeping.
			if (condition.getAsBoolean())
				return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			try
			{
				// Gives background threads time to post their results.
				Thread.sleep(20);
			}
			catch (InterruptedException e)
			{
				throw new RuntimeException(e);
			}
		}
	}

	static void idleFor(long millis)
	{
		long end = System.currentTimeMillis() + millis;
		// Always idles at least once, even for 0 ms.
		idleUntil(() -> System.currentTimeMillis() > end);
	}

	static void waitForData()
	{
		// Instance() is checked for null, as the reader may not exist yet.
		idleUntil(() -> DataReader.Instance() != null && DataReader.Instance().DataIsValid);
		// Lets UI work posted after the data turns valid run.
		idleFor(100);
	}

	/** Dover's highs and lows on a day of this year in the packs the tests make: HHMM, H|L, height, ... */
	static String[] doverTides(int dayOfYear)
	{
		// Entries come in threes; a day with four extremes gives 12, the fourth time at index 9.
		return TidePack.extremes(0, TidePack.minuteOfYear(YEAR, dayOfYear)).split(",");
	}

	/** Starts the app as the launcher would and waits for the current port's data. */
	static MainListActivity start()
	{
		MainListActivity activity = Robolectric.buildActivity(MainListActivity.class).setup().get();
		waitForData();
		return activity;
	}

	/** Chooses a toolbar's menu item. */
	static void menu(View root, int toolbar, int item)
	{
		((Toolbar)root.findViewById(toolbar)).getMenu().performIdentifierAction(item, 0);
		idleFor(100);
	}

	static AlertDialog alert()
	{
		Dialog dialog = ShadowDialog.getLatestDialog();
		// null when no dialog is shown or the latest is another kind; alertTitle() handles that,
		// press() does not.
		return dialog instanceof AlertDialog ? (AlertDialog)dialog : null;
	}

	/** Presses a button of the latest alert; its listener runs on the main looper. */
	static void press(int button)
	{
		alert().getButton(button).performClick();
		idleFor(50);
	}

	static String alertTitle()
	{
		AlertDialog dialog = alert();
		return dialog == null ? null : shadowOf(dialog).getTitle().toString();
	}

	static String toast()
	{
		return ShadowToast.getTextOfLatestToast();
	}

	static String text(Activity activity, int id)
	{
		return ((TextView)activity.findViewById(id)).getText().toString();
	}

	/** Lays a view out at a width, as the list or widget host holding it would. */
	static View layOut(View view, int width)
	{
		// Height left unspecified so the view takes what its content needs.
		view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		view.layout(0, 0, width, view.getMeasuredHeight());
		return view;
	}

	static View[] find(View root, int... ids)
	{
		View[] views = new View[ids.length];
		for (int i = 0; i < ids.length; i++)
			views[i] = root.findViewById(ids[i]);
		return views;
	}

	/** Where a view stands in its top view, laid out or on screen. */
	static int[] at(View view)
	{
		int[] xy = new int[2];
		for (View v = view; v != null; v = v.getParent() instanceof View ? (View)v.getParent() : null)
		{
			xy[0] += v.getLeft();
			xy[1] += v.getTop();
		}
		return xy;
	}

	/** Asserts that the views read left to right within a width, text on one line each, at least 4px apart. */
	static void readApart(int width, View... views)
	{
		// Starts at -4 so the first view may stand at x = 0.
		int right = -4;
		for (View view : views)
		{
			if (view instanceof TextView)
				assertEquals(((TextView)view).getText().toString(), 1, ((TextView)view).getLineCount());
			int left = at(view)[0];
			// E.g. a view ending at 100 needs the next to start at 104 or later.
			assertTrue(view + " at " + left + " after " + right, left >= right + 4);
			right = left + view.getWidth();
		}
		assertTrue(right + " within " + width, right <= width);
	}

	/** Asserts that the second view stands on a line below the first. */
	static void readBelow(View above, View below)
	{
		assertTrue(at(below)[1] >= at(above)[1] + above.getHeight());
	}
}
