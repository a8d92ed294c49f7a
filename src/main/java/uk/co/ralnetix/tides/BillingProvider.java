/*
 * Offers the app's tidal data packs for sale and download through Play Billing, and tracks which
 * ones the store lists and the user owns. A load starts in Initialise, which runs
 * DataPackManifestDownloader. StartSetup connects a BillingClient, and its callbacks run
 * QueryInventory, which fills the inventory and purchases maps and then ends in OnLoadingFinished.
 * ShowPurchaseList uses those maps to build a dialog offering Delete, Download or a price for each
 * pack. If the data is not ready, it records the activity in activityPendingShowList so
 * OnLoadingFinished can show the list once the load completes. Purchase results come back through
 * onPurchasesUpdated, which acknowledges and downloads each pack, then queries the inventory
 * again.
 */
package uk.co.ralnetix.tides;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ResolveInfo;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;


public class BillingProvider implements PurchasesUpdatedListener
{
    /**
     * Store listings keyed by SKU; stays null until the first successful SKU details query, and
     * ShowPurchaseList treats null as "not loaded yet".
     */
    private HashMap<String, SkuDetails> inventory;
    /**
     * Owned purchases keyed by SKU; stays null until a purchases query succeeds, and it is
     * replaced as a whole on each success.
     */
    private HashMap<String, com.android.billingclient.api.Purchase> purchases;

    /**
     * Activity from the most recent BuyItem, used as the download context when onPurchasesUpdated
     * reports a completed purchase.
     */
    private Context purchaseContext;

    /**
     * True from Initialise until OnLoadingFinished, so Reinitialize does not start a second load
     * while one is running.
     */
    private boolean isLoading = false;
    /**
     * Activity waiting for the purchase list; OnLoadingFinished shows the list or an error on it,
     * and ShowPurchaseList clears it once shown.
     */
    private Activity activityPendingShowList;

    public static final int REQUEST_CODE = 100001;

    private BillingClient billingClient;

    private static String key = "MIIBIjANBgkqhkiG9w0BA%EFAAOCA%8AMIIBCgKCA%EAiDtrbPnivOaASDuCk%Ox91N9zAj%/HJ799EtWFPjySBG+uAyEhZK9MCeEnseeKKZu/iGBfZO%7k+3F4RJMWPtv4xwgZ9uIo4EiYSY09XhCcZb2YdYX5u4yPPmHfRRn++cSX/0r1eAnYKRfHAZft+v0aab2u2aWOWnlb8hAqic4rSfwr6AynHrhFn5YrAWJu99MUewnPZradc7ZAtRY3itH%D2kq+FLny5txpmYdVzqR0wxFo59hPqS0OsGthrdPnIavinCBRo34JnfibXq9tpa11%tutGMJZBeyWJEGnW64XesbkFBUGkuLerIWPyOCE72ztcJMu99zovkF+GZDLf%IDA%AB";




    private static String DecodedKey()
    {
        String decodedKey = key.replace('%', 'Q');
        decodedKey = decodedKey.replace("ivOaAS", "SAaOvi");
        return decodedKey;
    }

    public BillingProvider(Context context)
    {
        // Starts loading at construction without forcing a refresh.
        Initialise(context, false);
    }

    private void Initialise(Context context, boolean forceRefresh)
    {
        isLoading = true;
        new DataPackManifestDownloader(context, this, forceRefresh).execute();
    }

    /**
     * Builds a new client on each call with this object as the purchase listener. Pending
     * purchases must be enabled on the builder before the client can connect.
     */
    public void StartSetup(Context context)
    {
        billingClient = BillingClient.newBuilder(context)
                .setListener(this)
                .enablePendingPurchases()
                .build();

        billingClient.startConnection(new BillingClientStateListener()
        {
            @Override
            public void onBillingServiceDisconnected() {}

            @Override
            public void onBillingSetupFinished(BillingResult billingResult)
            {
                if (billingResult.getResponseCode() !=  BillingClient.BillingResponseCode.OK)
                {
                    Log.w("BillingProvider", "Problem setting up In-app Billing: " + billingResult.getDebugMessage());
                    // Setup failure still ends the load, so isLoading is cleared and any waiting
                    // activity is shown the error dialog.
                    OnLoadingFinished();
                }
                else // check current purchases
                {
                    QueryInventory();
                }
            }
        });

    }


    private void OnLoadingFinished()
    {
        isLoading = false;
        if (activityPendingShowList != null)
        {
        	// The list is shown only if the store inventory loaded and at least one SKU is
        	// supported; otherwise the user gets a "try again" message.
        	List<DataPackItem> supportedSKUs = Preferences.GetSupportedSKUs();
        	
            if (inventory != null && supportedSKUs.size() > 0)
            	ShowPurchaseList(activityPendingShowList);
            else
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(activityPendingShowList);
                builder.setTitle("Unable to contact Google Play");
                builder.setMessage("Please try again later.");
                builder.setNeutralButton("OK", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                    }
                });
                builder.show();
            }
        }
    }

    /**
     * Chains two asynchronous queries: SKU details first, then owned purchases. Each path reaches
     * OnLoadingFinished exactly once. If the details fail, it stops there; if they succeed, it
     * runs after the purchases query, whatever that query's result.
     */
    private void QueryInventory()
    {
        final List<String> skuList = new LinkedList<String>();

        List<DataPackItem> items = Preferences.GetSupportedSKUs();
        for (int i = 0; i < items.size(); ++i)
	        skuList.add(items.get(i).GetSKU());


        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
        billingClient.querySkuDetailsAsync(params.build(),
                new SkuDetailsResponseListener()
                {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult,
                                                     List<SkuDetails> skuDetailsList) {
                        // Process the result.

                        if (billingResult.getResponseCode() !=  BillingClient.BillingResponseCode.OK)
                        {
                            Log.w("BillingProvider", "Problem getting inventory: " + billingResult.getDebugMessage());
                            OnLoadingFinished();

                        } else
                        {
                            // Rebuilt from scratch on each success, so SKUs the store no longer
                            // returns drop out of the inventory.
                            inventory = new HashMap<String, SkuDetails>();
                            for (SkuDetails skuDetails : skuDetailsList) {
                                inventory.put(skuDetails.getSku(), skuDetails);
                            }

                            billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP,
                                    new PurchasesResponseListener()
                                    {
                                        @Override
                                        public void onQueryPurchasesResponse(BillingResult billingResult,
                                                                             List<com.android.billingclient.api.Purchase> purchasesList)
                                        {
                                            // If the purchases query fails, the previous purchases
                                            // map is kept unchanged.
                                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                                            {
                                                handlePurchasesResult(purchasesList);
                                            }
                                            else
                                                Log.w("BillingProvider", "Problem getting purchases: " + billingResult.getDebugMessage());

                                            OnLoadingFinished();
                                        }
                                    });
                        }
                    }
                });
    }

    private void handlePurchasesResult(List<com.android.billingclient.api.Purchase> itemsPurchased)
    {
        purchases = new HashMap<String, com.android.billingclient.api.Purchase>();
        for (com.android.billingclient.api.Purchase purchase : itemsPurchased)
        {
            // A purchase covering several SKUs is stored under each of them; if two purchases
            // share a SKU, the later one wins.
            for (String sku : purchase.getSkus())
                purchases.put(sku, purchase);
        }
    }

    public String GetItemPrice(String sku)
    {
        // Lookups are exact-case here, unlike the case-insensitive matching against installed and
        // supported SKU lists elsewhere.
        SkuDetails skuDetails = inventory.get(sku);
    	return skuDetails.getPrice();
    }
    
    public String GetDescription(String sku)
    {
        SkuDetails skuDetails = inventory.get(sku);
        String desc = "Item Not Available in Store";

        if (skuDetails != null)
            desc = skuDetails.getDescription();

        return desc;
    }
    
    /**
     * Tries the store title first, then the title of an installed pack whose SKU matches ignoring
     * case, and finally falls back to "Unrecognised Item".
     */
    public String GetName(String sku)
    {
        SkuDetails skuDetails = inventory.get(sku);

        if (skuDetails != null)
        {
            return skuDetails.getTitle();
        }
        else
        {
        	List<DataPackItem> installedSKUs = Preferences.GetInstalledSKUs();
        	for (int i=0; i < installedSKUs.size(); i ++)
        	{
        		if (installedSKUs.get(i).GetSKU().equalsIgnoreCase(sku))
        			return installedSKUs.get(i).GetTitle();
        	}
        }

        return "Unrecognised Item";
    }
    
    public boolean GetPurchased(String sku)
    {
        com.android.billingclient.api.Purchase purchase = purchases.get(sku);
    	
    	// Only the PURCHASED state counts, so a pending purchase reads as not owned.
    	if (purchase != null && purchase.getPurchaseState() == com.android.billingclient.api.Purchase.PurchaseState.PURCHASED)
    		return true;

    	return false;
    }
    
    public boolean IsAvailable(String sku)
    {
        SkuDetails skuDetails = inventory.get(sku);
    	
    	if (skuDetails != null)
    		return true;
    	
    	return false;
    }


    public void BuyItem(String sku, Activity activity)
    {
        List skuList = new ArrayList<String>();
        skuList.add(sku);
        SkuDetailsParams.newBuilder().setSkusList(skuList).setType(BillingClient.SkuType.INAPP);

        SkuDetails skuDetails = inventory.get(sku);
        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails)
                .build();

        // Saved so the async purchase callback has a context to start the download with.
        purchaseContext = activity;

        billingClient.launchBillingFlow(activity, flowParams);
    }

    public void ShowPurchaseList(Activity activity)
    {
    	// Cleared first so the OnLoadingFinished call from the QueryInventory refresh below does
    	// not show the list a second time.
    	activityPendingShowList = null;
    	
    	List<DataPackItem> supportedSKUs = Preferences.GetSupportedSKUs();
    	
        if (inventory != null )
        {
            DataPackLibrary.DeleteRetiredSKUs(activity);
            // Refreshes the store data in the background, while this dialog is built from the
            // current inventory and purchases.
            QueryInventory();

            boolean hasLegacyTidesPack = false;
            List<ResolveInfo> legacyPacks = DataReader.Instance().getLegacyDataPacks();
            for (int i = 0; i < legacyPacks.size(); i++)
            {
                String packageName = legacyPacks.get(i).activityInfo.packageName;
                // If this legacy package is installed, the "uk_tides_2015" entry is left out of
                // the list below.
                if (packageName.equalsIgnoreCase("uk.co.ralnetix.tides.uk2015tides"))
                    hasLegacyTidesPack = true;
            }

        	// These four lists run in parallel, one entry per row. The click handler maps the row
        	// index to displaySKUs, so every add to one list must be matched in the others.
        	final List<String> names = new LinkedList<String>();
        	final List<String> actions = new LinkedList<String>();
        	final List<String> details = new LinkedList<String>();
        	final List<String> displaySKUs = new LinkedList<String>();

            if (supportedSKUs.size() == 0)
            {
                // With no supported SKUs, a forced reload runs and the list is shown when it
                // finishes.
                Reinitialize(activity, true);
                return;
            }

        	// Add also SKUs pre-installed on the device
        	List<DataPackItem> installedSKUs= Preferences.GetInstalledSKUs();
        	for (int i=0; i < installedSKUs.size(); i ++)
        	{
	        	String sku = installedSKUs.get(i).GetSKU();
	        	// Packs still on disk but no longer supported come first in the list, and can only
	        	// be deleted.
	        	if ( DataPackLibrary.DataPackExists(sku, activity))
	        	{
	        		boolean supported = false;
	        		
	        		for (int s = 0; s < supportedSKUs.size(); s ++ )
	        		{
	        			if (sku.equalsIgnoreCase(supportedSKUs.get(s).GetSKU()) )
	        			{
	        				supported = true;
	        				break;
	        			}
	        		}
	        		
        			if (!supported)
        			{
                    	displaySKUs.add(sku);
		        		names.add(GetName(sku));
		        		details.add(GetDescription(sku));
                    	actions.add("Delete");
        			}
	        	}
        	}
        	
        // Add supported SKUs
        for (int i=0; i < supportedSKUs.size(); i ++)
        {
        	String sku = supportedSKUs.get(i).GetSKU();
        	
        	// A supported SKU is listed if its pack is on disk or the store offers it, so it can
        	// still be deleted when the store does not list it.
        	if (DataPackLibrary.DataPackExists(sku, activity) || IsAvailable(sku))
        	{
                if (hasLegacyTidesPack == true && sku.equalsIgnoreCase("uk_tides_2015"))
                    continue;

        		displaySKUs.add(sku);
        		String cleanName = GetName(sku);
        		// Drops a bracketed suffix from the title, so "Tides 2020 (UK)" becomes "Tides
        		// 2020 " with a trailing space. A title starting with '(' has index 0 and is kept
        		// whole.
        		if (cleanName.indexOf('(')>0)
        			cleanName = cleanName.substring(0,cleanName.indexOf('('));
        		names.add(cleanName);

                details.add(GetDescription(sku));
	    		
	    		// The action is chosen in order of priority: Delete for a local pack, Download if
	    		// it is owned or in a debug build, otherwise the store price.
	    		if (DataPackLibrary.DataPackExists(sku, activity))
		    		actions.add("Delete");
	    		else if (GetPurchased(sku) || HasAdminKey(activity))
		    		actions.add("Download");
	    		else
		    		actions.add(GetItemPrice(sku));
        	}
        }
            
            final DataPackListAdapter adapter = new DataPackListAdapter(activity, names, actions, details);
            
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			  builder.setTitle("Select Tidal Data");
			  builder.setAdapter(adapter, new DialogInterface.OnClickListener()
			  {
			      public void onClick(DialogInterface dialog, int which)
			      {
			    	  // The decision is made again at click time, so a pack downloaded or deleted
			    	  // since the dialog opened takes the matching action.
			    	  String sku = displaySKUs.get(which);

                      if (DataPackLibrary.DataPackExists(sku,  activity))
                      {
    			    	  DataPackLibrary.DeleteDataPack(sku, activity);
                      }
    			      else if (GetPurchased(sku)|| HasAdminKey(activity))
    			      {
    			    	new DataPackDownloader(activity, sku, GetName(sku)).execute(DataPackLibrary.GetUrl(sku));
    			      }
                      else
                         BuyItem(sku,activity);
    		      }    		     
			  });
			  
			   // The dialog is shown only when at least one row was added.
			   if (details.size() > 0)
			       builder.show();
        }
        else
        {    	
	        // Normally this will happen instantly, however if the billing client is not yet available it happens later
            Reinitialize(activity, supportedSKUs.size() == 0);   // Reload setup if supported SKUs is 0, otherwise start a normal refresh in the background to get the latest purchase info
        }
    }
    
    /**
     * If a load is already running, this only updates the activity waiting for the list, so a
     * single load serves the request.
     */
    private void Reinitialize(Activity parent, boolean force)
    {
        activityPendingShowList = parent;

        if (!isLoading)
        {
            // We aren't currently waiting on the billing providers response
            Initialise(parent, force);
        }
    }

    public void dispose()
    {
        if (billingClient != null)
        {
            // After this call the client is dropped, and StartSetup must run again before any
            // billing call can be made.
            billingClient.endConnection();
        }
        billingClient = null;
    }




    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<com.android.billingclient.api.Purchase> purchases)
    {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null)
        {
            for (com.android.billingclient.api.Purchase purchase : purchases)
            {
                // Pending purchases are skipped here; they show up as owned only once a later
                // query returns them as PURCHASED.
                if (purchase.getPurchaseState() == com.android.billingclient.api.Purchase.PurchaseState.PURCHASED)
                {
                    handlePurchase(purchase, purchaseContext);
                }
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED)
        {
            // Handle an error caused by a user cancelling the purchase flow.
            Log.d("BillingProvider", "User cancelled purchase");
        } else
        {
            // Handle any other error codes.
            Log.d("BillingProvider", "Error purchasing item: " + billingResult.getDebugMessage());
        }

        // Make sure inventory is refreshed with purchase success
        QueryInventory();
    }



    /**
     * Handles only SKUs that have a download URL. The purchase is acknowledged if it is not
     * already, and the download starts without waiting for the acknowledgement result. The SKU is
     * then added to the installed list with the version of its matching supported entry.
     */
    private void handlePurchase(com.android.billingclient.api.Purchase purchase, Context context)
    {
        for (String sku : purchase.getSkus())
        {
            String itemName = GetName(sku);
            String url = DataPackLibrary.GetUrl(sku);
            if (url != null)
            {
                if(!purchase.isAcknowledged())
                {
                    AcknowledgePurchaseParams acknowledgePurchaseParams =
                            AcknowledgePurchaseParams.newBuilder()
                                    .setPurchaseToken(purchase.getPurchaseToken())
                                    .build();
                    billingClient.acknowledgePurchase(acknowledgePurchaseParams,
                            new AcknowledgePurchaseResponseListener() {
                                @Override
                                public void onAcknowledgePurchaseResponse(BillingResult billingResult) {

                                }
                            });
                }

                // Download the item to the library.
                new DataPackDownloader(context, sku, itemName).execute(url);

                // Mark it is being pre-installed on this device
                List<DataPackItem> installedSKUs = Preferences.GetInstalledSKUs();
                List<DataPackItem> supportedSKUs = Preferences.GetSupportedSKUs();

                for (int j = 0; j < supportedSKUs.size(); j++) {
                    if (supportedSKUs.get(j).GetSKU().equalsIgnoreCase(sku)) {
                        // An SKU with no case-insensitive match in the supported list is not
                        // added. The installed list is saved below either way.
                        installedSKUs.add(new DataPackItem(sku, itemName, null, supportedSKUs.get(j).GetVersion() ));
                        break;
                    }
                }

                Preferences.SetInstalledSKUs(installedSKUs);
             }
             else
                  Log.d(purchase.getPackageName(), "Successfully purchased unrecognised item");
        }
   }

    /**
     * True only in debug builds; the BuildConfig shown sets DEBUG to false, so in that build this
     * returns false and downloads require a purchase.
     */
    public boolean HasAdminKey(Context context)
    {
    	// Check if running a debug build of any kind, if so return true
        if (BuildConfig.DEBUG)
        	return true;
    	
    	return false;
    }
}
