/*
 * Drives a first run under Robolectric and prints the About version, the first alert and each
 * downloadable pack with its price, asserting nothing. A pack zip for this year goes into a
 * temporary folder, a local PluginServer serves it, and the manifest property points at that
 * server before MainListActivity is built. The About result is handed back to the main activity by
 * hand, then the main looper runs until the dialogs appear.
 */
package uk.co.ralnetix.tides;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app (MainListActivity under Robolectric) as a first run on a new phone would, with the plug-in
 * server stand-in serving this year's pack, and prints what each screen shows. It is not part of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
	@Test
	public void start() throws Exception
	{
		TestApp.reset();
		File folder = Files.createTempDirectory("plugins").toFile();
		TidePack.write(new File(folder, TestApp.sku(TestApp.YEAR) + ".zip"), TestApp.YEAR, 1);
		stubs.PluginServer server = new stubs.PluginServer(folder, 0);
		// TestApp.reset pointed this property at port 9 on localhost, so it must be overridden
		// before the activity starts for the app to fetch this server's manifest.
		System.setProperty("tides.manifest.url", server.url("tidetablemanifest.txt"));

		MainListActivity main = Robolectric.buildActivity(MainListActivity.class).setup().get();
		Intent aboutIntent = shadowOf(main).getNextStartedActivityForResult().intent;
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class, aboutIntent).setup().get();
		System.out.println("About: Tides " + TestApp.text(about, R.id.textViewVersion));
		about.findViewById(R.id.OKbutton).performClick();
		// Robolectric does not return About's result on its own, so the OK result is delivered by
		// hand before the main screen's next step is awaited.
		shadowOf(main).receiveResult(aboutIntent, Activity.RESULT_OK, null);

		TestApp.idleUntil(() -> TestApp.alertTitle() != null && Preferences.GetSupportedSKUs().size() > 0);
		TestApp.idleFor(300);
		System.out.println(TestApp.alertTitle() + ": " + shadowOf(TestApp.alert()).getMessage());
		TestApp.press(DialogInterface.BUTTON_NEUTRAL);
		TestApp.idleUntil(() -> "Select Tidal Data".equals(TestApp.alertTitle()));
		AlertDialog list = TestApp.alert();
		System.out.println(TestApp.alertTitle() + ":");
		ListAdapter packs = list.getListView().getAdapter();
		// Each row is built straight from the adapter with no parent, which is enough to read its
		// title and price.
		for (int i = 0; i < packs.getCount(); i++)
		{
			View item = packs.getView(i, null, null);
			System.out.println("  " + ((TextView)item.findViewById(R.id.downloadItemTitle)).getText() + " "
					+ ((TextView)item.findViewById(R.id.downloadItemPrice)).getText());
		}
		server.stop();
	}
}
