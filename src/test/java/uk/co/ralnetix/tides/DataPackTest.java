/*
 * Robolectric tests for buying, downloading, updating and deleting tide data packs against a local
 * stub plugin server. Each test starts from TestApp.reset, writes a version-1 pack zip into a
 * temporary folder served by stubs.PluginServer, and points the tides.manifest.url system property
 * at the server, so the app reads its catalogue from there. Helpers start the main activity and
 * wait for the catalogue, open the pack list from the toolbar menu, and read the label shown
 * against a pack. That label is a price, Download or Delete, depending on whether the pack is
 * bought and installed.
 */
package uk.co.ralnetix.tides;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DataPackTest
{
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	Context context;
	stubs.PluginServer server;
	/**
	 * SKU of the test year's pack; the zip is named after it, so the URL in the catalogue matches
	 * server.url(sku + ".zip").
	 */
	String sku = TestApp.sku(TestApp.YEAR);
	File pack;

	@Before
	public void setUp() throws Exception
	{
		context = TestApp.reset();
		// Writes version 1; installedPackWhoseVersionRoseIsUpdated rewrites the same file as
		// version 2.
		pack = TidePack.write(new File(temp.getRoot(), sku + ".zip"), TestApp.YEAR, 1);
		server = new stubs.PluginServer(temp.getRoot(), 0);
		// Set before any activity starts so that the app contacts this server.
		System.setProperty("tides.manifest.url", server.url("tidetablemanifest.txt"));
		Preferences.SetAboutSeen();
	}

	@After
	public void tearDown()
	{
		// Runs after every test, including the ones that have already stopped the server.
		server.stop();
	}

	MainListActivity startAndReadCatalogue()
	{
		MainListActivity main = Robolectric.buildActivity(MainListActivity.class).setup().get();
		// Waits until the catalogue has been stored with its one pack, then idles a little longer
		// for the toast and dialogs that follow.
		TestApp.idleUntil(() -> Preferences.GetSupportedSKUs().size() == 1);
		TestApp.idleFor(300);
		return main;
	}

	AlertDialog packList(MainListActivity main)
	{
		TestApp.menu(main.findViewById(R.id.titles), R.id.daylisttoolbar, R.id.downloaddata);
		assertEquals("Select Tidal Data", TestApp.alertTitle());
		return TestApp.alert();
	}

	String action(AlertDialog list, int item)
	{
		// Builds the row view straight from the adapter, so the label can be read without the list
		// being laid out.
		TextView price = (TextView)list.getListView().getAdapter().getView(item, null, null).findViewById(R.id.downloadItemPrice);
		return price.getText().toString();
	}

	@Test
	public void startReadsTheCatalogue()
	{
		startAndReadCatalogue();
		DataPackItem item = Preferences.GetSupportedSKUs().get(0);
		assertEquals(sku, item.GetSKU());
		assertEquals(server.url(sku + ".zip"), item.GetUrl());
		assertEquals(1, item.GetVersion());
		assertEquals("New Port Data Available To Download", TestApp.toast());
	}

	@Test
	public void failedContactIsReported()
	{
		// Stopping the server first makes the catalogue fetch fail.
		server.stop();
		Robolectric.buildActivity(MainListActivity.class).setup();
		TestApp.idleFor(500);
		assertEquals("No Data Found", TestApp.alertTitle());
		// Dismisses the No Data Found alert before waiting for the failure toast.
		TestApp.press(DialogInterface.BUTTON_NEUTRAL);
		TestApp.idleUntil(() -> TestApp.toast() != null);
		assertEquals("Failed to contact plugin server. Please try again later", TestApp.toast());
	}

	@Test
	public void unboughtPackShowsItsPriceAndBillingCancels()
	{
		AlertDialog list = packList(startAndReadCatalogue());
		// With no recorded purchase the row shows the price; clicking it starts billing, which
		// ends cancelled, so nothing is installed.
		assertEquals("£4.99", action(list, 0));
		shadowOf(list).clickOnItem(0);
		TestApp.idleFor(500);
		assertFalse(DataPackLibrary.DataPackExists(sku, context));
		assertTrue(Preferences.GetInstalledSKUs().isEmpty());
	}

	@Test
	public void boughtPackDownloadsOpensThePortMenuAndDeletes() throws Exception
	{
		// Recording the purchase in the billing stub makes the row offer Download instead of a
		// price.
		BillingClient.recordPurchase(sku);
		MainListActivity main = startAndReadCatalogue();
		AlertDialog list = packList(main);
		assertEquals("Download", action(list, 0));
		shadowOf(list).clickOnItem(0);
		// The download ends by opening the port dialog for the new year, which is the signal to
		// check the stored file.
		TestApp.idleUntil(() -> main.getFragmentManager().findFragmentByTag("portDlgTag") != null);

		// The pack is stored byte for byte in the files directory, named as the SKU followed by
		// DataPack.
		assertArrayEquals(Files.readAllBytes(pack.toPath()), Files.readAllBytes(new File(context.getFilesDir(), sku + "DataPack").toPath()));
		assertEquals(sku, Preferences.GetInstalledSKUs().get(0).GetSKU());
		assertEquals(String.format("File downloaded.\nYou can now select a %d port.", TestApp.YEAR), TestApp.toast());
		assertEquals(TestApp.YEAR, ((PortDialogFragment)main.getFragmentManager().findFragmentByTag("portDlgTag")).year);

		// Reopening the list now offers Delete, and one click removes both the file and the
		// installed entry.
		list = packList(main);
		assertEquals("Delete", action(list, 0));
		shadowOf(list).clickOnItem(0);
		assertFalse(DataPackLibrary.DataPackExists(sku, context));
		assertTrue(Preferences.GetInstalledSKUs().isEmpty());

		((PortDialogFragment)main.getFragmentManager().findFragmentByTag("portDlgTag")).dismiss();
		TestApp.idleFor(100);
		// The reopened port dialog offers no year, because the only installed pack is gone.
		TestApp.menu(main.findViewById(R.id.titles), R.id.daylisttoolbar, R.id.changeport);
		Spinner years = (Spinner)((PortDialogFragment)main.getFragmentManager().findFragmentByTag("portDlgTag")).root.findViewById(R.id.portdate);
		assertEquals("the deleted year is no longer offered", 0, years.getAdapter().getCount());
	}

	@Test
	public void cancelledDownloadLetsGoOfItsLockDialogAndFile()
	{
		MainListActivity main = startAndReadCatalogue();
		// Cancels right after starting, then checks that the wake lock is released, the progress
		// dialog is closed and no partial file is left in the cache.
		DataPackDownloader download = new DataPackDownloader(main, sku, "UK Tides " + TestApp.YEAR);
		download.execute(server.url(sku + ".zip"));
		download.cancel(false);
		TestApp.idleFor(500);
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(0, context.getCacheDir().list().length);
	}

	@Test
	public void installedPackWhoseVersionRoseIsUpdated() throws Exception
	{
		// Installs version 1 and marks it supported, then raises the served pack to version 2 so
		// that startup finds a newer version.
		TestApp.install(context, TestApp.YEAR);
		Preferences.SetSupportedSKUs(Preferences.GetInstalledSKUs());
		TidePack.write(pack, TestApp.YEAR, 2);
		Robolectric.buildActivity(MainListActivity.class).setup();
		// Waits for the update toast in particular, since another toast may be shown first.
		TestApp.idleUntil(() -> TestApp.toast() != null && TestApp.toast().endsWith("has been updated."));

		assertEquals("UK Tides " + TestApp.YEAR + " has been updated.", TestApp.toast());
		assertEquals(2, Preferences.GetInstalledSKUs().get(0).GetVersion());
		assertArrayEquals(Files.readAllBytes(pack.toPath()), Files.readAllBytes(new File(context.getFilesDir(), sku + "DataPack").toPath()));
	}
}
