/*
 * Keeps app settings in one private SharedPreferences file through static methods. Init must run
 * first, because every getter and setter uses the prefs and editor it creates. Each setter commits
 * straight after its put. Lists are stored as delimited strings: favourite and recent ports are
 * joined with commas, custom ports with semicolons, and data pack lists as flat comma-separated
 * groups of four fields. When a port leaves the favourite list or drops off the end of the recent
 * list, its secondary port data is deleted through DataReader unless the other list still names
 * it.
 */
package uk.co.ralnetix.tides;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

public class Preferences
{
	private static final String APP_SHARED_PREFS = "absolute.tides.preferences";
	private static SharedPreferences appSharedPrefs;
	/**
	 * One editor is shared by every setter, so changes from different setters pass through the
	 * same object.
	 */
	private static SharedPreferences.Editor prefsEditor;
	
	public static void Init(Context context)
	{
	   appSharedPrefs = context.getSharedPreferences(APP_SHARED_PREFS, Context.MODE_PRIVATE);
	   prefsEditor = appSharedPrefs.edit();
	}
	
	public static TimeZone GetTimeZone()
	{
		return TimeZone.getTimeZone(appSharedPrefs.getString("timezone", "GMT"));
	}
	
	public static int GetTimeZoneOffset(Calendar c)
	{
		// Both offsets are in milliseconds, so integer division by 3,600,000 gives whole hours: a
		// zone offset of 0 plus a DST offset of 3,600,000 gives 1, while a 19,800,000 zone offset
		// gives 5.
		return (c.get(Calendar.DST_OFFSET) + c.get(Calendar.ZONE_OFFSET)) / 3600000;
	}
	
	public static void SetTimeZone(String timeZone)
	{
		prefsEditor.putString("timezone", timeZone);
		prefsEditor.commit();
	}
	
	public static String GetCurrentPort()
	{
		return appSharedPrefs.getString("port", "");
	}
	
	public static void SetCurrentPort(String port)
	{
		prefsEditor.putString("port", port);
		prefsEditor.commit();
	}
	
	public static boolean GetAboutSeen()
	{
		return appSharedPrefs.getBoolean("aboutSeen", false);
	}
	
	public static void SetAboutSeen()
	{
		prefsEditor.putBoolean("aboutSeen", true);
		prefsEditor.commit();
	}
	
	public static boolean GetDownloadDataSeen()
	{
		return appSharedPrefs.getBoolean("DownloadDataSeen", false);
	}
	
	public static void SetDownloadDataSeen()
	{
		prefsEditor.putBoolean("DownloadDataSeen", true);
		prefsEditor.commit();
	}
	
	public static int GetForecastArea()
	{
		return appSharedPrefs.getInt("forecastArea", 0);
	}
	
	public static void SetForecastArea(int area)
	{
		prefsEditor.putInt("forecastArea", area);
		prefsEditor.commit();
	}
	
	public static float GetChartOffset()
	{
		return appSharedPrefs.getFloat("chartOffset", 0.0f);
	}
	
	public static void SetChartOffset(float offset)
	{
		prefsEditor.putFloat("chartOffset", offset);
		prefsEditor.commit();
	}
	
	public static float GetHighlightedTide()
	{
		return appSharedPrefs.getFloat("highlightedTide", 3.0f);
	}
	
	public static void SetHighlightedTide(float tide)
	{
		prefsEditor.putFloat("highlightedTide", tide);
		prefsEditor.commit();
	}
	
	public static boolean GetShowHighlightedTide()
	{
		return appSharedPrefs.getBoolean("showHighlightedTide", false);
	}
	
	public static void SetShowHighlightedTide(boolean show)
	{
		prefsEditor.putBoolean("showHighlightedTide", show);
		prefsEditor.commit();
	}
	
	public static float GetKeelDepth()
	{
		return appSharedPrefs.getFloat("keelDepth", 0);
	}
	
	public static void SetKeelDepth(float keel)
	{
		prefsEditor.putFloat("keelDepth", keel);
		prefsEditor.commit();
	}
	
	public static String GetTideArea()
	{
		return appSharedPrefs.getString("tidearea", "");
	}
	
	public static void SetTideArea(String area)
	{
		prefsEditor.putString("tidearea", area);
		prefsEditor.commit();
	}
	
	public static int GetPortSelectionMode()
	{
		return appSharedPrefs.getInt("PortSelectionMode", 0);
	}
	
	public static void SetPortSelectionMode(int mode)
	{
		prefsEditor.putInt("PortSelectionMode", mode);
		prefsEditor.commit();
	}
	
	/**
	 * Parses records of four fields: SKU, title, version and URL. For example, "a,A,3,null" gives
	 * one item with version 3 and no URL. If the third field is missing or is not an integer, the
	 * item keeps version 0 and no URL, and parsing resumes at that field as the next SKU. For
	 * example, "a,A" gives one item with version 0.
	 */
	private static LinkedList<DataPackItem> StringToDataPackList(String s)
	{
		LinkedList<DataPackItem> list = new LinkedList<DataPackItem>();
		
		// Without this check, split would return one empty entry and reading the title would index
		// past the array.
		if (s.length() == 0)
			return list;
		
		String[] entries = s.split(",");

		int i = 0;
		while (i < entries.length)
		{
			String sku = entries[i++];
			String title = entries[i++];
			int version = 0;
			String url = null;
			try
			{
				version = Integer.parseInt(entries[i]);
				i++;
				url = entries[i++];
				if (url.equals("null")) // an item saved with no url
					url = null;
			}
			catch (Exception ex)
			{}
			DataPackItem item = new DataPackItem(sku, title, url, version);
			
			list.add(item);
		}
		return list;
	}
	
	private static String DataPackListToString(List<DataPackItem> list)
	{
		String s = "";
		if (list != null)
		{
			for (int i = 0; i < list.size(); i++)
			{
				DataPackItem item = list.get(i);
				// String concatenation writes a null URL as the text "null", which
				// StringToDataPackList turns back into null.
				s += item.GetSKU() + "," + item.GetTitle() + "," + Integer.toString(item.GetVersion()) + "," + item.GetUrl();
				if (i < list.size() - 1)
					s += ",";
			}
		}
		return s;
	}
	
	// Delete the secondary port data of all recent and favourite ports and clear both lists
	public static void ClearPortHistory(Context context)
	{
		// The lists are read and their secondary data deleted before the keys are removed, because
		// the removed keys are the only record of which ports to delete.
		String[] recentPorts = GetRecentPorts();
		
		for (int i = 0; i < recentPorts.length; i++)
		{
			DataReader.Instance().Delete2ndPort(recentPorts[i], context);
		}
		
		String[] favPorts = GetFavouritePorts();
		for (int i = 0; i < favPorts.length; i++)
		{
			DataReader.Instance().Delete2ndPort(favPorts[i], context);
		}
		
		prefsEditor.remove("recentPorts");
		prefsEditor.remove("favouritePorts");
		
		prefsEditor.commit();
	}
	
	public static String[] GetFavouritePorts()
	{
		String favs = appSharedPrefs.getString("favouritePorts", null);
		if (favs == null)
			return new String[0];
		return favs.split(",");
	}
	
	public static void AddFavouritePort(String port)
	{
		String favs = appSharedPrefs.getString("favouritePorts", null);
		List<String> ports = new LinkedList<String>();
		
		if (favs != null)
		{
			String[] favPorts = favs.split(",");
			for (String p : favPorts)
			{
				ports.add(p);
			}
		}
		// This check is exact and case-sensitive; a port already present returns without writing
		// or committing.
		if (ports.indexOf(port) < 0)
		{
			ports.add(port);
		}
		else
			return;
		
		// Sorting uses String's natural order, so names starting with uppercase letters come
		// before those starting with lowercase.
		Collections.sort(ports);
		
		StringBuilder sb = new StringBuilder();
		
        for (String s : ports)
        {
            if (sb.length() > 0)
            {
                sb.append(',');
            }
            sb.append(s);
        }
        
        port = sb.toString();
		prefsEditor.putString("favouritePorts", port);
		prefsEditor.commit();
	}
	
	public static void RemoveFavouritePort(String port, Context context)
	{
		String favs = appSharedPrefs.getString("favouritePorts", null);
		List<String> ports = new LinkedList<String>();
		
		if (favs != null)
		{
			String[] favPorts = favs.split(",");
			for (String p : favPorts)
			{
				ports.add(p);
			}
		}
		
		int i;
		// Only an exact, case-sensitive match removes the port, while the recent-list check below
		// ignores case.
		if ((i = ports.indexOf(port)) >= 0)
		{
	    	String[] recentPorts = GetRecentPorts();
	    	boolean portIsRecent = false;
	    	
	    	for(String p : recentPorts)
	    	{
	    		if (p.equalsIgnoreCase(port))
	    		{
	    			portIsRecent = true;
	    			break;
	    		}
	    	}
	    	
	    	// The secondary data is kept while the recent list still names the port.
	    	if (!portIsRecent)
	    	{
	    		DataReader.Instance().Delete2ndPort(port, context);
	    	}
			
			ports.remove(i);
			// Removing the last favourite deletes the key, so GetFavouritePorts returns an empty
			// array.
			if (ports.size() == 0)
				prefsEditor.remove("favouritePorts");
			else
			{
				StringBuilder sb = new StringBuilder();
		        for (i = 0; i < ports.size(); i++)
		        {
		            if (sb.length() > 0)
		            {
		                sb.append(',');
		            }
		            sb.append(ports.get(i));
		        }
		        
		        port = sb.toString();
		        
				prefsEditor.putString("favouritePorts", port);
			}
			prefsEditor.commit();
		}
		else
			return;
	}

	public static String[] GetRecentPorts()
	{
		String recent = appSharedPrefs.getString("recentPorts", null);
		if (recent == null || recent.length() == 0)
			return new String[0];
		return recent.split(",");
	}
	
	public static void AddRecentPort(String port, Context context)
	{
		String recent = appSharedPrefs.getString("recentPorts", null);
		List<String> ports = new LinkedList<String>();
		
		String[] favPorts = GetFavouritePorts();
		
		if (recent != null)
		{
			String[] recentPorts = recent.split(",");
			for (String p : recentPorts)
			{
				ports.add(p);
			}
		}
		int i;
		// if it's already in the list, remove it
		if ((i = ports.lastIndexOf(port)) > -1)
			ports.remove(i);
		
		// The newest port goes first, so the list runs from most to least recently used.
		ports.add(0,port);
		
		// cap at 10 entries
		while (ports.size() > 10)
		{
			boolean found = false;
			for (String s : favPorts)
			{
				// Index 10 is the first entry past the cap. For example, with 11 ports the oldest
				// one is dropped, and its secondary data is deleted unless it is a favourite.
				if (s.equalsIgnoreCase(ports.get(10)))
				{
					found = true;
					break;
				}
			}
			if (!found)
				DataReader.Instance().Delete2ndPort(ports.get(10), context);
			
			ports.remove(10);
		}
			
		StringBuilder sb = new StringBuilder();
        for (String s : ports)
        {
            if (sb.length() > 0)
            {
                sb.append(',');
            }
            sb.append(s);
        }
        
        port = sb.toString();

		prefsEditor.putString("recentPorts", port);
		prefsEditor.commit();
	}
	
	public static List<DataPackItem> GetInstalledSKUs()
	{
		// A missing key reads as an empty string, which parses to an empty list.
		String s = appSharedPrefs.getString("installedSKUs", "");
		
		return StringToDataPackList(s);
	}

	public static void SetInstalledSKUs(List<DataPackItem> skus)
	{
		String s = DataPackListToString(skus);

		prefsEditor.putString("installedSKUs", s);
		prefsEditor.commit();
	}
	
	public static List<DataPackItem> GetSupportedSKUs()
	{
		String s = appSharedPrefs.getString("supportedSKUs", "");
		return StringToDataPackList(s);
	}

	public static void SetSupportedSKUs(List<DataPackItem> skus)
	{
		String s = DataPackListToString(skus);

		prefsEditor.putString("supportedSKUs", s);
		prefsEditor.commit();
	}
	
	/**
	 * Entries are separated by semicolons because each entry itself contains commas.
	 */
	public static String[] GetCustomPorts()
	{
		String custom = appSharedPrefs.getString("customPorts", "");
		if (custom.length() == 0)
			return new String[0];
		return custom.split(";");
	}
	
	public static void AddCustomPort(String port)
	{
		String custom = appSharedPrefs.getString("customPorts", null);
		List<String> ports = new LinkedList<String>();
		
		if (custom != null)
		{
			String[] customPorts = custom.split(";");
			for (String p : customPorts)
			{
				ports.add(p);
			}
		}
		if (ports.indexOf(port) < 0)
		{
			ports.add(port);
		}
		else
			return;
		
		Collections.sort(ports);
		
		StringBuilder sb = new StringBuilder();
		
        for (String s : ports)
        {
            if (sb.length() > 0)
            {
                sb.append(';');
            }
            sb.append(s);
        }
        
        port = sb.toString();
		prefsEditor.putString("customPorts", port);
		prefsEditor.commit();
	}
	
	public static void RemoveCustomPort(String port, Context context)
	{
		String custom = appSharedPrefs.getString("customPorts", null);
		List<String> ports = new LinkedList<String>();
		
		if (custom != null)
		{
			String[] customPorts = custom.split(";");
			for (String p : customPorts)
			{
				ports.add(p);
			}
			
			for (int i = 0; i < customPorts.length; i++)
			{
				// The port is matched against each entry's second comma field, ignoring case, and
				// only the first match is removed. Index i is valid in ports because both lists
				// hold the same entries in the same order up to that removal.
				if (customPorts[i].split(",")[1].equalsIgnoreCase(port))
				{
					ports.remove(i);
					break;
				}
			}
			
			// An empty list removes the key instead of storing an empty string.
			if (ports.size() == 0)
				prefsEditor.remove("customPorts");
			else
			{
				StringBuilder sb = new StringBuilder();
		        for (int i = 0; i < ports.size(); i++)
		        {
		            if (sb.length() > 0)
		            {
		                sb.append(';');
		            }
		            sb.append(ports.get(i));
		        }
		        
		        port = sb.toString();
		        
				prefsEditor.putString("customPorts", port);
			}
			prefsEditor.commit();
			// The library is reset after the commit whenever the key existed, whether or not a
			// matching entry was removed.
			DataPackLibrary.Reset(context);
		}
		else
			return;
	}
}
