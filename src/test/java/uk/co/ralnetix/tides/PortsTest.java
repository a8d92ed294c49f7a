/*
 * Robolectric tests for the port chooser dialog. They cover its tabs, search, year selection,
 * favourites and recent ports, the loading of standard, secondary and custom ports, and the wizard
 * that adds a custom secondary port. setUp installs packs for two consecutive years and starts the
 * main activity on Dover. Helpers open the dialog from the toolbar and read or click rows of the
 * flat list or the expandable standard-port list by building row views straight from the adapters.
 * waitForPort idles until data is valid and the port title shows the wanted name, and dover turns
 * the model's tide strings into minute and height pairs.
 */
package uk.co.ralnetix.tides;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PortsTest
{
	static final int Y = TestApp.YEAR;
	Context context;
	MainListActivity main;

	@Before
	public void setUp() throws Exception
	{
		context = TestApp.reset();
		// Two years are installed so that the year spinner has two entries.
		TestApp.install(context, Y, Y + 1);
		main = TestApp.start();
	}

	PortDialogFragment openPorts()
	{
		TestApp.menu(main.findViewById(R.id.titles), R.id.daylisttoolbar, R.id.changeport);
		return (PortDialogFragment)main.getFragmentManager().findFragmentByTag("portDlgTag");
	}

	static List<String> names(PortDialogFragment ports)
	{
		List<String> names = new ArrayList<String>();
		ListView list = (ListView)ports.root.findViewById(R.id.portlist);
		// Reads every row from the adapter, so the result reflects the current search filter and
		// year.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			names.add(((PortListItem)list.getAdapter().getItem(i)).friendlyName);
		return names;
	}

	static ExpandableListView standard(PortDialogFragment ports)
	{
		return (ExpandableListView)ports.root.findViewById(R.id.portExpList);
	}

	static View child(PortDialogFragment ports, int group, int child)
	{
		ExpandableListView list = standard(ports);
		// Builds the child row view from the adapter, so it can be used before the group is laid
		// out on screen.
		return list.getExpandableListAdapter().getChildView(group, child, false, null, list);
	}

	static void chooseChild(PortDialogFragment ports, int group, int child)
	{
		ExpandableListView list = standard(ports);
		// The group must be expanded first, or the child would have no flat list position to
		// click.
		list.expandGroup(group);
		list.performItemClick(child(ports, group, child), list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), 0);
	}

	static void choose(PortDialogFragment ports, int item)
	{
		ListView list = (ListView)ports.root.findViewById(R.id.portlist);
		list.performItemClick(list.getAdapter().getView(item, null, list), item, item);
	}

	static void tab(PortDialogFragment ports, int tab)
	{
		((TabLayout)ports.root.findViewById(R.id.portstabbar)).getTabAt(tab).select();
	}

	void waitForPort(String port)
	{
		// Waits for both valid data and the title, then idles briefly for work posted after the
		// load.
		TestApp.idleUntil(() -> DataReader.Instance().DataIsValid && port.equals(TestApp.text(main, R.id.Port)));
		TestApp.idleFor(200);
	}

	@Test
	public void tabsListThePortsAndTheChosenTabIsRemembered()
	{
		PortDialogFragment ports = openPorts();
		ExpandableListView std = standard(ports);
		assertEquals(View.VISIBLE, std.getVisibility());
		// Two standard ports, Dover and Portsmouth, with Dover's secondary ports Deal and
		// Folkestone as its children.
		assertEquals(2, std.getExpandableListAdapter().getGroupCount());
		assertEquals("DOVER", ((PortListItem)std.getExpandableListAdapter().getGroup(0)).friendlyName);
		assertEquals("PORTSMOUTH", ((PortListItem)std.getExpandableListAdapter().getGroup(1)).friendlyName);
		assertEquals(Arrays.asList("Deal", "Folkestone"), Arrays.asList(
				((PortListItem)std.getExpandableListAdapter().getChild(0, 0)).friendlyName,
				((PortListItem)std.getExpandableListAdapter().getChild(0, 1)).friendlyName));

		tab(ports, 1);
		// The tab at index 1 lists standard and secondary ports together, sorted alphabetically
		// without regard to case.
		assertEquals(Arrays.asList("Cowes", "Deal", "DOVER", "Folkestone", "PORTSMOUTH"), names(ports));
		SearchView search = (SearchView)((Toolbar)ports.root.findViewById(R.id.portstoolbar)).getMenu().findItem(R.id.portdlgsearch).getActionView();
		// Search filters the list asynchronously, hence the wait for one row; by now the chosen
		// tab is already stored as mode 1.
		search.setQuery("fol", false);
		TestApp.idleUntil(() -> names(ports).size() == 1);
		assertEquals("Folkestone", names(ports).get(0));
		assertEquals(1, Preferences.GetPortSelectionMode());

		Spinner years = (Spinner)ports.root.findViewById(R.id.portdate);
		assertEquals(2, years.getAdapter().getCount());
		// Choosing the second year reloads the lists for Y + 1, after which row 2 is Dover of that
		// year.
		years.setSelection(1);
		TestApp.idleFor(100);
		assertEquals(Y + 1, ports.year);
		assertTrue(names(ports).contains("DOVER") && ((PortListItem)((ListView)ports.root.findViewById(R.id.portlist)).getAdapter().getItem(2)).portName.equals("Dover " + (Y + 1)));

		ports.dismiss();
		TestApp.idleFor(100);
		PortDialogFragment again = openPorts();
		// Reopening shows the flat list and hides the expandable one, because the last tab chosen
		// was 1.
		assertEquals(View.VISIBLE, again.root.findViewById(R.id.portlist).getVisibility());
		assertEquals(View.INVISIBLE, standard(again).getVisibility());
	}

	@Test
	public void choosingAStandardPortLoadsItAndStarsAreKept()
	{
		PortDialogFragment ports = openPorts();
		tab(ports, 1);
		// Row 4 on that tab is PORTSMOUTH; choosing it loads the port and closes the dialog.
		choose(ports, 4);
		waitForPort("Portsmouth " + Y);
		assertNull(main.getFragmentManager().findFragmentByTag("portDlgTag"));

		ports = openPorts();
		tab(ports, 0);
		child(ports, 0, 0).findViewById(R.id.favImg).performClick(); // star Deal
		// Starring Deal writes its port file while a dialog is shown, so the test waits for both
		// the file and the closed dialog.
		TestApp.idleUntil(() -> context.getFileStreamPath("Deal " + Y).exists() && ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(Arrays.asList("Deal " + Y), Arrays.asList(Preferences.GetFavouritePorts()));

		tab(ports, 2);
		// This tab shows favourites first and then recently loaded ports, the newest first.
		assertEquals(Arrays.asList("Deal " + Y, "Portsmouth " + Y, "Dover " + Y), names(ports));
		ListView list = (ListView)ports.root.findViewById(R.id.portlist);
		list.getAdapter().getView(0, null, list).findViewById(R.id.favImg).performClick(); // unstar
		assertEquals(0, Preferences.GetFavouritePorts().length);
		// Unstarring removes the favourite and also deletes the generated port file.
		assertFalse(context.getFileStreamPath("Deal " + Y).exists());

		// Adds a favourite directly so that Clear has something to remove; confirming clears both
		// favourites and recent ports and returns to the first tab.
		Preferences.AddFavouritePort("Cowes " + Y);
		TestApp.menu(ports.root, R.id.portstoolbar, R.id.portdlgclear);
		assertEquals("Clear Favourites", TestApp.alertTitle());
		TestApp.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, Preferences.GetFavouritePorts().length);
		assertEquals(0, Preferences.GetRecentPorts().length);
		assertEquals(0, ((TabLayout)ports.root.findViewById(R.id.portstabbar)).getSelectedTabPosition());
	}

	/** The model's highs and lows of a day as minutes and heights, from Dover's tide. */
	static List<double[]> dover(int dayOfYear)
	{
		List<double[]> list = new ArrayList<double[]>();
		String[] items = TestApp.doverTides(dayOfYear);
		for (int i = 0; i < items.length; i += 3)
			list.add(new double[] {Integer.parseInt(items[i]) / 100 * 60 + Integer.parseInt(items[i]) % 100, Double.parseDouble(items[i + 2])});
		return list;
	}

	@Test
	public void choosingASecondaryPortCreatesAndLoadsItShifted()
	{
		PortDialogFragment ports = openPorts();
		chooseChild(ports, 0, 0); // Deal
		waitForPort("Deal " + Y);
		assertEquals("Deal " + Y, Preferences.GetCurrentPort());
		// A secondary port is written as three files: the tides, the Moon file and the MoonRise
		// file.
		for (String file : new String[] {"Deal " + Y, "Deal " + Y + "Moon", "Deal " + Y + "MoonRise"})
			assertTrue(file, context.getFileStreamPath(file).length() > 0);

		// Deal: high waters 10 to 15 minutes later and 0.3 to 0.6 m lower, low waters 5 minutes later at the same height
		Day day = DataReader.Instance().GetMonthData(2).get(9);
		int dayOfYear = DataReader.Instance().getDayOfYear(2, 10);
		List<double[]> dover = dover(dayOfYear);
		for (int i = 0; i < day.times.length; i++)
		{
			int minute = Day.ConvertTimeToMins(day.times[i]);
			double[] nearest = null;
			// Pairs each of Deal's tides with the Dover tide nearest to it in time.
			for (double[] d : dover)
				if (nearest == null || Math.abs(d[0] - minute) < Math.abs(nearest[0] - minute))
					nearest = d;
			// A Dover height above 3.8 m counts as high water.
			boolean high = nearest[1] > 3.8;
			double shift = minute - nearest[0];
			double drop = nearest[1] - day.heights[i];
			// The bounds are slightly wider than the stated shifts: 9 to 15 minutes and 0.25 to
			// 0.65 m for highs, and 4 to 5 minutes within 0.05 m for lows.
			assertTrue("time shift " + shift, high ? shift >= 9 && shift <= 15 : shift >= 4 && shift <= 5);
			assertTrue("height drop " + drop, high ? drop >= 0.25 && drop <= 0.65 : Math.abs(drop) <= 0.05);
		}
	}

	@Test
	public void secondaryPortThatCannotBeWrittenIsNotMadeCurrent()
	{
		assertTrue(new File(context.getFilesDir(), "Deal " + Y).mkdir()); // no port file can be opened there
		chooseChild(openPorts(), 0, 0);
		TestApp.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		TestApp.idleFor(200);
		// After the failure the wake lock is released, and Dover stays current both in the saved
		// preference and on screen.
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertEquals("Dover " + Y, Preferences.GetCurrentPort());
		assertEquals("Dover " + Y, TestApp.text(main, R.id.Port));
	}

	@Test
	public void customPortOfAPortListingNoSecondaryPortsIsListedAndLoads() throws Exception
	{
		// Rewrites the pack's dover2nd.txt entry with null so that Dover has no secondary ports of
		// its own, then the custom port must still be listed.
		TidePack.rewrite(new File(context.getFilesDir(), TestApp.sku(Y) + "DataPack"), "dover2nd.txt", null);
		// The same record that the wizard stores for Sandwich in
		// newPortWizardChecksStoresListsLoadsAndDeletes.
		Preferences.AddCustomPort("Dover#,Sandwich,0,6,1,7,0020,0030,0,0,-0.5,-0.4,0.1,0.1");
		// Refreshes the cached pack data so the dialog sees both the rewritten pack and the new
		// custom port.
		DataReader.Instance().refreshDataPackCache(context);
		PortDialogFragment ports = openPorts();
		assertEquals("Sandwich", ((PortListItem)standard(ports).getExpandableListAdapter().getChild(0, 0)).friendlyName);
		chooseChild(ports, 0, 0);
		waitForPort("Sandwich " + Y);
	}

	static void enter(String text, int button)
	{
		// Works on whichever dialog is the latest, so calls must follow the order in which the
		// wizard opens its dialogs.
		AlertDialog dialog = (AlertDialog)ShadowDialog.getLatestDialog();
		((EditText)shadowOf(dialog).getView()).setText(text);
		TestApp.press(button);
	}

	static void time(int hour, int button)
	{
		AlertDialog dialog = (AlertDialog)ShadowDialog.getLatestDialog();
		((TimePicker)shadowOf(dialog).getView()).setCurrentHour(hour);
		TestApp.press(button);
	}

	String calculate(View add)
	{
		add.findViewById(R.id.apcalculate).performClick();
		// Returns the title of the alert that Calculate raises, which names the first check that
		// failed, or Port Ready.
		return TestApp.alertTitle();
	}

	@Test
	public void newPortWizardChecksStoresListsLoadsAndDeletes()
	{
		PortDialogFragment ports = openPorts();
		TestApp.menu(ports.root, R.id.portstoolbar, R.id.portdlgadd);
		View add = ((AddPortFragment)main.getFragmentManager().findFragmentByTag("addPortDlgTag")).root;
		// The wizard starts from the current standard port, Dover, with its spring heights filled
		// in.
		assertEquals("Dover", ((TextView)add.findViewById(R.id.apsp)).getText().toString());
		assertEquals("6.8", ((TextView)add.findViewById(R.id.apspMHWS)).getText().toString());
		assertEquals("0.8", ((TextView)add.findViewById(R.id.apspMLWS)).getText().toString());

		// With no new port name entered yet, Calculate rejects on the name first.
		assertEquals("Invalid Port Name", calculate(add));

		add.findViewById(R.id.apeditnp).performClick();
		// The name dialog chains into four value dialogs; neutral moves to the next one and
		// positive ends on the last, whose value appears as MLWS.
		enter("Sandwich", DialogInterface.BUTTON_NEUTRAL);
		enter("-0.5", DialogInterface.BUTTON_NEUTRAL);
		enter("-0.4", DialogInterface.BUTTON_NEUTRAL);
		enter("0.1", DialogInterface.BUTTON_NEUTRAL);
		enter("0.1", DialogInterface.BUTTON_POSITIVE);
		assertEquals("Sandwich", ((TextView)add.findViewById(R.id.apnp)).getText().toString());
		assertEquals("0.1", ((TextView)add.findViewById(R.id.apnpMLWS)).getText().toString());

		add.findViewById(R.id.apedithw).performClick();
		time(7, DialogInterface.BUTTON_NEUTRAL);
		time(18, DialogInterface.BUTTON_NEUTRAL);
		enter("0020", DialogInterface.BUTTON_NEUTRAL);
		enter("0030", DialogInterface.BUTTON_POSITIVE);
		assertEquals("0700", ((TextView)add.findViewById(R.id.aphw1timetext)).getText().toString());
		assertEquals("1900", ((TextView)add.findViewById(R.id.aphw3timetext)).getText().toString());
		assertEquals("0600", ((TextView)add.findViewById(R.id.aphw2timetext)).getText().toString());
		// These high water times are refused; setting the first one to 0000 below gives times the
		// wizard accepts.
		assertEquals("Invalid Tide Times", calculate(add));
		((TextView)add.findViewById(R.id.aphw1timetext)).setText("0000");

		((TextView)add.findViewById(R.id.apspMHWN)).setText("7.5");
		// An MHWN of 7.5, above the MHWS of 6.8, is refused as Invalid Port Data.
		assertEquals("Invalid Port Data", calculate(add));
		((TextView)add.findViewById(R.id.apspMHWN)).setText("5.3");
		((TextView)add.findViewById(R.id.apnpMHWS)).setText("x");
		// Text that is not a number gives Data Error instead.
		assertEquals("Data Error", calculate(add));
		((TextView)add.findViewById(R.id.apnpMHWS)).setText("-0.5");

		// With every field corrected, the port is stored as one comma-separated custom record.
		assertEquals("Port Ready", calculate(add));
		assertEquals("Dover#,Sandwich,0,6,1,7,0020,0030,0,0,-0.5,-0.4,0.1,0.1", Preferences.GetCustomPorts()[0]);
		TestApp.press(DialogInterface.BUTTON_NEUTRAL);
		ports.dismiss();
		TestApp.idleFor(100);

		ports = openPorts();
		// The custom port follows Dover's two listed secondary ports as child 2 and is the one row
		// with a visible delete button.
		PortListItem sandwich = (PortListItem)standard(ports).getExpandableListAdapter().getChild(0, 2);
		assertEquals("Sandwich", sandwich.friendlyName);
		assertTrue(sandwich.isCustom);
		assertEquals(View.VISIBLE, child(ports, 0, 2).findViewById(R.id.deleteImg).getVisibility());
		chooseChild(ports, 0, 2);
		waitForPort("Sandwich " + Y);

		ports = openPorts();
		child(ports, 0, 2).findViewById(R.id.deleteImg).performClick();
		// Confirming the delete removes the record and leaves Dover with its two listed secondary
		// ports.
		TestApp.press(DialogInterface.BUTTON_NEUTRAL);
		assertEquals(0, Preferences.GetCustomPorts().length);
		assertEquals(2, standard(ports).getExpandableListAdapter().getChildrenCount(0));
	}
}
