package uk.co.ralnetix.tides;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class DataPackLibrary
{
	static private DataPackLibrary _instance = null;
	
	/**
	 * Pack files stored under these SKUs are deleted by DeleteRetiredSKUs when present.
	 */
	private static String[] RetiredItems = new String[] {"android.test.purchased","android.test.canceled","android.test.refunded",
			"android.test.item_unavailable"};
	
	public static void DeleteRetiredSKUs(Context context)
	{
		for(int i = 0; i < RetiredItems.length; i++)
		{
			if(DataPackExists(RetiredItems[i], context))
			{
				DeleteDataPack(RetiredItems[i], context);
			}
		}
	}
	
	/**
	 * Matches the SKU ignoring case against the supported list; returns null when nothing matches.
	 */
	public static String GetUrl(String sku)
	{
		List<DataPackItem> SKUs = Preferences.GetSupportedSKUs();
		for(int i = 0; i < SKUs.size(); i++)
		{
			DataPackItem item = SKUs.get(i);
			if(item.GetSKU().equalsIgnoreCase(sku)) return item.GetUrl();
		}
		return null;
	}
	
	public static boolean DataPackExists(String SKU, Context context)
	{
		// A pack's file is the SKU followed by "DataPack" in the app files directory;
		// DeleteDataPack must build the same path.
		File f = new File(context.getFilesDir() + File.separator + SKU + "DataPack");
		return f.exists();
	}
	
	public static void DeleteDataPack(String SKU, Context context)
	{
		File f = new File(context.getFilesDir() + File.separator + SKU + "DataPack");
		f.delete();
		List<DataPackItem> items = Preferences.GetInstalledSKUs();
		for(int i = 0; i < items.size(); i++)
		{
			if(SKU.equals(items.get(i).GetSKU()))
			{
				// Only the first entry is removed, and this match is case-sensitive, unlike
				// GetUrl.
				items.remove(i);
				break;
			}
		}
		Preferences.SetInstalledSKUs(items);
		DataReader.Instance().refreshDataPackCache(context);
	}
	
	/**
	 * Null until Reset has been called.
	 */
	static DataPackLibrary Instance()
	{
		return _instance;
	}
	
	static void Reset(Context context)
	{
		_instance = new DataPackLibrary(context);
	}
	
	List<Integer> availableYears = new ArrayList<Integer>();
	HashMap<Integer, List<String> > available2nds = new HashMap<Integer, List<String> >();
	HashMap<Integer, List<String> > custom2nds = new HashMap<Integer, List<String> >();
	HashMap<Integer, List<String> > availablePorts = new HashMap<Integer, List<String> >();
	HashMap<Integer, HashMap<String, List<String> > > pack2ndPorts = new HashMap<Integer, HashMap<String, List<String> > >();
	
	HashMap<Integer, List<String> > yearPacks = new HashMap<Integer, List<String> >();
	/**
	 * Keys are the second port name, a space, then the year; the value is the pack that holds it.
	 */
	HashMap<String, String > secondPortPacks = new HashMap<String, String>();
	/**
	 * Same keys as secondPortPacks; the value is the primary port name.
	 */
	HashMap<String, String > secondPortPrimaries = new HashMap<String, String>();
	
	String[] availablePacks;

	DataPackLibrary(Context context)
	{
		//load list of packs		
		availablePacks = DataReader.Instance().getAvailableDataPacks(context);
		for(String pack : availablePacks)
		{
			int year = DataPackDataInfo.getYear(pack, context);
			// Years are kept unique and sorted ascending, so each year is loaded once, in order.
			if(!availableYears.contains(year))
			{
				availableYears.add(year);
			}
		}
		Collections.sort(availableYears);
		
		for(Integer year : this.availableYears)
		{			
			loadPacksForYear(year, context);
		}
	}

	public List<String> getAvailable2nds(Integer year)
	{
		List<String> ret = available2nds.get(year);
		if(ret != null) return ret;
		return new LinkedList<String>();
	}
	
	public List<String> getAvailablePorts(Integer year)
	{
		List<String> ret = availablePorts.get(year);
		if(ret != null) return ret;
		return new LinkedList<String>();
	}
	
	public HashMap<String, List<String > > getPack2ndPorts(Integer year)
	{
		// Returns null for a year that was never loaded, unlike getAvailablePorts.
		return pack2ndPorts.get(year);
	}
	
	public List<String> getCustom2nds(Integer year)
	{
		// Returns null for a year that was never loaded.
		return custom2nds.get(year);
	}
	
	public HashMap<String, String> getSecondPortPrimaries()
	{
		return secondPortPrimaries;
	}
	
	public HashMap<String, String> getSecondPortPacks()
	{
		return secondPortPacks;
	}
	
	public void loadPacksForYear(int year, Context context)
	{
		List<String> ret2nds = new ArrayList<String>();
		List<String> retPorts = new ArrayList<String>();
		HashMap<String, List<String > > packAll2ndPorts = new HashMap<String, List<String > >();
		List<String> customRet2nds = new ArrayList<String>();
		String[] customPorts = Preferences.GetCustomPorts();
		
		List<String> packs = new ArrayList<String>();
		for(String p : availablePacks)
		{
			if(DataPackDataInfo.getYear(p, context) == year)
			{
				packs.add(p);
			}
		}
		
		yearPacks.put(year, packs);
		for(String pack : packs)
		{
			//try and load the manifest
			String[] ports = DataPackDataInfo.GetAvailablePorts(context, pack);
			// Sorting ignores case, so each year's port list comes out alphabetical.
			Arrays.sort(ports, String.CASE_INSENSITIVE_ORDER);
			// The manifest is read once per pack and shared by all of that pack's ports.
			byte[] manifestData = DataPackDataInfo.GetManifestInStream(context, pack);
			
			for(String port : ports)
			{
				List<String> second_ports = DataPackDataInfo.Get2ndPortsForPort(manifestData, context, pack, getNameWithoutYear(port));
				if(second_ports != null)
				{
					for(int k = 0; k < second_ports.size(); k++)
					{
						// The second port name runs up to the first comma; an entry with no comma
						// throws StringIndexOutOfBoundsException.
						String new_port = second_ports.get(k).substring(0, second_ports.get(k).indexOf(","));
						ret2nds.add(new_port);
						secondPortPacks.put(new_port + " " + year, pack);
						secondPortPrimaries.put(new_port + " " + year, port);
					}
				} 
				for(int k = 0; k < customPorts.length; k++)
				{
					// A custom entry has the primary name before '#' and the second port name as
					// its second comma field. For example, "Foo#x,Bar,rest" gives primary "Foo",
					// name "Bar" and stored entry "Bar,rest". An entry with no '#' throws.
					String[] blocks = customPorts[k].split(",");
					if((customPorts[k].substring(0, customPorts[k].indexOf("#")) + " " + year)
							.equalsIgnoreCase(port))
					{
						ret2nds.add(blocks[1]);
						secondPortPacks.put(blocks[1] + " " + year, pack);
						customRet2nds.add(blocks[1]);
						secondPortPrimaries.put(blocks[1] + " " + year, port);
						// Custom entries are appended to the manifest list, or start a new list
						// when the manifest gave none.
						if(second_ports == null)
							second_ports = new ArrayList<String>();
						second_ports.add(customPorts[k].substring(customPorts[k].indexOf(",") + 1));
					}
				}
				retPorts.add(port);
				// The value stays null when a port has neither manifest nor custom second ports.
				packAll2ndPorts.put(port, second_ports);
			}
		}
		
		available2nds.put(year, ret2nds);
		availablePorts.put(year, retPorts);
		pack2ndPorts.put(year, packAll2ndPorts);
		custom2nds.put(year, customRet2nds);
	}
	
	private String getNameWithoutYear(String name)
	{
		String name_no_tides = name.replace(" Tides", "");
		//remove year number
		name_no_tides = name_no_tides.substring(0, name_no_tides.length() - 5);
		return name_no_tides;
	}
	
	/**
	 * port must be a key of the form "name year"; the last five characters are cut to get the bare
	 * name. An unknown key passes nulls for the pack and primary.
	 */
	public void make2ndPort(Context context, IPortChangedDelegate handler, String port, Boolean usePort)
	{		
		SecondPortCreater.MakeSecondPort(
				context, 
				secondPortPacks.get(port),
				secondPortPrimaries.get(port),
				port.substring(0, port.length() - 5), 
				usePort,
				handler);
	}

	/**
	 * Exact, case-sensitive match that also covers custom second ports.
	 */
	public Boolean get2ndPortExists(String port, Integer year) {
		if(available2nds.containsKey(year)) {
			List<String> thisYear = available2nds.get(year);
			return thisYear.contains(port);				
		}
		return false;
	}	
}
