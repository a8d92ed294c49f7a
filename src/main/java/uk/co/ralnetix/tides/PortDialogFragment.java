/*
 * Shows a dialog for choosing the current tide port, with three tab-selected views: an expandable
 * list of primary ports and their secondary ports, a flat A–Z list with search, and a list of
 * favourite then recent ports. onCreateView builds the toolbar, tabs and year spinner and picks
 * the starting year. It then calls loadPacksForYear, which reads that year's ports from
 * DataPackLibrary into the shared fields and rebuilds whichever view dispMode names. Each mode
 * setter stores the mode in Preferences, adjusts the toolbar items and swaps which of the two list
 * views is visible. Selecting an item either loads a primary port and dismisses, or hands a
 * secondary port to DataPackLibrary with this fragment as the delegate.
 */
package uk.co.ralnetix.tides;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class PortDialogFragment extends DialogFragment implements IPortChangedDelegate {

	/**
	 * Inflated layout; every mode setter looks up views in it, so onCreateView must assign it
	 * before loadPacksForYear first runs.
	 */
	View root;
	/**
	 * Year whose data packs are shown; 0 until onCreateView picks one from DataReader,
	 * preferredDefaultYear or the installed packs.
	 */
	int year = 0;
	/**
	 * Distinct years of installed data packs, sorted ascending, backing the year spinner.
	 */
	List<Integer> availableYears = new LinkedList<Integer>();
	List<String> available2nds = new LinkedList<String>();
	List<String> custom2nds = new LinkedList<String>();
	List<String> availablePorts = new LinkedList<String>();
	/**
	 * Secondary-port entries per primary port name; each entry is cut at its first comma to get
	 * the port name.
	 */
	HashMap<String, List<String>> pack2ndPorts = new HashMap<String, List<String>>();
	HashMap<String, Integer> packYears = new HashMap<String, Integer>();
	/**
	 * This map and secondPortPrimaries hold only the current year's entries, keyed by port name
	 * with the year suffix removed.
	 */
	HashMap<String, String> secondPortPacks = new HashMap<String, String>();
	HashMap<String, String> secondPortPrimaries = new HashMap<String, String>();
	String[] availablePacks;
	/**
	 * Mode values double as tab positions, since dispMode is read from and written to the tab
	 * index: tab 0 must be standard, 1 A–Z and 2 favourites.
	 */
	private int StdMode = 0;
	private int FavouritesMode = 2;
    private int AZMode = 1;
	private int dispMode = 0;
	/**
	 * Read only in onCreateView, where a value above 2000 overrides the loaded data's year, so it
	 * must be set before the view is created.
	 */
	public int preferredDefaultYear;
	/**
	 * True while the search action view is open, so the back icon collapses search instead of
	 * dismissing the dialog.
	 */
	private boolean showingSearch = false;
	AdapterView.OnItemClickListener clickListener;
	
	/**
	 * Use this factory method to create a new instance of
	 * this fragment.
	 *
	 * @return A new instance of fragment PortDialogFragment.
	 */
	public static PortDialogFragment newInstance() {
		PortDialogFragment fragment = new PortDialogFragment();
		
		// Removes the dialog window title; the toolbar in the layout acts as the header.
		fragment.setStyle(STYLE_NO_TITLE, 0);
		
		return fragment;
	}
		
	public PortDialogFragment() {
		// Required empty public constructor
	}
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
		
	/**
	 * Refreshes every year-dependent field from DataPackLibrary for the current year, then
	 * rebuilds the view for dispMode; the expandable adapter also calls it after a custom port is
	 * deleted.
	 */
	public void loadPacksForYear() {
		available2nds = DataPackLibrary.Instance().getAvailable2nds(year);
		
		availablePorts = DataPackLibrary.Instance().getAvailablePorts(year);
		
		pack2ndPorts = DataPackLibrary.Instance().getPack2ndPorts(year);
		
		custom2nds = DataPackLibrary.Instance().getCustom2nds(year);
		
		HashMap<String, String> unfiltered2ndPacks = DataPackLibrary.Instance().getSecondPortPacks();
		secondPortPacks = new HashMap<String, String>();
		for (Map.Entry<String, String> entry : unfiltered2ndPacks.entrySet()) {
			// Keeps only this year's entries and drops the year and the character before it, so
			// key "Ryde 2016" with year 2016 is stored as "Ryde".
			if (entry.getKey().endsWith(Integer.toString(year)))
				secondPortPacks.put(entry.getKey().substring(0, entry.getKey().length() - 5), entry.getValue());
		}
		
		HashMap<String, String> unfiltered2ndPrimaries = DataPackLibrary.Instance().getSecondPortPrimaries();
		secondPortPrimaries = new HashMap<String, String>();
		for (Map.Entry<String, String> entry : unfiltered2ndPrimaries.entrySet()) {
			if (entry.getKey().endsWith(Integer.toString(year)))
				secondPortPrimaries.put(entry.getKey().substring(0, entry.getKey().length() - 5), entry.getValue());
		}
		
		// Any value other than the standard and A–Z modes falls through to favourites.
		if (dispMode == StdMode)
			SetStdPortsMode();
		else if (dispMode == AZMode)
			SetAZMode();
		else SetFavouritesMode();
	}
	
	/**
	 * Removes " Tides" and then the last five characters, so "Dover 2016" gives "Dover"; input
	 * shorter than five characters after the replace throws StringIndexOutOfBoundsException.
	 */
	private String getNameWithoutYear(String in) {
		String s1 = in.replace(" Tides", "");
		String s2 = s1.substring(0, s1.length() - 5);
		return s2;
	}
	
	/**
	 * Flat list of all primary and secondary ports for the year, ordered by PortListItem's own
	 * comparison; the only mode showing search, which filters this list's adapter.
	 */
	private void SetAZMode() {
		Preferences.SetPortSelectionMode(AZMode);
		
		// Setup toolbar
		Toolbar toolbar = (Toolbar) root.findViewById(R.id.portstoolbar);
		toolbar.getMenu().findItem(R.id.portdlgclear).setVisible(false);
		toolbar.getMenu().findItem(R.id.portdlgadd).setVisible(true);
		toolbar.getMenu().findItem(R.id.portdlgsearch).setVisible(true);

        Spinner sp = (Spinner) toolbar.findViewById(R.id.portdate);
        sp.setVisibility(View.VISIBLE);
		
		List<PortListItem> newPortList = new ArrayList<PortListItem>();
		for (String s : availablePorts) {
			PortListItem item = new PortListItem();
			item.portName = s;
            item.isSecondary = false;
            item.friendlyName = getNameWithoutYear(item.portName).toUpperCase();
			newPortList.add(item);
		}
		
		for (String s : available2nds) {
			PortListItem item = new PortListItem();
			// Secondary names carry no year, so the year is appended to give the same "name year"
			// form the unfiltered maps are keyed by.
			item.portName = s + " " + year;
            item.isSecondary = true;
            item.isCustom = custom2nds.contains(s);
            item.friendlyName = s;
            item.datapack = secondPortPacks.get(s);
            item.primaryPort = secondPortPrimaries.get(s);
            newPortList.add(item);
		}
		
		Collections.sort(newPortList);
		
		ListView lv = (ListView) root.findViewById(R.id.portlist);
		// Favourites mode passes true for the last argument.
		PortListAdapter adapter = new PortListAdapter(this.getActivity(), newPortList, this, false);
		lv.setAdapter(adapter);
        lv.setVisibility(View.VISIBLE);

        ExpandableListView exlist = (ExpandableListView) root.findViewById(R.id.portExpList);
        exlist.setVisibility(View.INVISIBLE);

	}
	
	/**
	 * Builds the expandable view, with primary ports as groups and their secondary ports as
	 * children.
	 */
	private void SetStdPortsMode() {
		Preferences.SetPortSelectionMode(StdMode);
		
		// Setup toolbar
		Toolbar toolbar = (Toolbar) root.findViewById(R.id.portstoolbar);
		toolbar.getMenu().findItem(R.id.portdlgclear).setVisible(false);
		toolbar.getMenu().findItem(R.id.portdlgadd).setVisible(true);
		toolbar.getMenu().findItem(R.id.portdlgsearch).setVisible(false);
		
        Spinner sp = (Spinner) toolbar.findViewById(R.id.portdate);
        sp.setVisibility(View.VISIBLE);
		
		List<PortListItem> listDataHeader = new ArrayList<PortListItem>();
		for (String s : availablePorts) {
			PortListItem item = new PortListItem();
			item.portName = s;
            item.isSecondary = false;
            item.friendlyName = getNameWithoutYear(item.portName).toUpperCase();
            // Looked up by the upper-cased name, so these only match map keys stored in upper
            // case.
            item.datapack = secondPortPacks.get(item.friendlyName);
            item.primaryPort = secondPortPrimaries.get(item.friendlyName);
            listDataHeader.add(item);
		}
		
		Collections.sort(listDataHeader);
		
		HashMap<String, List<PortListItem>> listDataChild = new HashMap<String, List<PortListItem>>();
		// Every primary gets a child list, empty when pack2ndPorts has no entry, because the
		// adapter reads each group's list size without a null check.
		for (String s : availablePorts) {
			List<String> secondports = pack2ndPorts.get(s);
			List<PortListItem> pli = new LinkedList<PortListItem>();
			if (secondports != null)
				for (String s2 : secondports) {
					// Keeps the text before the first comma; an entry with no comma makes indexOf
					// return -1 and substring throw.
					s2 = s2.substring(0, s2.indexOf(","));
					PortListItem item = new PortListItem();
					item.portName = s2 + " " + year;
	                item.isSecondary = true;
	                item.isCustom = custom2nds.contains(s2);
	                item.friendlyName = s2;
	                item.datapack = secondPortPacks.get(item.friendlyName);
	                item.primaryPort = secondPortPrimaries.get(item.friendlyName);
	                pli.add(item);
				}
			listDataChild.put(s, pli);
		}
			
		ListView lv = (ListView) root.findViewById(R.id.portlist);
        lv.setVisibility(View.INVISIBLE);
		
		ExpandableListView exlist = (ExpandableListView) root.findViewById(R.id.portExpList);
		PortExpandableListAdapter adapter = new PortExpandableListAdapter(this.getActivity(), listDataHeader, listDataChild, this);
		exlist.setAdapter(adapter);
        exlist.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Lists favourites first, then recent ports not already listed; the year spinner is hidden and
	 * each entry keeps its year in the displayed name.
	 */
	private void SetFavouritesMode() {
		Preferences.SetPortSelectionMode(FavouritesMode);
		
		// Setup toolbar
		Toolbar toolbar = (Toolbar) root.findViewById(R.id.portstoolbar);
		toolbar.getMenu().findItem(R.id.portdlgclear).setVisible(true);
		toolbar.getMenu().findItem(R.id.portdlgadd).setVisible(false);
		toolbar.getMenu().findItem(R.id.portdlgsearch).setVisible(false);

        Spinner sp = (Spinner) toolbar.findViewById(R.id.portdate);
        sp.setVisibility(View.INVISIBLE);
		
		// Get favourites
		String[] favs = Preferences.GetFavouritePorts();
		
		List<PortListItem> newPortList = new ArrayList<PortListItem>();
		for (String s : favs) {
			PortListItem item = new PortListItem();
            String s2 = getNameWithoutYear(s);
			item.portName = s;
            // Every entry in this mode is marked primary, so selecting one never goes through
            // make2ndPort.
            item.isSecondary = false;
            item.friendlyName = s.replace(" Tides", "");
            item.datapack = secondPortPacks.get(s2);
            item.primaryPort = secondPortPrimaries.get(s2);
            newPortList.add(item);
		}
		
        // Get recent ports not already listed as favourites
        String[] history = Preferences.GetRecentPorts();

        for (String s : history) {
            boolean fav = false;
            
            // Case-insensitive check against every entry added so far, so repeats within the
            // history are skipped as well as favourites.
            for (PortListItem item : newPortList)
            	if (item.portName.equalsIgnoreCase(s))
            		fav = true;
            		
            if (fav == false) {
	            PortListItem item = new PortListItem();
	            String s2 = getNameWithoutYear(s);
	            item.portName = s;
	            item.isSecondary = false;
	            item.friendlyName = s.replace(" Tides", "");
	            item.datapack = secondPortPacks.get(s2);
	            item.primaryPort = secondPortPrimaries.get(s2);
	            newPortList.add(item);
            }
        }
		
		ListView lv = (ListView) root.findViewById(R.id.portlist);
		PortListAdapter adapter = new PortListAdapter(this.getActivity(), newPortList, this, true);
		lv.setAdapter(adapter);
        lv.setVisibility(View.VISIBLE);

        ExpandableListView exlist = (ExpandableListView) root.findViewById(R.id.portExpList);
        exlist.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Delegate callback; didSelectAZMode passes this fragment to make2ndPort, and the callback
	 * closes the dialog.
	 */
	@Override
	public void OnUserChangedPort() {
		dismiss();		
	}
	
	/**
	 * Casts the flat list's adapter, so it only works while that list holds a PortListAdapter;
	 * search is visible only in A–Z mode.
	 */
	private void doFilter(String query) {
		ListView lv = (ListView) root.findViewById(R.id.portlist);
		
		((PortListAdapter) lv.getAdapter()).getFilter().filter(query);
	}


	@Override
	public View onCreateView(
			LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		root = inflater.inflate(R.layout.fragment_port_dialog, container, false);

		Toolbar toolbar = (Toolbar) root.findViewById(R.id.portstoolbar);
		toolbar.setNavigationIcon(R.drawable.back);
		toolbar.inflateMenu(R.menu.portdlgmenu);
		toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				switch (item.getItemId()) {
				case R.id.portdlgadd:
					// A new secondary port needs the loaded data to be a primary port; otherwise
					// an alert is shown whose OK closes the whole port dialog.
					if (DataReader.Instance().DataIsStandardPort)
						AddPortFragment.newInstance().show(getFragmentManager(), "addPortDlgTag");
					else {
						AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
						alert.setTitle("Primary Port Required");
						alert.setMessage("You must load a primary port before creating a new secondary port.");
						alert.setNeutralButton("OK", new DialogInterface.OnClickListener() {
			                  public void onClick(DialogInterface dialog, int whichButton) {
			                      dismiss();
			                  }
			              });
						alert.show();
					}
						
					return true;
				case R.id.portdlgsearch:
                    showingSearch = true;
					return false;
				case R.id.portdlgclear:
					AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
					 
					alert.setTitle("Clear Favourites");
					alert.setMessage("Are you sure you want to clear all the stored favourites?");
					
					alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		                  public void onClick(DialogInterface dialog, int whichButton) {
		                  }
		              });
					// Clears history, rebuilds the standard view and selects its tab; the
					// selection fires onTabSelected, which sets dispMode to standard and rebuilds
					// the view again.
					alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		                  public void onClick(DialogInterface dialog, int whichButton) {
		                	  Preferences.ClearPortHistory(PortDialogFragment.this.getActivity());
		                	  SetStdPortsMode();
		                	  TabLayout tabbar = (TabLayout) root.findViewById(R.id.portstabbar);
		                	  tabbar.getTabAt(StdMode).select();	                	  
		                  }
		              });

					alert.show();
					return true;

				default:
					return false;
				}
			}
		});
		
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (showingSearch) {
                    showingSearch = false;
					Toolbar t = (Toolbar)root.findViewById(R.id.portstoolbar);
					t.getMenu().findItem(R.id.portdlgsearch).collapseActionView();
				}
				else
					dismiss();				
			}
		});
		
		// Setup Search component
		SearchView sv = (SearchView)toolbar.getMenu().findItem(R.id.portdlgsearch).getActionView();
		// The action view may be absent, so the query listener is attached only when it exists.
		if (sv != null) {
			sv.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
				@Override
				public boolean onQueryTextSubmit(String query) {
					return true;
				}
	
				@Override
				public boolean onQueryTextChange(String newText) {
					doFilter(newText);
					return true;
				}
			});
		}

		// Init Co-stat Ports Set Category List
		ExpandableListView exlist = (ExpandableListView) root.findViewById(R.id.portExpList);
		// Child clicks select a secondary port; group headers select through the adapter's own
		// text click handler instead.
		exlist.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition,
					long id) {
				PortListItem selectedItem = ((PortExpandableListAdapter)parent.getExpandableListAdapter()).getChild(groupPosition, childPosition);
				didSelectItem(selectedItem);

				return true;
			}
			
		});
		exlist.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
				
		        @Override
		        public boolean onGroupClick(ExpandableListView parent, View v,
		                int groupPosition, long id) {
		        		// Returning false keeps the default expand and collapse behaviour.
		        		return false;
		        }
		});
		
		// Init (AZ) Port List
		ListView lv = (ListView) root.findViewById(R.id.portlist);
		clickListener = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (DataReader.Instance() != null) {
					PortListItem selectedItem = ((PortListAdapter)parent.getAdapter()).getItem(position);
					
					didSelectItem(selectedItem);
				}
			}
		};

		lv.setOnItemClickListener(clickListener);
		
		TabLayout tabbar = (TabLayout) root.findViewById(R.id.portstabbar);
		
		// The tab is selected before its listener is attached, so this builds no view;
		// loadPacksForYear at the end does that using dispMode.
		dispMode = Preferences.GetPortSelectionMode();
		tabbar.getTabAt(dispMode).select();
		tabbar.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			
			@Override
			public void onTabUnselected(TabLayout.Tab tab) {
			}
			
			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				dispMode = tab.getPosition();
				
				if (dispMode == AZMode)
					SetAZMode();
				else if (dispMode == FavouritesMode)
					SetFavouritesMode();
				else if (dispMode == StdMode)
					SetStdPortsMode();
				
			}
			
			@Override
			public void onTabReselected(TabLayout.Tab tab) {
			}
		});
               
		// Init date selector
		year = DataReader.Instance().GetYear();
		
		if (preferredDefaultYear > 2000 && preferredDefaultYear != year)
			year = preferredDefaultYear;

		availablePacks = DataReader.Instance().getAvailableDataPacks(getActivity());
		
		for (String pack : availablePacks) {
			int y = DataPackDataInfo.getYear(pack, getActivity());
			packYears.put(pack, y);
			
			if (!availableYears.contains(y))
				availableYears.add(y);
		}
		
		// Sorted so get(0) below is the earliest year.
		Collections.sort(availableYears);
		
		boolean yearExists = false;
		for (Integer y : availableYears) {
			if (year == y)
				yearExists = true;
		}
		
		if (!yearExists && availableYears.size() > 0)
			year = availableYears.get(0);
			
		ArrayAdapter<Integer> adapter = new ArrayAdapter<Integer>(getActivity(),
				android.R.layout.simple_spinner_item, availableYears);

		Spinner sp = (Spinner) root.findViewById(R.id.portdate);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sp.setAdapter(adapter);
		// The listener is attached after the initial selection, and the year != y check stops any
		// first callback from reloading the same year.
		sp.setSelection(adapter.getPosition(year));
		sp.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
			
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
			
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				Integer y = (Integer) parent.getItemAtPosition(position);
				
				if (year != y) {
					year = y;

					loadPacksForYear();
				}					
			}
		});

		// Builds the first view once year and dispMode are settled.
		loadPacksForYear();
		
		return root;
	}

	/**
	 * Routes by the current mode; standard mode handles selections the same way as A–Z.
	 */
	public void didSelectItem(PortListItem item) {
		if (dispMode == AZMode)
			didSelectAZMode(item);
		else if (dispMode == FavouritesMode)
			didSelectFavMode(item);
		else didSelectStdMode(item);
	}

	private void didSelectStdMode(PortListItem item) {
		
		didSelectAZMode(item);
	}

	private void didSelectFavMode(PortListItem item) {
		// Stores the name exactly as listed, unlike A–Z mode, which strips " Tides" first.
		Preferences.SetCurrentPort(item.portName);
		Preferences.AddRecentPort(Preferences.GetCurrentPort(), getActivity());

		// Failures to load the current port are ignored
		try {
			// The cast needs the host activity to implement IProgressStrategy; a failed cast or
			// load is swallowed here and the dialog still closes.
			DataReader.Instance().LoadCurrentPortData((IProgressStrategy) getActivity(), getActivity(), false);
		}
		catch (Exception e) {
		}

		dismiss();	
	}

	private void didSelectAZMode(PortListItem item) {
		if (item.isSecondary == false) {
			Preferences.SetCurrentPort(item.portName.replace(" Tides", ""));
            Preferences.AddRecentPort(Preferences.GetCurrentPort(), getActivity());

            // Failures to load the current port are ignored
            try {
                DataReader.Instance().LoadCurrentPortData((IProgressStrategy) getActivity(), getActivity(), false);
            }
            catch (Exception e) {
            }
            
            dismiss();
		} else {		
			// This fragment is passed as the delegate whose OnUserChangedPort dismisses the
			// dialog, so no dismiss happens on this branch.
			DataPackLibrary.Instance().make2ndPort(getActivity(), this, item.portName, true);
		}
	}	
}
