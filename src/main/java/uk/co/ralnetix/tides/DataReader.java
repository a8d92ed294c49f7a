/*
 * Loads a year of tide data for one chosen port and answers the app's questions about tides, moon
 * and sun for that port. Port data comes from pack files whose names end in DataPack in the app's
 * files directory, or from installed plugin apps found by an intent action and reached through a
 * content provider or the app's resources. The port stored in Preferences is resolved to one of
 * these sources. An AsyncTask then fills the shared fields: sample heights, per-day high/low
 * tides, and moon phase and rise/set tables. Sample readers wait on loadingData while this runs. A
 * secondary port's high/low table loads the same way into its own list, and all times are hhmm
 * integers shifted by the preferred time zone's offset.
 */
package uk.co.ralnetix.tides;

import android.app.AlertDialog;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

/**
 * Process-wide singleton: Instance() returns null until CreateInstance runs, and every caller
 * shares the data of the most recent load.
 */
public class DataReader {
	private static DataReader instance;
	
	static public DataReader Instance() {
		return instance;
	}
	
	/**
	 * Replaces any earlier reader, dropping its loaded data, and resets DataPackLibrary so both
	 * start from the current context's files.
	 */
	static public void CreateInstance(Context context)
	{
		instance = new DataReader(context);
		
		DataPackLibrary.Reset(context);
	}
	
	/**
	 * Source of the main port; replaced by each LoadPluginPort or Load2ndPort call and read later
	 * by LoadData and the moon stream getters.
	 */
	private ITideData tideInfo;
	/**
	 * Source of the secondary high/low port; null until LoadSecondaryData resolves one, and
	 * cleared by ClearSecondaryData so the next request reloads.
	 */
	private ITideData highLowTideInfo;
 	/**
 	 * Heights for the whole year as one flat list, entriesPerDay samples per day in day order;
 	 * LoadData accepts only 288 per day.
 	 */
 	private ArrayList<Float> tidalData;
 	private int year;
 	/**
 	 * The first four characters of a title line's date field; GetMonthString appends it to month
 	 * names.
 	 */
 	private String yearString;
 	public String Latitude;
 	public String Longitude;
	/**
	 * Days grouped by month: the outer index is month-1 in file order and the inner index is
	 * day-1, assuming the file lists every day of each month from the first.
	 */
	private List<List<Day>> days;
	private List<List<Day>> highLowDays;
	private int entriesPerDay;
	/**
	 * Per-day largest and smallest height differences between adjacent tides, in the same day
	 * order as days, filled by calcSprings.
	 */
	private List<Float> maxranges;
	private List<Float> minranges;
	private List<Integer> moonRiseTimes;
	private List<Integer> moonSetTimes;
	/**
	 * Non-null while a secondary load started with a progress strategy is running;
	 * LoadSecondaryData uses it as its busy marker.
	 */
	private IProgressStrategy secondaryProgress;
	private IProgressStrategy portProgress;

	/**
	 * Full port name as stored in Preferences, a short name followed by a space and a four-digit
	 * year; LoadPluginPort may replace it with a content provider's full name.
	 */
	private String dataPort = "";
	private String currentPortFriendlyName = "";
	
	public String GetCurrentPort()
	{
		return currentPortFriendlyName;
	}
	
	/**
	 * Set by InitTask only when loading finishes; false during a load and after any failure.
	 */
	public boolean DataIsValid = false;
	/**
	 * True for ports from packs or plugins, false for user-made secondary ports; it picks the
	 * error text and decides whether a load error is rethrown.
	 */
	public boolean DataIsStandardPort = false;
	/**
	 * Cache of pack file names; null or empty makes getAvailableDataPacks list the directory
	 * again.
	 */
	private String[] cachedPacks = null;
	PackageManager packageManager;
	
	private DataReader(Context context) {
		packageManager = context.getPackageManager();
	}
	/**
	 * Pack ports come first, in pack order and without de-duplication; plugin ports follow,
	 * skipping names already listed. A plugin with no provider at pkg + ".TideContentProvider" is
	 * listed by its activity label instead.
	 */
	public List<String> getAvailablePorts(Context context)
	{
  		List<ResolveInfo> plugins = getLegacyDataPacks();

  		List<String> ret = new ArrayList<String>();
  		
		String[] datapacks = getAvailableDataPacks(context);
		for(int i=0;i<datapacks.length;i++)
		{
			String[] ports = DataPackDataInfo.GetAvailablePorts(context, datapacks[i]);
			if(ports!=null)
			{
				for(int p=0;p<ports.length;p++)
					ret.add(ports[p]);
			}
		} 
		
		for(int i=0;i<plugins.size();i++)
		{
			String pkg = plugins.get(i).activityInfo.packageName;
			
			ContentProviderClient prov = context.getContentResolver().acquireContentProviderClient(pkg + ".TideContentProvider");
			
			if(prov!=null)
			{
		  		String[] names = ContentProviderDataInfo.GetAvailablePorts(prov, pkg);
		  		// Released right after the port query so no provider client stays held.
		  		prov.close();
		  		if(names!=null)
		  		{
		  			for(int p=0;p<names.length;p++) {
		  				if(!ret.contains(names[p] )) {
		  					ret.add(names[p]);
		  				}
		  			}
		  		}
			}
			else
			{
				ret.add((String) plugins.get(i).activityInfo.loadLabel(packageManager));
			}
		}
		
  		return ret;
	}

	/**
	 * Counts pack files by the DataPack name suffix without touching the cache.
	 */
	public int getDataPackCount(Context context)
	{
		String[] files = context.getFilesDir().list();
		int cnt = 0;
		for(int i=0;i<files.length;i++) 
		{
			if(files[i].endsWith("DataPack")) cnt++;
		}
		return cnt;
	}
	
	/**
	 * Call after pack files are added or removed: clears the cache, lists the directory again and
	 * resets DataPackLibrary to the new set.
	 */
	public void refreshDataPackCache(Context context)
	{
		cachedPacks = null;
		getAvailableDataPacks(context); // rebuilds the cache.
		
		DataPackLibrary.Reset(context);
	}
	public String[] getAvailableDataPacks(Context context)
	{
		// An empty cache counts as no cache, so with no packs installed every call lists the
		// directory again.
		if(cachedPacks==null || cachedPacks.length==0)
		{
			String[] files = context.getFilesDir().list();
			int cnt = 0;
			// Two passes: the first counts matches to size the array, the second fills it in
			// directory order.
			for(int i=0;i<files.length;i++) if(files[i].endsWith("DataPack")) cnt++;
			
			String[] ret = new String[cnt];
			cnt = 0;
			for(int i=0;i<files.length;i++) 
			{
				if(files[i].endsWith("DataPack")) ret[cnt++] = files[i];
			}
			cachedPacks = ret;
		}
		return cachedPacks;
	}

	/**
	 * Every other file in the files directory counts as a secondary port, leaving out packs and
	 * the Moon and MoonRise companions each secondary port has; the names are sorted.
	 */
	public String[] getAvailable2ndPorts(Context context)
	{
		String[] files = context.getFilesDir().list();
		int cnt = 0;
		for(int i=0;i<files.length;i++) if(!files[i].endsWith("Moon")&&!files[i].endsWith("MoonRise")&&!files[i].endsWith("DataPack")) cnt++;
		
		String[] ret = new String[cnt];
		cnt = 0;
		for(int i=0;i<files.length;i++) 
		{
			if(!files[i].endsWith("Moon")&&!files[i].endsWith("MoonRise")&&!files[i].endsWith("DataPack"))
			ret[cnt++] = files[i];
		}
		
		// sort results.
		Arrays.sort(ret);
		return ret;
	}
	
	/**
	 * Returns null when neither packs nor plugins exist; the stack trace is printed.
	 */
	public String[] Get2ndPortsForCurrentPort(Context context)
	{
		try {
			String pkg = GetCurrentPackageName(context);
			return Get2ndPortsForPort(context,pkg,GetCurrentPort());
		} catch (NoDataException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * The pack lookup wins, and the provider is asked only when no pack holds a list for this
	 * port. A null pkg, which comes from a port no pack or plugin serves, throws
	 * NullPointerException carrying the pack count.
	 */
	public String[] Get2ndPortsForPort(Context context, String pkg, String name)
	{
		if(pkg==null) {
			String[] availablePacks = getAvailableDataPacks(context);
			throw new NullPointerException("Get2ndPortsForCurrentPort has no current port. datapacks count:"+ availablePacks.length);
		}
			
		List<String> names = DataPackDataInfo.Get2ndPortsForPort(context, pkg, name);
		if(names != null)
		{
			String[] ret = new String[names.size()];
			names.toArray(ret);
			return ret;
		}

		ContentProviderClient prov = context.getContentResolver().acquireContentProviderClient(pkg + ".TideContentProvider");
		if(prov!=null)
		{
			return ContentProviderDataInfo.Get2ndPortsForPort(prov, name, pkg);
		}
		
		return null;
	}
	
	/**
	 * Returns the pack's version when positive, else the provider's, else 0, including when no
	 * source exists at all.
	 */
	public int Get2ndPortsVersion(Context context) {
		try {
			String pkg = GetCurrentPackageName(context);

			int ret = DataPackDataInfo.GetPortVersion(context, pkg);
			if(ret>0)
				return ret;
			
			ContentProviderClient prov = context.getContentResolver().acquireContentProviderClient(pkg + ".TideContentProvider");
			if(prov!=null)
			{
				return ContentProviderDataInfo.GetPortVersion(prov, pkg);
			}
		} catch (NoDataException e) {
			e.printStackTrace();
		}
		return 0;
	}

	
	/**
	 * Pack values first, then the provider's, null otherwise.
	 */
	public String[] GetValuesForCurrentPort(Context context) {
		try {
			String pkg = GetCurrentPackageName(context);
			
			String[] ret = DataPackDataInfo.GetPortValues(context, pkg, this.GetCurrentPort());
			if(ret!=null)
				return ret;
			
			ContentProviderClient prov = context.getContentResolver().acquireContentProviderClient(pkg + ".TideContentProvider");
			if(prov!=null)
			{
				return ContentProviderDataInfo.GetPortValues(prov, this.GetCurrentPort(), pkg);
			}
		} catch (NoDataException e) {
			e.printStackTrace();
		}
		return null;		
	}	
	
	/**
	 * Removes the port file and its Moon and MoonRise companions by exact name match.
	 */
	public void Delete2ndPort(String filename, Context context)
	{
		File[] files = context.getFilesDir().listFiles();
		for(int i=0;i<files.length;i++) {
			String name = files[i].getName();
			if(name.compareTo(filename)==0||name.compareTo(filename+"Moon")==0||name.compareTo(filename+"MoonRise")==0)
				files[i].delete();
		}
	}
	
	/**
	 * Plugin apps are the activities that answer this action; their package names serve as
	 * provider authority prefixes and resource owners.
	 */
	public List<ResolveInfo> getLegacyDataPacks()
	{
		// Now get any plugins
		Intent callIntent = new Intent("uk.co.ralnetix.tides.PORT");
		
		return packageManager.queryIntentActivities(callIntent, 0);
	}
	/**
	 * Throws NoDataException when neither packs nor plugins exist. Otherwise it refreshes dataPort
	 * from Preferences and returns the pack file name or plugin package serving that port, or null
	 * when none does, as for a secondary port.
	 */
	private String GetCurrentPackageName(Context context) throws NoDataException
	{
  		List<ResolveInfo> plugins = getLegacyDataPacks();
  		String[] availableDataPacks = getAvailableDataPacks(context);
  		
		if(plugins.size()==0 && availableDataPacks.length==0) throw new NoDataException();
		
		dataPort = Preferences.GetCurrentPort();
		
		return GetPackageNameForPort(context, dataPort);
	}
	
	/**
	 * Packs are searched before plugins, so a port found in both resolves to the pack. The result
	 * is a pack file name in one case and a package name in the other; callers pass it to
	 * DataPackDataInfo.Create first and fall back to the package forms.
	 */
	private String GetPackageNameForPort(Context context, String shortName) throws NoDataException
	{
  		List<ResolveInfo> plugins = getLegacyDataPacks();
  		String[] availableDataPacks = getAvailableDataPacks(context);
  		
		if(plugins.size()==0 && availableDataPacks.length==0) throw new NoDataException();
		
		int packagenum = findDataPack(shortName, availableDataPacks,context);
		if(packagenum>=0)
		{
			return availableDataPacks[packagenum];
		}
		else
		{
			// Try old packages

			packagenum = findLegacyDataPack(shortName, plugins,context);
			
			if(packagenum>=0)
				return plugins.get(packagenum).activityInfo.packageName;
		}
		
		return null;
	}
	
	public String GetPreviousYearsPort(Context context)
	{
		return GetAnotherYearsPort(-1, context);
	}
	
	public String GetNextYearsPort(Context context)
	{
		return GetAnotherYearsPort(1, context);
	}
	
	/**
	 * Builds the name for year + yearOffset by replacing the last five characters of dataPort, the
	 * space and four-digit year: with year 2024 and offset 1, "Harbour 2024" becomes "Harbour
	 * 2025". The name is returned when a pack or plugin serves it. Otherwise the method scans that
	 * year's packs for a primary port listing Harbour as a secondary port and returns the name
	 * only if DataPackLibrary holds secondary data for it. A missing port or any exception gives
	 * an empty string.
	 */
	private String GetAnotherYearsPort(Integer yearOffset, Context context) {
		try
		{
			if(dataPort=="") return "";
			
    		String anotherYearsPort;
    		
			Integer anotherYear = year+yearOffset;
			String currentShortName = dataPort.substring(0, dataPort.length()-5);
			anotherYearsPort = currentShortName + " " + anotherYear;
		
			String pkg = GetPackageNameForPort(context,anotherYearsPort);
			
			if(pkg!=null && pkg.length()>0) { // if the port exists in an installed data pack
				return anotherYearsPort;
			}
				
			String[] availableDataPacks = getAvailableDataPacks(context);
			
			String anotherYearsPack = anotherYear.toString() + "DataPack";
		
			for(int index=0;index<availableDataPacks.length;index++)
			{
				// Pack files for a given year end with that year followed by DataPack.
				if(availableDataPacks[index].endsWith(anotherYearsPack))
				{
					String[] ports = DataPackDataInfo.GetAvailablePorts(context,availableDataPacks[index]);
					
					for(int j=0;j<ports.length;j++)
					{
						String shortName = ports[j].substring(0,ports[j].length()-5);
						List<String> list2ndports = DataPackDataInfo.Get2ndPortsForPort(context, availableDataPacks[index], shortName);
						for(int k = 0;k<list2ndports.size();k++)
						{
							// Secondary entries are comma-separated with the port name first,
							// compared ignoring case.
							if(list2ndports.get(k).substring(0, list2ndports.get(k).indexOf(",")).equalsIgnoreCase(currentShortName))
							{
								// we have a match, is there a 2nd port data?
								if(DataPackLibrary.Instance().get2ndPortExists(currentShortName,anotherYear))
									return anotherYearsPort;
								else
									return "";
							}
						}
					}
				}
			}	
		}
		catch(Exception ex)
		{
			return "";
		}
		return "";
	}

	/**
	 * True when a pack or plugin serves the name, false for secondary ports; throws
	 * NoDataException when no source is installed.
	 */
	public boolean portIsPrimaryPort(Context context, String portName) throws NoDataException {

		String pkg = GetPackageNameForPort(context, portName);
		return pkg != null;
	}
	
	/**
	 * Picks the source in this order: the pack or plugin for the preferred port, then a secondary
	 * port file named dataPort, then the first pack whose name is a supported SKU plus DataPack,
	 * then the first plugin. Loading finishes on an InitTask, so DataIsValid becomes true only
	 * later. That task hides the progress shown here, or this method hides it when no source is
	 * found.
	 */
	public void LoadCurrentPortData(IProgressStrategy progdlg, Context context, boolean silentErrors) throws NoDataException {
		// Cleared first so readers stop treating the previous port's data as current while this
		// load runs.
		DataIsValid = false;
		portProgress=progdlg;
		try {
			String pkg = GetCurrentPackageName(context);

			if(portProgress!=null && context!=null) portProgress.ShowProgress(context);
					
			if(pkg!=null)
				LoadPluginPort(pkg,dataPort,context,silentErrors);
			else // must be a recently added DataPack
			if(dataPort!="" && context.getFileStreamPath(dataPort).exists())
			{
				Load2ndPort(dataPort, context, silentErrors);
			}
			else
			{// Try loading a DataPack for which we have no datafile yet 

				String[] availableDataPacks = getAvailableDataPacks(context);
				if(availableDataPacks.length!=0) {
				
					List<DataPackItem> validDataPacks = Preferences.GetSupportedSKUs();
					
					boolean opened = false;
					// The outer loop stops at the first pack with a supported SKU, so pack order
					// decides which one opens.
					for(int index=0;index<availableDataPacks.length;index++)
					{
						for(int validPack=0;validPack<validDataPacks.size();validPack++) {
							
							if(availableDataPacks[index].equals(validDataPacks.get(validPack).GetSKU()+"DataPack"))
							{
								LoadPluginPort(availableDataPacks[index], null, context,silentErrors);
								opened = true;
								break;
							}
						}
						if(opened) break;
					}

			    	// When packs exist but none is supported, the plugins are not tried.
			    	if(!opened) {
			    		throw new NoDataException();
			    	}
			    }
			    else
			    {
			    	List<ResolveInfo> plugins = getLegacyDataPacks();
					if(plugins.size()>0)
						LoadPluginPort(plugins.get(0).activityInfo.packageName,null, context,silentErrors);
					else
				    	throw new NoDataException();
			    }
			}
		}
		catch(NoDataException ne)
		{
			if(portProgress!=null && context!=null) portProgress.HideProgress(context);
			throw ne;
		}
	}
	
	/**
	 * Returns the index of a plugin whose label equals shortName, or whose provider lists
	 * shortName, else -1. A label match stops the scan, but a provider match only ends the inner
	 * loop, so a later plugin that matches either way replaces the index.
	 */
	private int findLegacyDataPack(String shortName, List<ResolveInfo> plugins, Context context) {
		
		int packagenum=-1;
		for(int j=0;j<plugins.size();j++) {
			if(shortName.equals(plugins.get(j).activityInfo.loadLabel(packageManager)))
			{
				packagenum = j;
				break;
			}
			else
			{
				String pkg = plugins.get(j).activityInfo.packageName;
				
				ContentProviderClient prov = context.getContentResolver().acquireContentProviderClient(pkg + ".TideContentProvider");
				
				if(prov!=null)
				{
			  		String[] names = ContentProviderDataInfo.GetAvailablePorts(prov, pkg);
			  		prov.close();
			  		for(int p=0;p<names.length;p++)
			  		{
			  			if(shortName.equals(names[p]))
			  			{
			  				packagenum = j;
			  				break;
			  			}
			  		}
				}
			}

		}
		return packagenum;
	}
	
	/**
	 * A match only breaks the inner loop, so this returns the index of the last pack listing
	 * userPort, or -1 when none does.
	 */
	private int findDataPack(String userPort, String[] availableDataPacks, Context context)
	{
		int packagenum = -1;
		for(int i=0;i<availableDataPacks.length;i++)
		{
			String[] ports = DataPackDataInfo.GetAvailablePorts(context,availableDataPacks[i]);
			for(int p=0;p<ports.length;p++)
			{
				if(userPort.equals(ports[p])) {
					packagenum = i;
					break;
				}
			}
		}
		return packagenum;
	}
	
	/**
	 * Thrown when no source can be found; an inner, non-static class, so each instance belongs to
	 * a reader.
	 */
	public class NoDataException extends Exception 
	{
	}

	/**
	 * Runs LoadPortInSameThread off the main thread and reports the result. A RuntimeException
	 * raised in the background is kept in rex, so onPostExecute can show it or rethrow it on the
	 * main thread.
	 */
	private class InitTask extends AsyncTask<Void, Void, Boolean> {

		private Context context;
		private RuntimeException rex = null;
		private boolean isSilent;

		public InitTask(Context context, boolean silentErrors) {
			this.context = context;
			this.isSilent = silentErrors;
		}
		
	  	@Override
	  	protected Boolean doInBackground(Void... params) {
	  		try {
	       		return DataReader.this.LoadPortInSameThread();
	  		} catch(RuntimeException ex) {
	  			rex = ex;
	  			return false;
	  		}
		}
	
	  	@Override
	  	protected void onPostExecute(Boolean result) {
	    	// The outcome is published only here, after all fields are filled.
	    	DataIsValid = result;
	    	boolean handledError = false;
	    	if(context!=null) {
	    		if(portProgress!=null) {
	    			portProgress.HideProgress(context);
	    			portProgress=null;
	    		}
	    		// The dialog appears only when a context exists and errors are not silenced.
	    		if(!result && !isSilent) {
	    			HandleExceptionReadingData(this.rex, context);
	    			handledError = true;
	    		}
	    	}
	    	
	    	portProgress=null;

	    	// For standard ports, an exception not shown in a dialog is rethrown on the main
	    	// thread; for secondary ports it is dropped and DataIsValid stays false.
	    	if(DataReader.Instance().DataIsStandardPort && this.rex!=null && !handledError) throw this.rex;
	    }
	}

	/**
	 * Shows a cancelable dialog whose text depends on DataIsStandardPort. Pressing Ok with more
	 * than one pack moves the preferred port to the first port of the next pack, wrapping round:
	 * with three packs and the current port in the last, the first pack's first port is chosen.
	 * The new choice takes effect on the next LoadCurrentPortData call. For standard ports the
	 * original exception is then rethrown from the click handler.
	 */
	private void HandleExceptionReadingData(RuntimeException rex, final Context context) {

		String msg = "There was an error loading port data.\nPlease delete and recreate the secondary port " + DataReader.Instance().GetCurrentPort();
		
		if(DataReader.Instance().DataIsStandardPort) {
			msg = "There was an error loading port data.\nPlease reinstall the port data";
		}
		
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
		alertDialogBuilder.setTitle("Error Loading Data");
		alertDialogBuilder.setCancelable(true);
		alertDialogBuilder
			.setMessage(msg)
			.setNeutralButton("Ok",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {
					
					String[] availablePacks = getAvailableDataPacks(context);
					if(availablePacks.length>1)
					{
						//change the port to the first port of the next available data pack
						dataPort = Preferences.GetCurrentPort();
						int currentPackNum = findDataPack(dataPort, availablePacks,context);
						if(currentPackNum>=0) {
				  			currentPackNum++;
				  			if(currentPackNum>=availablePacks.length) currentPackNum=0;
				  			Preferences.SetCurrentPort(DataPackDataInfo.GetAvailablePorts(context, availablePacks[currentPackNum])[0]);
						}
				  	}
					if(DataReader.Instance().DataIsStandardPort && rex!=null) {
						throw rex;
					}
				}
			});
		
		AlertDialog alertDialog = alertDialogBuilder.create();
	  	alertDialog.show();
	  	
	}
	
	/**
	 * Secondary ports are read from a file in the files directory; the load continues on an
	 * InitTask.
	 */
	private void Load2ndPort(String port, Context context, boolean silentErrors) {
		
		DataIsStandardPort = false;
		tideInfo = new SecondPortDataInfo(port, context);

		InitTask task = new InitTask(context,silentErrors);
		task.execute();		
	}
	
	/**
	 * Tries a pack first. If Create returns null it tries a content provider for the package,
	 * which also sets dataPort to the provider's full port name, and failing that the plugin app's
	 * resources. A null name lets the source choose its own port. A missing package is only
	 * printed, so no task runs and DataIsValid stays false. Other runtime errors show the dialog
	 * when allowed and propagate otherwise.
	 */
	private void LoadPluginPort(String pkg, String name, Context context, boolean silentErrors) {

		DataIsStandardPort = true;
		// Now populate information
		try {	

			tideInfo = DataPackDataInfo.Create(pkg,name,context);		

			if(tideInfo==null)
			{
				ContentProviderClient prov = context.getContentResolver().acquireContentProviderClient(pkg + ".TideContentProvider");
				if(prov!=null)
				{
					ContentProviderDataInfo info = new ContentProviderDataInfo(prov,name,pkg);
					tideInfo = info;
					dataPort = info.GetFullPortName();
				}
				else
				{
					Resources myResources = packageManager.getResourcesForApplication(pkg);
					
					tideInfo = new PluginDataInfo(myResources, pkg);
				}
			}

			InitTask task = new InitTask(context,silentErrors);
			task.execute();		

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			
		}
		catch(RuntimeException ex)
		{
			if(context!=null && !silentErrors) {
				HandleExceptionReadingData(ex, context);
			}
			else
			{
				throw ex;
			}
		}
		
	}
	
	/**
	 * Both moon streams come from the current main source, so calling these before any load
	 * dereferences a null tideInfo.
	 */
	public InputStream GetMoonPhaseStream() {
		return tideInfo.GetMoonStream();
	}	
	public InputStream GetMoonRiseStream() {
		return tideInfo.GetMoonRiseStream();
	}	
	private int[] moonPhase = null;
	/**
	 * Builds moonPhase, one value for each day index 0..365 on a 0..99 cycle where 0 is new moon
	 * and 50 is full moon. Event lines hold four space-separated fields: a first field starting
	 * with F marks a full moon and N a new moon, followed by the 1-based month and the day.
	 * Between two events the value rises linearly toward the next event; before the first event
	 * and after the last it moves 100/27 per day. The method reads year, so LoadData must run
	 * first.
	 */
	private void LoadMoonPhaseData() {
		List<int[]> phases = new ArrayList<int[]>();
		moonPhase = null;
		
		try {
			InputStream instream = GetMoonPhaseStream();
			BufferedReader br = new BufferedReader(new InputStreamReader(instream),8192);
			String strLine;
			while ((strLine = br.readLine()) != null)   {
				String[] vals = strLine.split(" ");
				
				// Lines with any other field count, headers included, are skipped.
				if(vals.length!=4) continue;
				
				int month = Integer.parseInt(vals[1])-1;
				int day = Integer.parseInt(vals[2]);
				
				if(vals[0].startsWith("F")) {
					int[] phase = new int[3];
					phase[0] = month;
					phase[1] = day;
					phase[2] = 50;
					phases.add(phase);
				}
				if(vals[0].startsWith("N")) {
					int[] phase = new int[3];
					phase[0] = month;
					phase[1] = day;
					phase[2] = 0;
					phases.add(phase);
				}
			}
			br.close();
		}
		catch(IOException ex)
		{
			ex.printStackTrace();
		}
		
		moonPhase = new int[366];
		
		// Anchors at noon on the first event's date; doy is zero-based.
		Calendar cal = new GregorianCalendar(year,phases.get(0)[0],phases.get(0)[1]);		
		cal.set(Calendar.HOUR_OF_DAY, 12);
		
		int doy = cal.get(Calendar.DAY_OF_YEAR)-1;
		int prevdoy = -1;
		
		int nextPhase = 0;
		double increment = 100f/27f;
		
		for(int i=0;i<366;i++)
		{

			// Once i passes the current event, the loop moves to the next one and spreads its
			// 50-step change over the days between: a new moon on doy 10 and a full moon on doy 25
			// give an increment of 50/15.
			if(doy < i) {
				nextPhase++;
				int nextdoy;
				if(phases.size()>nextPhase) {
					cal = new GregorianCalendar(year,phases.get(nextPhase)[0],phases.get(nextPhase)[1]);		
					cal.set(Calendar.HOUR_OF_DAY, 12);
					
					nextdoy = cal.get(Calendar.DAY_OF_YEAR)-1;
					increment = 50f / (nextdoy-doy);
				}
				else {
					nextdoy = doy+27;
					increment = 100f/27f;
				}
				prevdoy = doy;
				doy=nextdoy;
			}
			
			int val = 0;
			// Past the last event, the value extends from the previous event's value.
			if(phases.size()<=nextPhase) {
				val = moonPhase[prevdoy] + (int)((i-prevdoy) * increment);
			}
			else if(phases.get(nextPhase)[2]==50) { // next phase is full
				val = 50- (int)((doy-i)*increment);
			}
			else {
				// A new moon is targeted as 100, the end of the cycle; on the event day this gives
				// 100, which the next check turns to 0.
				val = 100- (int)((doy-i)*increment);
			}
			
			// Wraps the cycle: 100 and above, and negatives from counting back too far, become 0.
			if(val>=100 || val < 0) val = 0;
			
			moonPhase[i]=val;	
		}
		
	}
	
	/**
	 * doy is 1-based and indexes moonRiseTimes directly. Times are hhmm integers, and the zone
	 * offset in hours becomes hhmm when multiplied by 100. If the shifted time passes 2400 or the
	 * day has no rise, the previous day's rise carried past midnight is used: with an offset of 1
	 * hour and a previous rise of 2330, the result is 2330 + 100 - 2400 = 30, that is 00:30.
	 * Returns -1 when neither applies or the table is empty.
	 */
	public int getMoonRise(int doy) {
		
		if(moonRiseTimes!=null && moonRiseTimes.size()>0)
		{
			int time = moonRiseTimes.get(doy-1).intValue();
			// adjust for the time zone offset here

			Calendar cal = new GregorianCalendar();
			// The offset is measured at noon of that day in the preferred zone, so the daylight
			// saving in force on that date applies.
			cal.setTimeZone(Preferences.GetTimeZone());
			cal.set(Calendar.DAY_OF_YEAR, doy);
			cal.set(Calendar.HOUR_OF_DAY, 12);
			
			int offset = 100 * Preferences.GetTimeZoneOffset(cal);

			if(time >=0)
			{
				time += offset;
				if(time<=2400)
					return time;
			}

			if(doy > 1)  
			{
				time = moonRiseTimes.get(doy-2).intValue();
				time += offset;
				time = time - 2400;
				if(time >= 0) return time;
			}
		}
		
		return -1;
	}
	
	/**
	 * Same rules as getMoonRise, applied to the set table.
	 */
	public int getMoonSet(int doy) {

		if(moonSetTimes!=null && moonSetTimes.size()>0)
		{
			int time = moonSetTimes.get(doy-1).intValue();
			
			Calendar cal = new GregorianCalendar();
			cal.setTimeZone(Preferences.GetTimeZone());
			cal.set(Calendar.DAY_OF_YEAR, doy);
			cal.set(Calendar.HOUR_OF_DAY, 12);
			
			int offset = 100 * Preferences.GetTimeZoneOffset(cal);

			if(time >=0) 
			{
				time += offset;
				if(time<=2400)
					return time;
			}
			
			if(doy > 1)  
			{
				time = moonSetTimes.get(doy-2).intValue();
				time += offset;
				time=time-2400;  // previous day's time carried past midnight
				if(time >= 0) return time;
			}
		}
		return -1;
	}	
	
	/**
	 * Parses a fixed-width table. Lines longer than 100 characters carry the day of month in their
	 * first two characters, then, from column 4, a rise field and a set field for each of the 12
	 * months. A field that starts with a space counts as absent (-1) and moves the cursor 1 for
	 * rise or 2 for set; otherwise four digits are read and the cursor moves 5 or 6. Fields that
	 * fail to parse become -1, and a bad day number skips the line.
	 */
	private void LoadMoonRiseData() {

		moonRiseTimes = new ArrayList<Integer>();
		moonSetTimes = new ArrayList<Integer>();
		
		// Indexed [month][day-1]; cells for dates the file never mentions stay 0.
		int[][] moonRise = new int[12][31];
		int[][] moonSet = new int[12][31];
		
		try {
			InputStream instream = GetMoonRiseStream();
			// With no rise stream both lists stay empty, and the getters return -1.
			if(instream==null) return;
			
			BufferedReader br = new BufferedReader(new InputStreamReader(instream),8192);
			String strLine;
			while ((strLine = br.readLine()) != null)   {

				if(strLine.length()>100)
				{
					try {
						int day = Integer.valueOf(strLine.substring(0,2));
	
						int index = 4;
						for(int i=0;i<12;i++)
						{
							if(strLine.substring(index,index+1).equals(" ")) {
								moonRise[i][day-1] = -1;
								index++;
							}
							else
							{
								try
								{
									moonRise[i][day-1] = Integer.valueOf(strLine.substring(index,index+4));
								}
								catch(NumberFormatException ex) {
									moonRise[i][day-1]=-1;
								}
								index+=5;
							}
							
							if(strLine.substring(index,index+1).equals(" ")) {
								moonSet[i][day-1] = -1;
								index+=2;
							}
							else
							{
								try
								{
									moonSet[i][day-1] = Integer.valueOf(strLine.substring(index,index+4));
								}
								catch(NumberFormatException ex) {
									moonSet[i][day-1]=-1;
								}
								index+=6;
							}						
						}
					}
					catch(NumberFormatException ex) {	
					}
				}
			}
			br.close();
			
			// Flattens month by month, dropping cells where both rise and set are negative, so
			// list positions follow the calendar only when the file marks impossible dates such as
			// 30 February with blank fields.
			for(int m=0;m<12;m++)
				for(int d=0;d<31;d++)
					if(moonRise[m][d]>=0 || moonSet[m][d]>=0) {
						moonRiseTimes.add(moonRise[m][d]);
						moonSetTimes.add(moonSet[m][d]);
					}
		}
		catch(IOException ex)
		{
			ex.printStackTrace();
		}	
	}	
	/**
	 * Non-null from the moment LoadSecondaryDataInSameThread starts filling the list.
	 */
	public boolean SecondaryDataIsValid() { return highLowDays!=null; }
	
	/**
	 * Reads the secondary source's title lines (quoted, seven comma fields, date in the fifth as
	 * yyyymmdd) and the value line after each, groups the days by month, then shifts the times for
	 * the preferred zone. Day of week comes from the main port's year, so the main port should be
	 * loaded first. Returns false only on an IOException.
	 */
	public boolean LoadSecondaryDataInSameThread() {
		highLowDays = new ArrayList<List<Day>>();
		
		InputStream instream = highLowTideInfo.GetPortStream();
		String strLine;

		boolean Success = true;
		try  
		{  
			BufferedInputStream bis = new BufferedInputStream(instream, 8192);  
			DataInputStream ds = new DataInputStream(bis);

			int currentMonth = 0;
			while ((strLine = ds.readLine()) != null)   {
				if(strLine.startsWith("\"")) {
					
					String[] data = strLine.split(",");
					// Title lines of any other shape are skipped without consuming a value line.
					if(data.length != 7) continue;
					
					String dataline = ds.readLine();
					String[] values = dataline.split(",");

					// data[4] is yyyymmdd: characters 4-5 are the month and everything from 6 is
					// the day.
					int month = Integer.parseInt(data[4].substring(4, 6));
					int day = Integer.parseInt(data[4].substring(6));
					
					// currentMonth-1 serves as the list index, so months must appear in order and
					// none may be missing.
					if(month > currentMonth)
					{
						currentMonth=month;
						highLowDays.add(new ArrayList<Day>());
					}
					GregorianCalendar cal = new GregorianCalendar(year, month-1, day);		
					int dow = cal.get(GregorianCalendar.DAY_OF_WEEK);

					// Values come in triples: the first of each is an hhmm time and the third a
					// height, while the middle one is unused. Values left over after the last full
					// triple are ignored.
					int times[] = new int[values.length/3];
					double heights[] = new double[values.length/3];
					for(int i=0;i<times.length;i++)
					{
						times[i] = Integer.parseInt(values[(i*3)]);
						heights[i] = Double.parseDouble(values[(i*3)+2]);
					}
					Day tideday =  new Day(new int[]{month,day,dow}, times, heights);
					highLowDays.get(currentMonth-1).add(tideday);			
				}
			}
			ds.close();	
		}   catch (IOException e) { 
			Success = false;
			e.printStackTrace(); 
		}
		
		AdjustDaysForDaylightSavings(highLowDays);
		
		return Success;		
	}
	
	/**
	 * Forces the next LoadSecondaryData call to reload, even for the same name.
	 */
	public void ClearSecondaryData() {
		synchronized (this) {
			highLowTideInfo = null;
		}
	}
	
	/**
	 * Returns false when the same secondary port, ignoring case, is already the source, and true
	 * otherwise, including when a load with a progress strategy is still running, in which case
	 * nothing new starts. The port is looked up as "name year" using the main port's year, and a
	 * missing port throws NullPointerException carrying the pack count. Data loads on a
	 * LoadTidesTask, so SecondaryDataIsValid can turn true before the list is complete.
	 */
	public boolean LoadSecondaryData(IProgressStrategy progdlg, String name, Context context)
	{	
		if(highLowTideInfo!=null && highLowTideInfo.GetPortName().equalsIgnoreCase(name)) return false;
		
		if(secondaryProgress!=null) return true;
		
		synchronized (this) {
			try {
				String fullname = String.format("%s %d", name, year);
				String pkg = GetPackageNameForPort(context,fullname);
				if(pkg==null) {
					String[] availablePacks = getAvailableDataPacks(context);
					throw new NullPointerException("LoadSecondaryData unable to find port "+fullname+". datapacks count:"+ availablePacks.length);
				}

				highLowTideInfo = DataPackDataInfo.Create(pkg,fullname,context);
				
				if(highLowTideInfo==null)
				{
					ContentProviderClient prov = context.getContentResolver().acquireContentProviderClient(pkg + ".TideContentProvider");
					if(prov!=null)
					{
						ContentProviderDataInfo info = new ContentProviderDataInfo(prov,fullname,pkg);
						highLowTideInfo = info;
					}
					else
					{
						Resources myResources = packageManager.getResourcesForApplication(pkg);
						
						highLowTideInfo = new PluginDataInfo(myResources, pkg);
					}
				}			
				
				if(highLowTideInfo != null) {
					this.secondaryProgress = progdlg;
	
					if(secondaryProgress!=null && context!=null) secondaryProgress.ShowProgress(context);
					
					LoadTidesTask task = new LoadTidesTask(context);
					task.execute();
				}
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			} catch (NoDataException e) {
				e.printStackTrace();
			}
			return true;
		}
	}
	
	/**
	 * Fills highLowDays in the background, then hides the secondary progress and clears it so
	 * LoadSecondaryData accepts new requests.
	 */
	private class LoadTidesTask extends AsyncTask<Void, Void, Boolean> {

		private Context context;
		
		public LoadTidesTask(Context context) {
		  this.context = context;
		}
	
	  	@Override
	  	protected Boolean doInBackground(Void... params) {
       		return LoadSecondaryDataInSameThread();
	  	}
	
	  	@Override
	  	protected void onPostExecute(Boolean result) {
	    	if(context!=null && secondaryProgress!=null) secondaryProgress.HideProgress(context);
	    	secondaryProgress=null;
	  	}
	}

	/**
	 * Returns the comma fields of the first line that starts with a double quote, or an empty
	 * array when there is none or reading fails; try-with-resources closes the reader.
	 */
	public String[] LoadFirstLineOfData(ITideData selectedPortInfo) {
		InputStream instream = selectedPortInfo.GetPortStream();
		
		BufferedInputStream bis = new BufferedInputStream(instream, 8192);  
		BufferedReader br = new BufferedReader(new InputStreamReader(bis));
		String strLine;
		try (br) {
			strLine = br.readLine();
			while (strLine != null)   {
				if(!strLine.startsWith("\"")) {
					strLine = br.readLine();
					continue;
				}
				
				return strLine.split(",");
			}
		}
		catch(IOException ex)
		{
			ex.printStackTrace();
		}
		
		return new String[0];
	}
	
	/**
	 * Parses high/low days like LoadSecondaryDataInSameThread, but into a new list and with no
	 * zone shift; the only field it reads is year.
	 */
	public List<List<Day>> getRawHighLowData(ITideData selectedPortInfo) {
		List<List<Day>> days = new ArrayList<List<Day>>();
		InputStream instream = selectedPortInfo.GetPortStream();	
		
		String strLine;	
		
		BufferedInputStream bis = new BufferedInputStream(instream, 8192);  
		BufferedReader br = new BufferedReader(new InputStreamReader(bis));
		try {
			strLine = br.readLine();
			int currentMonth = 0;
			while (strLine != null)   {
				if(!strLine.startsWith("\"")) {
					strLine = br.readLine();
					continue;
				}
				
				String[] data = strLine.split(",");
				if(data.length != 7) {
					strLine = br.readLine();
					continue;
				}
				
				String dataline = br.readLine();
				String[] values = dataline.split(",");
				int month = Integer.parseInt(data[4].substring(4, 6));
				int day = Integer.parseInt(data[4].substring(6));				
				
				if(month > currentMonth)
				{
					currentMonth=month;
					days.add(new ArrayList<Day>());
				}
				GregorianCalendar cal = new GregorianCalendar(year, month-1, day);		
				int dow = cal.get(GregorianCalendar.DAY_OF_WEEK);

				int times[] = new int[values.length/3];
				double heights[] = new double[values.length/3];
				for(int i=0;i<(values.length/3);i++)
				{
					times[i] = Integer.parseInt(values[(i*3)]);
					heights[i] = Double.parseDouble(values[(i*3)+2]);
				}
				Day tideday =  new Day(new int[]{month,day,dow}, times, heights);
				days.get(currentMonth-1).add(tideday);
				
				strLine = br.readLine();
			}
			br.close();	
		}
		catch(IOException ex)
		{
			ex.printStackTrace();
		}
		return days;  
	}
	
	/**
	 * Decodes a source's height samples, each stored value divided by 100, without keeping them.
	 * Only compressed blocks yield heights here. A line starting with compressed switches the
	 * mode, later blocks start with '!' (byte 33) and hold 320 bytes plus one trailing byte, and
	 * the line after a title is skipped.
	 */
	public List<Double> getRawTideHeight(ITideData info)
	{
		List<Double> heights = new ArrayList<Double>();
		
		int i;
		int b1,b2;
		byte[] heightBlock = new byte[320];
		
		InputStream instream = info.GetPortStream();	
		
		String strLine = "";	
		
		BufferedInputStream bis = new BufferedInputStream(instream, 8192);  
		DataInputStream ds = new DataInputStream(bis);
		
		try  {  
			boolean compressed = false;
			while(true) 
			{
				b1 = ds.read();
				if(b1==-1) break;
				
				// A block is read whole and strLine keeps the previous text line, so the checks
				// below still see that line.
				if(b1==33) {
					ds.read(heightBlock);
					ds.read();
				}
				else {
					// The first byte was already consumed to test for '!', so it is put back in
					// front of the rest of the line.
					strLine = (char) b1 + ds.readLine();
				}
				
				if(strLine.startsWith("compressed")) {
					compressed = true;
					continue;
				}
				
				// compressed blocks start with '!'
				if(compressed && b1==33) {
					
					// each group is a 16 bit value followed by 8 signed byte deltas
					for(i=0;i<320;) {				
						b1 = heightBlock[i++];
						b1 = b1<<8;
						b2 = heightBlock[i++];
						// Bytes are sign-extended, so a negative low byte is corrected by adding
						// 256: bytes 0x01 and 0xF4 give 256 + 256 - 12 = 500, stored as 5.00.
						if(b2<0) b1 = b1+256;
						
						b1 = b1 + b2;
						
						heights.add(Double.valueOf(b1/100.0));
						
						// now get next 8 values.
						for(int j=0;j<8;j++)
						{
							b2 = heightBlock[i++];
							// Each delta adds to the running value, so samples within a group are
							// cumulative.
							b1 = b1+b2;
							heights.add(Double.valueOf(b1/100.0));						
						}
					}
				}
				else if(strLine.startsWith("\"")) {
					strLine = ds.readLine();					
				}
			}
			ds.close();	
		}   catch (IOException e) { 
			e.printStackTrace(); 
		}	
		
		return heights;
	}
	/**
	 * Fills the main port's shared fields from tideInfo: days with the high/low tides, tidalData
	 * with every sample, year, yearString, Latitude, Longitude and the port's display name.
	 * Samples come either from compressed blocks or from short text lines holding integers in
	 * thousandths, so 4250 becomes 4.25. Afterwards the times are shifted for the time zone and
	 * the spring ranges are computed. loadingData stays true throughout so sample readers wait.
	 */
	private void LoadData() {
		
		loadingData=true;
		
		try {
			days = new ArrayList<List<Day>>();
			tidalData = new ArrayList<Float>();
			// Counters reset here; setting maxHeight to 0 makes getMaxTideHeight recompute.
			dayCount=0;
			maxHeight = 0;
			
			InputStream instream;
			try {
				currentPortFriendlyName = tideInfo.GetPortName();
				
				instream = tideInfo.GetPortStream();
				BufferedInputStream bis = new BufferedInputStream(instream, 8192);  
				DataInputStream ds = new DataInputStream(bis);
				
				// The byte count is taken up front only for the error message.
				int availableBytes = instream.available();
				
				String strLine = "";
				int b1,b2; 
				int j;
				int successTitles  = 0;
				int failedTitles = 0;
				int dataLines = 0;
				int unknownLines = 0;
				boolean compressed = false;
				
				byte[] heightBlock = new byte[320];
				
				int currentMonth = 0;
				while(true) 
				{
					b1 = ds.read();
					if(b1==-1) break;
					
					if(b1==33) {
						ds.read(heightBlock);
						ds.read();
					}
					else {
						strLine = (char) b1 + ds.readLine();
					}
					
					// Switches to compressed mode, after which '!' lines are decoded as blocks.
					if(strLine.startsWith("compressed")) {
						compressed = true;
						continue;
					}
					
					int length = strLine.length();
					
					// compressed blocks start with '!'
					if(compressed && b1==33) {
						
						// each group is a 16 bit value followed by 8 signed byte deltas
						for(int i=0;i<320;) {				
							b1 = heightBlock[i++];
							b1 = b1<<8;
							b2 = heightBlock[i++];
							if(b2<0) b1 = b1+256;
							
							b1 = b1 + b2;
							
							tidalData.add(Float.valueOf(b1/100f));
							
							// now get next values.
							for(j=0;j<8;j++)
							{
								b2 = heightBlock[i++];
								b1 = b1+b2;
								tidalData.add(Float.valueOf(b1/100f));						
							}
						}
						// Each block yields 32 x 9 = 288 samples.
						dataLines+=288;
					}
					else
					{
						// Short lines are plain samples; text that is not a number is ignored.
						if(length<6)
						{
							try {
								b1 = Integer.parseInt(strLine);
								tidalData.add(Float.valueOf(b1/1000f));
								dataLines++;
							}
							catch(NumberFormatException ex)
							{
								
							}
							
						}
						else if(strLine.startsWith("\"")) {
							String[] data = strLine.split(",");
							// Malformed titles are counted and skipped, and the next line is then
							// read as an ordinary line.
							if(data.length != 7) {
								failedTitles++;
								continue;
							}
		
							successTitles++;
							
							strLine = ds.readLine();
							String[] values = strLine.split(",");
		
							// Each title overwrites position and year, so the last title line's
							// values remain.
							Latitude = data[2];
							Longitude = data[3];
							
							yearString = data[4].substring(0, 4);
							year = Integer.parseInt(yearString);
							int month = Integer.parseInt(data[4].substring(4, 6));
							int day = Integer.parseInt(data[4].substring(6));
							
							if(month > currentMonth)
							{
								currentMonth=month;
								days.add(new ArrayList<Day>());
							}
							GregorianCalendar cal = new GregorianCalendar(year, month-1, day);		
							int dow = cal.get(GregorianCalendar.DAY_OF_WEEK);
		
							int times[] = new int[values.length/3];
							double heights[] = new double[values.length/3];
							for(int i=0;i<(values.length/3);i++)
							{
								times[i] = Integer.parseInt(values[(i*3)]);
								heights[i] = Double.parseDouble(values[(i*3)+2]);
							}
							dayCount++;
							Day tideday =  new Day(new int[]{month,day,dow}, times, heights);
							days.get(currentMonth-1).add(tideday);
						}
						else
						{
							unknownLines++;
						}
					}
				}
				
				// With 288 samples per day this gives 288. If no title line was read, dayCount is
				// 0 and the division throws ArithmeticException, which LoadPortInSameThread
				// catches.
				entriesPerDay = tidalData.size() / dayCount;
				
				// check if year + data is correct
				int daysOfYear = new GregorianCalendar(year, 1, 1).getActualMaximum(Calendar.DAY_OF_YEAR);
				if(dayCount != daysOfYear || entriesPerDay!=288) {
					String errorMsg = String.format("Failed to Load %s Data. ", tideInfo.GetPortName()); 
					if(unknownLines>0) errorMsg+=String.format("unknownLines %d. ",unknownLines); 
					if(failedTitles>0) errorMsg+=String.format("failedTitles %d. ",failedTitles); 
					errorMsg+=String.format("successTitles %d. dataLines %d. availableBytes %d.",successTitles,dataLines,availableBytes);
					
					ds.close();
					throw new RuntimeException(errorMsg);
				}
				
				ds.close();	
			}   catch (IOException e) { 
				e.printStackTrace(); 
			}
			
			
			// Runs only when the checks pass; an IOException above is printed and does not stop
			// these steps.
			AdjustDaysForDaylightSavings(days);
			calcSprings();
		}finally
		{
			// Cleared even on failure so waiting readers are released.
			loadingData=false;
		}
	}
	
	/**
	 * Loads tides, moon phases and moon rise/set in that order, since the moon steps use the year
	 * that LoadData sets. A failing step is printed and marks the result false, but later steps
	 * still run. The result is also false when no month was read.
	 */
	public boolean LoadPortInSameThread() {
		boolean Success; 
		
		Success=true;
		try {
			LoadData();
		}
		catch(RuntimeException ex)
		{
			Success = false;
			ex.printStackTrace();
		}
		try {
			LoadMoonPhaseData();
		}
		catch(Exception ex)
		{
			Success = false;
			ex.printStackTrace();
		}	
		try {
			LoadMoonRiseData();
		}
		catch(Exception ex)
		{
			Success = false;
			ex.printStackTrace();
		}		
		
		return Success && days.size() > 0;
	}
	
	/**
	 * Adds the preferred zone's offset, hours x 100 in hhmm form, to each day's tide times. When
	 * the last tide would reach 2400 or later, it moves to the front of the next day as its time
	 * minus 2400 and leaves this day, and the next day's own pass then adds the offset. With an
	 * offset of 100, a last tide at 2330 is stored as -70 on the next day and becomes 30 there.
	 * Day indexes assume every month list starts at day 1.
	 */
	private void AdjustDaysForDaylightSavings(List<List<Day>> daysCollection)
	{
		Calendar cal = new GregorianCalendar();
		cal.setTimeZone(Preferences.GetTimeZone());
		for(int m=0;m<daysCollection.size();m++) {
			for(int d=0;d<daysCollection.get(m).size();d++) {
				cal.set(year, m, (d+1));
				cal.set(Calendar.HOUR_OF_DAY, 12);
				int offset = Preferences.GetTimeZoneOffset(cal) * 100;
				
				// Days with a zero offset keep their times.
				if(offset == 0) continue; // nothing to adjust
				
				Day currentDay = daysCollection.get(m).get(d);
				
				if(currentDay.times[currentDay.times.length-1] + offset>=2400) {
					//move the last tide of this day to the start of the next day
					Day nextDay;
					if(daysCollection.get(m).size()>(d+1)) 
						nextDay = daysCollection.get(m).get(d+1);
					else
						nextDay = daysCollection.get(m+1).get(0);
					
					int[] times = new int[nextDay.times.length+1];
					double[] heights = new double[nextDay.heights.length+1];
					times[0] = currentDay.times[currentDay.times.length-1] - 2400;
					heights[0] = currentDay.heights[currentDay.times.length-1]; 
					for(int i=0;i<nextDay.times.length;i++)
					{
						times[i+1] = nextDay.times[i];
						heights[i+1] = nextDay.heights[i];
					}
					
					nextDay.times = times;
					nextDay.heights = heights;
					
					times = new int[currentDay.times.length-1];
					heights = new double[currentDay.heights.length-1];
					for(int i=0;i<times.length;i++)
					{
						times[i] = currentDay.times[i]+offset;
						heights[i] = currentDay.heights[i];
					}
					
					currentDay.times = times;
					currentDay.heights = heights;
				}
				else
				{
					for(int i=0;i<currentDay.times.length;i++)
					{
						currentDay.times[i]+=offset;
					}
				}
			}
		}
	}
	
	public int GetYear() {
		return year;
	}
	/**
	 * doy is 1-based; shows the day's largest adjacent range to one decimal place.
	 */
	public String GetRange(int doy) {
		return String.format("Range: %.1fm", maxranges.get(doy-1));
	}
	/**
	 * For each day, compares the height differences between tides 0-1, 1-2 and, when present, 2-3,
	 * keeping the largest and smallest. Each day needs at least three heights after the time zone
	 * shift.
	 */
	private void calcSprings() {
		minranges = new ArrayList<Float>();
		maxranges = new ArrayList<Float>();
		for(int m=0;m<days.size();m++) {
			for(int d=0;d<days.get(m).size();d++) {
				
				Day currentDay = days.get(m).get(d);
				
				double range = Math.abs(currentDay.heights[0]-currentDay.heights[1]);
				double current = Math.abs(currentDay.heights[2]-currentDay.heights[1]);
				double maxrange = range;
				if(range < current) maxrange = current;
				double minrange = range;
				if(range > current) minrange=current;
				
				
				if(currentDay.heights.length > 3) {
					range = Math.abs(currentDay.heights[2]-currentDay.heights[3]);
					if(maxrange < range) maxrange = range;
					if(minrange > range) minrange=range;
				}
				
				maxranges.add(Float.valueOf((float)maxrange));
				minranges.add(Float.valueOf((float)minrange));
			}
		}
	}
	
	double maxHeight = 0;
	
	/**
	 * Scans all high/low heights once and caches the maximum; because 0 means not yet computed, a
	 * port whose heights are all 0 or below is scanned again on every call.
	 */
	public double getMaxTideHeight() {
		if(maxHeight <=0)
		{
			for(int m=0;m<days.size();m++) {
				for(int d=0;d<days.get(m).size();d++) {
					for(int i=0;i<days.get(m).get(d).heights.length;i++)
					{
						double hgt = days.get(m).get(d).heights[i];
						if(maxHeight<hgt) maxHeight=hgt;
					}
				}
			}
		}
		return maxHeight;
	}
	
	/**
	 * month is 0-based; returns null before any load.
	 */
	public List<Day> GetMonthData(int month) {
		if(days != null)
			return days.get(month);
		else
			return null;
	}
	
	public List<List<Day>> GetAllData() { return days; };
	public List<Day> GetSecondaryMonthData(int month) {
		return this.highLowDays.get(month);
	}
	
	
	/**
	 * Set by LoadData for its whole run and polled by WaitWhileDataLoads.
	 */
	private boolean loadingData = false;
	private int dayCount = 0;
	
	/**
	 * Polls every 100 ms, and an interrupt is printed while polling continues. It runs on the
	 * thread that needs the data, so on the main thread it blocks the UI until loading ends.
	 */
	private void WaitWhileDataLoads() {
		while(loadingData) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Returns one day's samples (0-based month) aligned to the preferred zone by moving the start
	 * index back by the zone offset in hours times samples per hour. With 288 samples per day, day
	 * 10 of the year and an offset of 1, the start is 9 * 288 - 12 = 2580, followed by 288
	 * samples.
	 */
	public List<Float> GetDayData(int month, int day) {
		WaitWhileDataLoads();

		
		// Using noon keeps the date from shifting when the zone is applied.
		Calendar cal = new GregorianCalendar(this.year, month, day);
		cal.setTimeZone(Preferences.GetTimeZone());
		cal.set(Calendar.HOUR_OF_DAY, 12);
		
		List<Float> datalist = new ArrayList<Float>();
		
		int entriesPerDay = tidalData.size() / dayCount;
		
		int index = (cal.get(Calendar.DAY_OF_YEAR)-1)*entriesPerDay;
		
		index -= Preferences.GetTimeZoneOffset(cal) * (entriesPerDay/24);
		
		for(int i=index;i < index+(entriesPerDay);i++) 
			datalist.add(tidalData.get(i));

		return datalist;
	}	
	
	/**
	 * Uses the same start index as GetDayData; minsPastMidnight is then added directly as a count
	 * of samples.
	 */
	public double GetTideHeight(Calendar cal, int minsPastMidnight) {

		WaitWhileDataLoads();
		
		int DOY = cal.get(Calendar.DAY_OF_YEAR);
		
		int offset = Preferences.GetTimeZoneOffset(cal);
		
		int index = ((DOY-1)*entriesPerDay) - (offset * (entriesPerDay/24));
				
		return tidalData.get(index+minsPastMidnight).floatValue();
		
	}
	
	/**
	 * month is 0-based; uses the loaded year and the preferred zone.
	 */
	public int getDayOfYear(int month, int day)
	{
		return getDayOfYear(month,day,Preferences.GetTimeZone());
	}
	private int getDayOfYear(int month, int day, TimeZone tz)
	{
		Calendar c = Calendar.getInstance(tz);
		c.set(year, month, day);
		return c.get(Calendar.DAY_OF_YEAR);
	}
	
	public int getMoonPhase(int doy) {
		if(moonPhase!=null)
			return moonPhase[doy-1];
		return -1;
	}
	
	/**
	 * Day 1 of year 2012 maps to 2455928, and each year from 2012 up to the one before year adds
	 * 365 or 366 by the Gregorian leap rule.
	 */
	private int getJulianDay(int day)  // julian day number for a day of the current year, counted from 2455928
	{
		int jDay = day + 2455928 -1;
		for(int i=2012;i<year;i++)
		{
			if(i%400==0 || (i%100!=0 && i%4==0))
				jDay+=366;
			else
				jDay+=365;
		}
		return jDay;
	}
	
	/**
	 * Evaluates the sunrise equation for the day: mean anomaly M in degrees, equation of the
	 * centre C, ecliptic longitude lambda, declination delta and hour angle omega from Latitude.
	 * It then adds omega and the negated Longitude, as fractions of a turn, to get the sunset's
	 * day number. Latitude and Longitude are the strings LoadData took from the title line, and a
	 * value that does not parse throws NumberFormatException.
	 */
	private double getJulianSunset(int julianDay)
	{
		double rLatitude = Math.toRadians(Double.valueOf(Latitude));
		
		double n = julianDay - 2451545;
		double M = (357.5291 + 0.98560028*n);
		M=Math.abs(M)%360;
		double C = 1.9148* Math.sin(Math.toRadians(M)) + 0.02 * Math.sin(Math.toRadians(2*M)) + 0.0003 *  Math.sin(Math.toRadians(3*M));
		double lambda = 102.9372 + M + C + 180;
		lambda=(Math.abs(lambda)%360);
		double sin_delta = Math.sin(Math.toRadians(lambda)) * Math.sin(Math.toRadians(23.45));
		double delta = Math.asin(sin_delta);
		double omega = (Math.sin(Math.toRadians(-0.83))- (Math.sin(rLatitude)*Math.sin(delta)))/(Math.cos(rLatitude)*Math.cos(delta));
		omega = Math.toDegrees(Math.acos(omega));
		
		return julianDay + 0.0009 +  ((omega - Double.valueOf(Longitude))/360) + 0.0053 * Math.sin(Math.toRadians(M)) - 0.0069 * Math.sin(Math.toRadians(2*lambda));
	}
	/**
	 * Same steps without the hour angle, giving solar noon's day number.
	 */
	private double getJulianNoon(int julianDay)
	{
		double n = julianDay - 2451545;
		double M = (357.5291 + 0.98560028*n);
		M=Math.abs(M)%360;
		double C = 1.9148* Math.sin(Math.toRadians(M)) + 0.02 * Math.sin(Math.toRadians(2*M)) + 0.0003 *  Math.sin(Math.toRadians(3*M));
		double lambda = 102.9372 + M + C + 180;
		lambda=(Math.abs(lambda)%360);
		
		return julianDay + 0.0009 + ((0 - Double.valueOf(Longitude))/360) + 0.0053 * Math.sin(Math.toRadians(M)) - 0.0069 * Math.sin(Math.toRadians(2*lambda));
	}	
	
	/**
	 * Turns the fraction of the day past the day number into clock time: adding 0.5 and
	 * multiplying by 24 gives hours, and the zone offset is added to the hour. A fraction of 0.3
	 * gives 0.8 x 24 = 19.2 hours, so with an offset of 1 the result is 20:12.
	 */
	public String getSunSet(int doy)
	{
		int day = getJulianDay(doy);
		double sunset = getJulianSunset(day);
		sunset = sunset - day;
		sunset=sunset+0.5f;
		sunset=24*sunset;
		int hour = (int)sunset + Preferences.GetTimeZoneOffset(GetCalendar(doy));
		int mins = (int)Math.floor(((sunset % 1)*60));
		
		return String.format("%02d:%02d",hour,mins);
	}
	/**
	 * Takes sunrise as sunset mirrored about solar noon, then converts it as getSunSet does.
	 */
	public String getSunRise(int doy) 
	{
		int day = getJulianDay(doy);
		double sunset = getJulianSunset(day);
		double midday = getJulianNoon(day);
		double sunrise = midday-(sunset-midday);
		sunrise = sunrise - day;
		sunrise = sunrise + 0.5f;
		sunrise = 24*sunrise;
		int hour = (int)sunrise + Preferences.GetTimeZoneOffset(GetCalendar(doy));
		int mins = (int)Math.floor(((sunrise % 1)*60));
		
		return String.format("%02d:%02d",hour,mins);
	}

	/**
	 * Noon of the given 1-based day of year in the preferred zone, used to look up per-day
	 * offsets.
	 */
	public Calendar GetCalendar(int dayOfYear) {
		Calendar cal = new GregorianCalendar(year,1,1);
		cal.setTimeZone(Preferences.GetTimeZone());
		cal.set(Calendar.DAY_OF_YEAR, dayOfYear);
		cal.set(Calendar.HOUR_OF_DAY, 12);
		
		return cal;
	}
	/**
	 * Shows the hhmm time and the height, or "----" when the time is not positive.
	 */
	public String GetPreviousTideTimeString() {
		int time = GetPreviousTideTime();
		String ret="----";
		if(time >0) {
			double height = GetPreviousTideHeight();
			ret = String.format("%04d   %.1f", time, height);
		}
		
		return ret;
	}
	/**
	 * Picks the last tide at or before the current hhmm today; when there is none, the last tide
	 * of the previous day, crossing month lists. Returns -1 on 1 January when no tide has passed
	 * yet today.
	 */
	private double GetPreviousTideHeight() {
		Calendar cal = Calendar.getInstance(Preferences.GetTimeZone());
		Day today = days.get(cal.get(Calendar.MONTH)).get(cal.get(Calendar.DAY_OF_MONTH)-1);
		
		int now = cal.get(Calendar.HOUR_OF_DAY) * 100 + cal.get(Calendar.MINUTE);
		int next = -1;
		
		for(int i=0;i<today.times.length;i++)
		{
			if(today.times[i]<=now)
			{
				next = i;
			}
		}
		if(next<0)	{
			
			if(cal.get(Calendar.MONTH)==0 && cal.get(Calendar.DAY_OF_MONTH)==1) return -1;

			Day previousDay;
			if(cal.get(Calendar.DAY_OF_MONTH)>1)
				previousDay = days.get(cal.get(Calendar.MONTH)).get(cal.get(Calendar.DAY_OF_MONTH)-2);
			else
			{
				previousDay = days.get(cal.get(Calendar.MONTH)-1).get(days.get(cal.get(Calendar.MONTH)-1).size()-1);
			}
			
			return previousDay.heights[previousDay.times.length-1];
		}
	
		return today.heights[next];		
	}
	/**
	 * Same search as GetPreviousTideHeight, returning the time instead.
	 */
	private int GetPreviousTideTime() {
		Calendar cal = Calendar.getInstance(Preferences.GetTimeZone());
		Day today = days.get(cal.get(Calendar.MONTH)).get(cal.get(Calendar.DAY_OF_MONTH)-1);
		
		int now = cal.get(Calendar.HOUR_OF_DAY) * 100 + cal.get(Calendar.MINUTE);
		int next = -1;
		
		for(int i=0;i<today.times.length;i++)
		{
			if(today.times[i]<=now)
			{
				next = i;
			}
		}
		if(next<0)
		{
			if(cal.get(Calendar.MONTH)==0 && cal.get(Calendar.DAY_OF_MONTH)==1) return -1;

			Day previousDay;
			if(cal.get(Calendar.DAY_OF_MONTH)>1)
				previousDay = days.get(cal.get(Calendar.MONTH)).get(cal.get(Calendar.DAY_OF_MONTH)-2);
			else
			{
				previousDay = days.get(cal.get(Calendar.MONTH)-1).get(days.get(cal.get(Calendar.MONTH)-1).size()-1);
			}
			return previousDay.times[previousDay.times.length-1];
		}

		return today.times[next];	
	}	
	/**
	 * Shows "----" only when GetNextTideTime returns -1.
	 */
	public String GetNextTideTimeString() {
		int time = GetNextTideTime();
		String ret="----";
		if(time >=0) {
			double height = GetNextTideHeight();
			ret = String.format("%04d   %.1f", time, height);
		}
		return ret;
	}
	/**
	 * Scans backwards so the lowest index with a time at or after now wins, which is the next tide
	 * today; when there is none, the first tide of the next day. Returns -1 on 31 December when no
	 * tide is left.
	 */
	private double GetNextTideHeight() {
		Calendar cal = Calendar.getInstance(Preferences.GetTimeZone());
		Day today = days.get(cal.get(Calendar.MONTH)).get(cal.get(Calendar.DAY_OF_MONTH)-1);
		
		int now = cal.get(Calendar.HOUR_OF_DAY) * 100 + cal.get(Calendar.MINUTE);
		int next = -1;
		
		for(int i=today.times.length-1;i>=0;i--)
		{
			if(today.times[i]>=now)
			{
				next = i;
			}
		}
		if(next<0) {
			
			if(cal.get(Calendar.MONTH)==11 && cal.get(Calendar.DAY_OF_MONTH)==31) return -1;
			
			Day nextDay;
			if(days.get(cal.get(Calendar.MONTH)).size()>cal.get(Calendar.DAY_OF_MONTH))
				nextDay = days.get(cal.get(Calendar.MONTH)).get(cal.get(Calendar.DAY_OF_MONTH));
			else
				nextDay = days.get(cal.get(Calendar.MONTH)+1).get(0);
			
			return nextDay.heights[0];
		}
		
		return today.heights[next];		
	}
	private int GetNextTideTime() {
		Calendar cal = Calendar.getInstance(Preferences.GetTimeZone());
		Day today = days.get(cal.get(Calendar.MONTH)).get(cal.get(Calendar.DAY_OF_MONTH)-1);
		
		int now = cal.get(Calendar.HOUR_OF_DAY) * 100 + cal.get(Calendar.MINUTE);
		int next = -1;
		
		for(int i=today.times.length-1;i>=0;i--)
		{
			if(today.times[i]>=now)
			{
				next = i;
			}
		}
		if(next<0) {			
			if(cal.get(Calendar.MONTH)==11 && cal.get(Calendar.DAY_OF_MONTH)==31) return -1;
			
			Day nextDay;
			if(days.get(cal.get(Calendar.MONTH)).size()>cal.get(Calendar.DAY_OF_MONTH))
				nextDay = days.get(cal.get(Calendar.MONTH)).get(cal.get(Calendar.DAY_OF_MONTH));
			else
				nextDay = days.get(cal.get(Calendar.MONTH)+1).get(0);
			
			return nextDay.times[0];
		}
		
		return today.times[next];	
	}
	/**
	 * Returns 1 when the next tide is higher than the previous one (rising), -1 when lower and 0
	 * when equal. A negative height, including the -1 returned at the ends of the year, is
	 * replaced by the current sampled height.
	 */
	public int GetTideState() {
		double next = GetNextTideHeight();
		double previous = GetPreviousTideHeight();
		
		if(next<0) next = GetCurrentTide();
		if(previous<0) previous = GetCurrentTide();

		if(next<previous) return -1;
		if(previous < next) return 1;
		
		return 0;
	}
	/**
	 * Picks the sample nearest now: with 288 samples the spacing is 5 minutes, so 14:03 (843
	 * minutes) gives index round(168.6) = 169. Near midnight the index can reach the day's length,
	 * and then the next day's first sample is used.
	 */
	public double GetCurrentTide() {
		Calendar cal = Calendar.getInstance(Preferences.GetTimeZone());
		int time = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
		
		List<Float> day = GetDayData(cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
		
		double interval = 1440 / day.size();
		int index = (int)Math.round(time / interval);
		if(index<day.size()) return day.get(index);
		
		day = GetDayData(cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)+1);
		return day.get(0);
	}

	/**
	 * Returns {max, min} of the samples from now up to, but not including, (month, day), with
	 * months 0-based; -1 in a slot means nothing was seen. Today's samples before the current time
	 * are skipped, and only months of the current calendar year are walked.
	 */
	public double[] GetMaxMinTidesUntilDay(int month, int day)
	{
		double[] minMax = {-1,-1}; // max,min
		
		Calendar calendar = Calendar.getInstance(Preferences.GetTimeZone());
		int thisMonth = calendar.get(Calendar.MONTH);
		int thisDay = calendar.get(Calendar.DAY_OF_MONTH);
		
		int time = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);

		int m=thisMonth;
		int d=thisDay;
		
		while(m <= month) {
			calendar.set(calendar.get(Calendar.YEAR), m, 1);
			
			int dmax = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
			for(;d<=dmax;d++) {
				
				boolean onlyCheckFuture = false;
				
				if(m==thisMonth && d==thisDay) onlyCheckFuture = true;
			
				// Ends at the target day; the outer loop then stops because m exceeds month.
				if(m==month && d >=day) break;
				
				List<Float> day_data = GetDayData(m, d);

				int interval = 1440 / day_data.size();
				for(int ii=0;ii<day_data.size();ii++)
				{
					if(onlyCheckFuture && (ii*interval < time)) continue;
						
					if(day_data.get(ii).floatValue() > minMax[0])
					{
						minMax[0] = day_data.get(ii).floatValue();
					}
					// The first sample replaces min's starting -1.
					if(day_data.get(ii).floatValue() < minMax[1] || minMax[1] < 0)
					{
						minMax[1] = day_data.get(ii).floatValue();
					}
				}
			}
			
			m++;
			d=1;
		}
		return minMax;
	}
	
	/**
	 * Works like GetMaxMinTidesUntilDay for a single day, limited to samples at or before
	 * hour:min; a day before today returns {-1, -1} at once.
	 */
	public double[] GetMaxMinTidesForDay(int month, int day, int hour, int min)
	{
		double[] minMax = {-1,-1}; // max,min
		
		Calendar calendar = Calendar.getInstance(Preferences.GetTimeZone());
		int thisMonth = calendar.get(Calendar.MONTH);
		int thisDay = calendar.get(Calendar.DAY_OF_MONTH);
		
		int currentTime = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);

		int maxTimeInclusive = hour*60+min;
		
		boolean onlyCheckFuture = false;
		
		if(month==thisMonth && day ==thisDay) onlyCheckFuture = true;
	
		if(month<thisMonth || (month==thisMonth && day < thisDay)) return minMax;

		
		List<Float> day_data = GetDayData(month, day);

		int interval = 1440 / day_data.size();
		for(int ii=0;ii<day_data.size();ii++)
		{
			if(onlyCheckFuture && (ii*interval < currentTime)) continue;
				
			if(ii* interval > maxTimeInclusive) continue;
			
			if(day_data.get(ii).floatValue() > minMax[0])
			{
				minMax[0] = day_data.get(ii).floatValue();
			}
			
			if(day_data.get(ii).floatValue() < minMax[1] || minMax[1] < 0)
			{
				minMax[1] = day_data.get(ii).floatValue();
			}	
		}
		
		return minMax;
	}
	
	/**
	 * month is 0-based. -1 and 12 name December of the previous year and January of the next,
	 * other valid months get yearString appended, and any other value gives yearString alone with
	 * a leading space.
	 */
	public String GetMonthString(int month) { 
		String ret = "";
		
		switch(month)
		{
		case -1: return "December " +String.valueOf(year -1);
		case 0: ret="January";
			break;
		case 1: ret="February"; 
			break;
		case 2: ret="March";
			break;
		case 3: ret="April";
			break;
		case 4: ret="May";
			break;
		case 5: ret="June";
			break;
		case 6: ret="July";
			break;
		case 7: ret="August";
			break;
		case 8: ret="September";
			break;
		case 9: ret="October";
			break;
		case 10: ret="November";
			break;
		case 11: ret="December";
			break;
		case 12: return "January " +String.valueOf(year +1);
		default: ret="";
		}
		
		ret+=" " +yearString;
			
		return ret; 
	}	
}
