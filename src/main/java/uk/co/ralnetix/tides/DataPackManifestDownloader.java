/*
 * Fetches the plugin manifest in the background, parses its item entries and compares them with
 * the stored supported and installed SKUs. doInBackground records whether any unknown SKU appeared
 * and which installed packs have a newer version, then saves the fetched list as the supported
 * SKUs. onPostExecute runs on the UI thread: it releases the wake lock taken in onPreExecute,
 * shows toasts based on those flags and starts billing setup. Only when no error string came back
 * does it start a DataPackDownloader for each pack needing an update.
 */
package uk.co.ralnetix.tides;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.util.Log;
import android.util.Xml;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class DataPackManifestDownloader extends AsyncTask<String, Integer, String>
{
	private boolean newItemDetected = false;
	private boolean contactFailed = false;
	private List<DataPackItem> itemsToUpdate;
	private Context context;
	private BillingProvider billingProvider;
	private ProgressDialog mProgressDialog;
	private PowerManager.WakeLock mWakeLock;
	private boolean reportFailures;
	private static String manifestUrl = "https://plugins.example/tidetablemanifest.txt";
	
	public DataPackManifestDownloader(Context context, BillingProvider billingProvider, boolean reportFailures)
	{
		this.context = context;
		this.billingProvider = billingProvider;
		this.reportFailures = reportFailures;
		List<DataPackItem> items = Preferences.GetSupportedSKUs();
		
		// The progress dialog exists only when no supported SKUs are stored yet, so later runs
		// check silently; every dialog use below checks for null.
		if(items == null || items.size() == 0)
		{
			mProgressDialog = new ProgressDialog(context);
			mProgressDialog.setMessage("Detecting Plugins");
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mProgressDialog.setIndeterminate(true);
		}		
	}
	
	
	//doInBackground() - download data
	@Override
	protected String doInBackground(String... sUrl)
	{
	    InputStream input = null;
	    HttpURLConnection connection = null;
	    try
	    {
	    	List<DataPackItem> items = new LinkedList<DataPackItem>();
	    	// The system property tides.manifest.url, when set, replaces the built-in manifest
	    	// address.
	    	URL url = new URL(System.getProperty("tides.manifest.url", DataPackManifestDownloader.manifestUrl));
	        connection = (HttpURLConnection) url.openConnection();
	        connection.connect();

	        // expect HTTP 200 OK
	        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
	        {
	            // A non-200 reply shows the failure toast only if the caller asked for failures to
	            // be reported; the returned message itself is only logged.
	            contactFailed = reportFailures;
	            return "Server returned HTTP " + 
	            connection.getResponseCode()
	                    + " " + connection.getResponseMessage();
	        }
	        
	        input = connection.getInputStream();
	        XmlPullParser xmlParser = Xml.newPullParser();
	        xmlParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
	        // A null encoding lets the parser detect it; nextTag moves to the root element, so the
	        // loop below walks its contents.
	        xmlParser.setInput(input, null);
	        xmlParser.nextTag();
	        while (xmlParser.next() != XmlPullParser.END_DOCUMENT) {
		        int eventType=xmlParser.getEventType();
		        if(eventType == XmlPullParser.START_TAG) {
			        if (xmlParser.getName().equals("item"))
			        {       	
			    		// Namespaces are off, so attributes are looked up with an empty namespace.
			    		// A missing or non-numeric version makes parseInt throw, which ends the
			    		// run through the catch below without saving anything.
			    		String skuAttribute = xmlParser.getAttributeValue("", "name");
				    	String urlAttribute = xmlParser.getAttributeValue("", "url");
						String versionAttribute = xmlParser.getAttributeValue("", "version");
			    		
			    		// process attribtutes
			    		items.add(new DataPackItem(skuAttribute, null, urlAttribute, Integer.parseInt(versionAttribute)));
			        }
		        }
	        }
	        
	        List<DataPackItem> supportedItems = Preferences.GetSupportedSKUs();
	        List<DataPackItem> installedItems = Preferences.GetInstalledSKUs();
	        itemsToUpdate = new LinkedList<DataPackItem>();
	        // check for new items and for installed items that need updating
		    for(int i = 0; i < items.size(); i++)
		    {
		    	// check for new
		    	boolean found = false;
		    	for(int j = 0; j < supportedItems.size(); j++)
		    	{
		    		// SKUs match ignoring case, so "ABC" in the manifest counts as a stored "abc".
		    		if(items.get(i).GetSKU().equalsIgnoreCase(supportedItems.get(j).GetSKU()))
		    		{
		    			found = true;
		    			break;
		    		}
		    	}
		    	if(!found)
		    	{
		    		newItemDetected = true;
		    	}
		    	for(int j = 0; j < installedItems.size(); j++)
		    	{
		    		if(items.get(i).GetSKU().equalsIgnoreCase(installedItems.get(j).GetSKU()))
		    		{
		    			if(installedItems.get(j).GetVersion() < items.get(i).GetVersion())
		    			{
		    				// The installed entry is queued instead of the manifest one, because
		    				// manifest items carry a null title and the downloader later receives
		    				// this entry's title.
		    				itemsToUpdate.add(installedItems.get(j));
		    			}
		    		}
		    	}
		    }
		    
		    // The supported list is saved only after a full successful parse and comparison.
		    Preferences.SetSupportedSKUs(items);	        
	    }
		catch(Exception e)
		{
			if(reportFailures)
			{
				// the toast is shown on the UI thread in onPostExecute
				contactFailed = true;
			}
			return e.toString();
		}
		finally
		{
			if(input != null)
			{
				try{ input.close(); } catch(IOException e) {}
			}
			if(connection != null) connection.disconnect();
		}	
		// Null signals success to onPostExecute, which then starts the updates.
		return null;
	}

	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,getClass().getName());
		mWakeLock.acquire();
		if(mProgressDialog != null)
		{
			mProgressDialog.show();
			mProgressDialog.setMax(100);
		}
	}	
		
	@Override
	protected void onProgressUpdate(Integer... progress)
	{
		super.onProgressUpdate(progress);
		if(mProgressDialog != null)
		{
			mProgressDialog.setIndeterminate(false);
			mProgressDialog.setProgress(progress[0]);
		}
	}
	
	@Override
	protected void onPostExecute(String result) 
	{
		// This pairs with the acquire in onPreExecute and runs on every outcome, since errors are
		// returned rather than thrown.
		mWakeLock.release();
		if(mProgressDialog != null)
		{
			mProgressDialog.dismiss();
		}
		if(contactFailed)
		{
			Toast.makeText(context, "Failed to contact plugin server. Please try again later", Toast.LENGTH_LONG).show();
		}
		if(newItemDetected)
		{
    		Toast.makeText(context, "New Port Data Available To Download", Toast.LENGTH_LONG).show();
		}
		// Billing setup starts whether or not the manifest check succeeded.
		billingProvider.StartSetup(context);
		if (result != null)
		{
			Log.w("DataPackManifestDownloa", "Manifest download error: " + result);
		} 
		else 
		{
			updateDataPacks();
		}
	}
	
	private void updateDataPacks()
	{
		//update data packs
		if(itemsToUpdate != null)
	    {
			for(int i = 0; i < itemsToUpdate.size(); i++)
			{
				 // execute for each data pack
		        String sku = itemsToUpdate.get(i).GetSKU();
		        DataPackDownloader dl = new DataPackDownloader(context, sku, itemsToUpdate.get(i).GetTitle());
		        dl.execute(DataPackLibrary.GetUrl(sku));
			}
	    }
	}
}
