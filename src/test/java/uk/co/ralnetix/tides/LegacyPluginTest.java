/*
 * Robolectric tests for reading tide data from separately installed plug-in apps, in two forms: a
 * newer one that serves a pack through a content provider, and an older one that ships data files
 * in its assets. installPlugin registers a package whose activity answers the port intent action.
 * setUp gives stubs.TideContentProvider a version-1 pack and also serves a pack from a local stub
 * server, so the catalogue can load. Each test compares the first tide shown for today in the main
 * table with the first tide the test model gives for Dover.
 */
package uk.co.ralnetix.tides;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LegacyPluginTest
{
	static final String PLUGIN = "uk.co.example.uktides";

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	Context context;
	stubs.PluginServer server;

	@Before
	public void setUp() throws Exception
	{
		context = TestApp.reset();
		Preferences.SetAboutSeen();
		// Pack that the stub content provider hands out when the plug-in is queried.
		stubs.TideContentProvider.pack = TidePack.write(temp.newFile(), TestApp.YEAR, 1);

		TidePack.write(new File(temp.newFolder("server"), TestApp.sku(TestApp.YEAR) + ".zip"), TestApp.YEAR, 1);
		// The server's root is its own folder, holding only the served pack.
		server = new stubs.PluginServer(new File(temp.getRoot(), "server"), 0);
		System.setProperty("tides.manifest.url", server.url("tidetablemanifest.txt"));
	}

	@After
	public void tearDown()
	{
		server.stop();
	}

	/** Installs a plug-in app as the phone would: a package with an activity for the action. */
	void installPlugin(String name)
	{
		ShadowPackageManager packages = shadowOf(context.getPackageManager());
		ComponentName activity = new ComponentName(name, name + ".TidesActivity");
		packages.addActivityIfNotPresent(activity);
		packages.addIntentFilterForActivity(activity, new IntentFilter("uk.co.ralnetix.tides.PORT"));
	}

	static String todaysFirstTide(MainListActivity main)
	{
		Calendar now = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		ListView table = (ListView)main.findViewById(R.id.tideTable);
		// Today's row sits at the day of the year plus the month index; for example, 10 March in a
		// non-leap year is day 69 of month 2, so the position is 71.
		View today = table.getAdapter().getView(now.get(Calendar.DAY_OF_YEAR) + now.get(Calendar.MONTH), null, table);
		// Joins the first time and first height with a comma, in the same form as modelFirstTide.
		return ((TextView)today.findViewById(R.id.textView1)).getText().toString() + ","
				+ ((TextView)today.findViewById(R.id.textView2)).getText().toString();
	}

	static String modelFirstTide()
	{
		// doverTides returns three strings per tide, so elements 0 and 2 are the first tide's time
		// and height.
		String[] tides = TestApp.doverTides(Calendar.getInstance(TimeZone.getTimeZone("GMT")).get(Calendar.DAY_OF_YEAR));
		return tides[0] + "," + tides[2];
	}

	@Test
	public void pluginPortLoadsAndNewDataSystemIsOfferedOnce()
	{
		installPlugin(PLUGIN);
		// Registers the provider under an authority built from the plug-in's package name.
		Robolectric.setupContentProvider(stubs.TideContentProvider.class, PLUGIN + ".TideContentProvider");
		MainListActivity main = TestApp.start();
		assertEquals("Dover " + TestApp.YEAR, TestApp.text(main, R.id.Port));
		assertEquals(modelFirstTide(), todaysFirstTide(main));
		// The plug-in also supplies secondary ports, each a comma-separated record; the first one
		// listed for Dover is named Deal.
		assertEquals("Deal", DataReader.Instance().Get2ndPortsForPort(main, PLUGIN, "Dover")[0].split(",")[0]);

		// Loading from a plug-in offers the new data system, and its neutral button leads to the
		// pack list once the catalogue has been read.
		assertEquals("New Data System", TestApp.alertTitle());
		TestApp.idleUntil(() -> Preferences.GetSupportedSKUs().size() == 1);
		TestApp.idleFor(300);
		TestApp.press(DialogInterface.BUTTON_NEUTRAL);
		TestApp.idleUntil(() -> "Select Tidal Data".equals(TestApp.alertTitle()));
		TestApp.alert().dismiss();

		// A second start must not offer the new data system again.
		TestApp.start();
		assertNotEquals("New Data System", TestApp.alertTitle());
	}

	@Test
	public void assetsOfAnOlderPluginLoad() throws Exception
	{
		// an older plug-in app: no provider, its data in its assets
		String name = "uk.co.example.oldtides";
		installPlugin(name);
		File apk = temp.newFile("plugin.apk");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk)))
		{
			zip.putNextEntry(new ZipEntry("assets/TideData/Dover.txt"));
			TidePack.writeTides(zip, 0, TestApp.YEAR);
			zip.putNextEntry(new ZipEntry("assets/Moon.txt"));
			zip.write(TidePack.moonPhases(TestApp.YEAR).getBytes());
			zip.putNextEntry(new ZipEntry("assets/MoonRise.txt"));
			zip.write(TidePack.moonRise(TestApp.YEAR).getBytes());
		}
		// An AssetManager built over the zip becomes the resources the shadow package manager
		// returns for this package name.
		AssetManager assets = AssetManager.class.newInstance();
		AssetManager.class.getMethod("addAssetPath", String.class).invoke(assets, apk.getPath());
		ShadowPackageManager.resources.put(name, new Resources(assets, null, null));

		MainListActivity main = TestApp.start();
		assertEquals("Dover " + TestApp.YEAR, TestApp.text(main, R.id.Port));
		assertEquals(modelFirstTide(), todaysFirstTide(main));
	}
}
