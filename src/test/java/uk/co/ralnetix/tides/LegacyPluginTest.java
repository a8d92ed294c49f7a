package uk.co.ralnetix.tides;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentFilter;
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
import java.util.Calendar;
import java.util.TimeZone;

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
		stubs.TideContentProvider.pack = TidePack.write(temp.newFile(), TestApp.YEAR, 1);

		// the plug-in app, installed as the phone would: an activity for the action, and its provider
		ShadowPackageManager packages = shadowOf(context.getPackageManager());
		ComponentName activity = new ComponentName(PLUGIN, PLUGIN + ".TidesActivity");
		packages.addActivityIfNotPresent(activity);
		packages.addIntentFilterForActivity(activity, new IntentFilter("uk.co.ralnetix.tides.PORT"));
		Robolectric.setupContentProvider(stubs.TideContentProvider.class, PLUGIN + ".TideContentProvider");

		TidePack.write(new File(temp.newFolder("server"), TestApp.sku(TestApp.YEAR) + ".zip"), TestApp.YEAR, 1);
		server = new stubs.PluginServer(new File(temp.getRoot(), "server"), 0);
		System.setProperty("tides.manifest.url", server.url("tidetablemanifest.txt"));
	}

	@After
	public void tearDown()
	{
		server.stop();
	}

	@Test
	public void pluginPortLoadsAndNewDataSystemIsOfferedOnce()
	{
		MainListActivity main = TestApp.start();
		assertEquals("Dover " + TestApp.YEAR, TestApp.text(main, R.id.Port));
		Calendar now = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		ListView table = (ListView)main.findViewById(R.id.tideTable);
		View today = table.getAdapter().getView(now.get(Calendar.DAY_OF_YEAR) + now.get(Calendar.MONTH), null, table);
		String[] tides = TidePack.extremes(0, TidePack.minuteOfYear(TestApp.YEAR, now.get(Calendar.DAY_OF_YEAR))).split(",");
		assertEquals(tides[0], ((TextView)today.findViewById(R.id.textView1)).getText().toString());
		assertEquals(tides[2], ((TextView)today.findViewById(R.id.textView2)).getText().toString());

		assertEquals("New Data System", TestApp.alertTitle());
		TestApp.idleUntil(() -> Preferences.GetSupportedSKUs().size() == 1);
		TestApp.idleFor(300);
		TestApp.press(DialogInterface.BUTTON_NEUTRAL);
		TestApp.idleUntil(() -> "Select Tidal Data".equals(TestApp.alertTitle()));
		TestApp.alert().dismiss();

		TestApp.start();
		assertNotEquals("New Data System", TestApp.alertTitle());
	}
}
