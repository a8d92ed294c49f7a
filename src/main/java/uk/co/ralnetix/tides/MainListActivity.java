/*
 * Hosts the main screen: a day list fragment in the titles pane and, when the layout has a details
 * pane, a tide curve or tide stream fragment beside it; without that pane, OpenDetailView starts
 * DetailedViewActivity. onCreate starts a background weather fetch and, on first launch, shows the
 * About screen, deferring PerformCreate until onActivityResult. PerformCreate prepares the
 * DataReader singleton, loads port data if needed, installs the list and starts a one-minute
 * Handler loop that calls TimedUpdate on the list and detail fragments until onDestroy disables
 * it. The date, month and time fields are shared state, set through IDetailedViewActivity and read
 * when detail fragments are built.
 */
package uk.co.ralnetix.tides;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class MainListActivity extends Activity implements IProgressStrategy, IDetailedViewActivity {

	/**
	 * Set only by ShowProgress, so HideProgress checks for null.
	 */
	private IProgressStrategy progDlg;
	private DayListFragment   dayListFragment;
	/**
	 * The detail fragment currently shown; null on layouts without a details pane, so timed
	 * updates skip it.
	 */
	private IUpdateable       detailFragment;
	DetailedViewManager       detailedViewManager = new DetailedViewManager();

	/**
	 * Remembers which kind of detail was last shown, so OpenDetailView reopens the same kind for a
	 * new day.
	 */
	boolean showingStreams = false;

	private BillingProvider billingProvider;
	
	private Handler updater;
	
	private UpdateTask updateTask;
	
	/**
	 * Request code that lets onActivityResult recognise the return from the About screen.
	 */
	static final int DISPLAY_ABOUT = 123;

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		if(billingProvider != null)
		{
			billingProvider.dispose();
		}
		if(updateTask != null)
		{
			// Stops the timed loop from posting itself again; a run that is already queued still
			// executes once.
			updateTask.enabled = false;
		}
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Must run before anything else here reads preferences, including the About-seen check
		// below.
		Preferences.Init(this);
	
		billingProvider = new BillingProvider(this);
		
		// Starts a weather fetch on a plain thread at startup; nothing here waits for it or uses
		// its result.
		Runnable runnable = new Runnable()
		{
			@Override
			public void run() {
				WeatherProvider.Update();
			}
		};
		
		Thread thread = new Thread(runnable);
		thread.start();
		
		super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        
        // On first launch, PerformCreate is deferred until the About screen returns through
        // onActivityResult; otherwise it runs now.
        if(!Preferences.GetAboutSeen())
        {
        	Intent startAbout = new Intent(this, AboutActivity.class);
    		startActivityForResult(startAbout, DISPLAY_ABOUT);
        }
        else
        {
        	PerformCreate();
        }
        
        // The arrow exists only in some layouts, hence the null check.
        final ImageView mainArrow = (ImageView) findViewById(R.id.mainArrow);
        final FrameLayout titles = (FrameLayout) findViewById(R.id.titles);
        if(mainArrow != null)
        {
	        mainArrow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					ViewGroup.LayoutParams layout = titles.getLayoutParams();
					// A width of 0 means the list pane is collapsed. Expanding sets 400 dp
					// converted to pixels, for example 800 px at density 2.0, and each branch
					// swaps the arrow image to match.
					if(layout.width == 0)
					{
						float scale = getResources().getDisplayMetrics().density;  
						layout.width = (int) (400*scale);		        		
						int id = getResources().getIdentifier("leftarrow" , "drawable", getPackageName());
						mainArrow.setImageDrawable(getResources().getDrawable( id ));		        			
					}
					else
					{
						layout.width = 0;	
						int id = getResources().getIdentifier("rightarrow" , "drawable", getPackageName());
						mainArrow.setImageDrawable(getResources().getDrawable( id ));		        			        		
					}		 
					titles.setLayoutParams(layout);	
				}
	        });
        }
    }
	
	private void PerformCreate()
	{
		// The DataReader singleton is created once and reused on later calls.
		if(DataReader.Instance() == null)
		{
			DataReader.CreateInstance(this);
		}
		
        // Port data is loaded only when the existing data is not valid, so a second PerformCreate
        // does not reload valid data.
        if(!DataReader.Instance().DataIsValid)
        {
	        LoadCurrentPort();
        }
        
        SetListFragment();
        
        // check for plugins installed the old way
        
    	if(DataReader.Instance().getLegacyDataPacks().size() > 0)
        {
        	// The prompt appears only when legacy packs exist but no new-style packs are
        	// available, and only until the seen flag is set.
        	if(DataReader.Instance().getAvailableDataPacks(this).length == 0)
        	{
        		if(!Preferences.GetDownloadDataSeen())
        		{		
        			final Activity parent = this;
        			
        			AlertDialog.Builder builder = new AlertDialog.Builder(this);
        			builder.setTitle("New Data System");  
        			builder.setMessage("Data is now downloaded using this app's main menu.\nWould you like to purchase next year's data now?");
        			builder.setNeutralButton("Yes Please", new DialogInterface.OnClickListener() {							
        				@Override
        				public void onClick(DialogInterface dialog, int which) 
        				{	
        					billingProvider.ShowPurchaseList(parent);
        				}
        			});	
        			builder.setNegativeButton("Maybe Later", null);	            
        			try
        			{
        				builder.show();
        			}
        			catch(RuntimeException e)
        			{
        				// possibly hidden
        			}
        			// The flag is set even if show threw, so the prompt is offered at most once.
        			Preferences.SetDownloadDataSeen();
        		}
        	}
        }
        
        // The first run is posted at once; each run then reposts itself every 60000 ms, which is
        // one minute.
        updater = new Handler();
        updateTask = new UpdateTask();
        updater.post(updateTask);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) { 	
		// Any result from the About screen, including cancel, continues with the deferred setup.
		if(requestCode == MainListActivity.DISPLAY_ABOUT)
		{
			PerformCreate();
		}
	}
	
	private class UpdateTask implements Runnable
	{
		boolean enabled = true;
		
		@Override
		public void run() {
			 if(dayListFragment != null)
			 {
			 	dayListFragment.TimedUpdate();
			 }
	    	 if(detailFragment != null)
	    	 {
	    		 detailFragment.TimedUpdate();
	    	 }
	    	 if(enabled)
	    	 {
	    		 updater.postDelayed(this, 60000);
	    	 }
		}		
	}
	
	@Override
	public void ShowProgress(Context context)
	{
		// A new provider is made on every call, replacing any earlier one.
		progDlg = new ProgressDialogProvider(this, "loading port data...");
		progDlg.ShowProgress(context);		
	}
	
	public void HideProgress(Context context)
	{
		if(progDlg != null)
		{
			progDlg.HideProgress(context);
		}
		if(dayListFragment != null)
		{
			dayListFragment.onDataLoaded();
		}

        // After loading, a broadcast tells every home-screen widget to redraw.
        RequestWidgetUpdate();
	}

	private void SetListFragment()
	{
		dayListFragment = new DayListFragment();			
		FragmentManager fragmentManager = getFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.replace(R.id.titles, dayListFragment);
		fragmentTransaction.commit();
	}
	
	@Override
	public void SetCurveFragment(boolean includeDateTime)
	{
		showingStreams = false;

		// Built from the shared date and month fields, so setDate or OpenDetailView must have set
		// them first.
		TideCurveFragment curveFragment = detailedViewManager.GetCurveFragment(date, this.month);
		detailFragment = curveFragment;
		FragmentManager fragmentManager = getFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.replace(R.id.details, curveFragment);
		fragmentTransaction.commit();
		// OpenDetailView passes false, so only a caller asking for it pushes the stored time into
		// the curve.
		if(includeDateTime)
			curveFragment.setDateTime(date, this.month, time);
	}
	
	@Override
	public void SetStreamFragment()
	{
		showingStreams = true;

		TideStreamFragment streamFragment = detailedViewManager.GetStreamFragment(date, this.month);
		detailFragment = streamFragment;
		FragmentManager fragmentManager = getFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.replace(R.id.details, streamFragment);
		fragmentTransaction.commit();
	}
	
	public boolean isTabletView()
	{		
		// The tablet layout is detected by whether the details pane exists.
		return (findViewById(R.id.details) != null);
	}
	
	int time;

	@Override
	public int getTime()
	{
		return time;
	}
	

	@Override
	public void setTime(int time)
	{
		this.time = time;
	}
	
	int date, month;
	@Override
	public void setDate(int date, int month)
	{
		this.date = date;
		this.month = month;
		if(dayListFragment != null)
		{
			dayListFragment.setDate(date, month);
		}
	}	
	
	private void RequestWidgetUpdate()
	{
        Intent intent = new Intent(this, Widget.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);

        // Collects the ids of every placed Widget instance, so the update broadcast reaches all of
        // them.
        int ids[] = AppWidgetManager.getInstance(getApplication()).getAppWidgetIds(new ComponentName(getApplication(), Widget.class));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        sendBroadcast(intent);
	}
	
	public void OpenDetailView(int date, int month)
	{
		this.date = date;
		this.month = month;
		// Without a details pane, a separate activity opens with DATE and MONTH extras; with one,
		// the matching fragment is swapped in place.
		if(!isTabletView())
    	{
    		Intent startDetail = new Intent(this, DetailedViewActivity.class);
    		startDetail.putExtra("DATE", date);
    		startDetail.putExtra("MONTH", month);
    		startActivityForResult(startDetail, 0);    		
    	}	
    	else
    	{
    		if(showingStreams)
    		{
    			SetStreamFragment();
    		}
    		else
    		{
    			SetCurveFragment(false);
    		}
    	}	
	}
	
	public void ShowPurchaseList()
	{
		// Recreated if missing, so the purchase list can always be shown.
		if(billingProvider == null)
		{
			billingProvider = new BillingProvider(this);
		}		
		billingProvider.ShowPurchaseList(this);
	}
	
	public void ShowChangePortMenu(int preferredDefaultYear)
	{
		if(dayListFragment != null)
		{
			dayListFragment.ShowChangePortMenu(preferredDefaultYear);
		}
	}
	
	public void LoadCurrentPort()
	{
		final Activity parent = this;
		
		// The current port goes into the recent list before loading is attempted.
		Preferences.AddRecentPort(Preferences.GetCurrentPort(), this);
		try {
    		DataReader.Instance().LoadCurrentPortData(this, this, false);
		} catch (DataReader.NoDataException e2) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("No Data Found");
            builder.setMessage("Please download a data plugin");            
            builder.setNeutralButton("Ok", new DialogInterface.OnClickListener() {							
				@Override
				public void onClick(DialogInterface dialog, int which) 
				{
		            if(!DataReader.Instance().DataIsValid)
		            {
		            	if(DataReader.Instance().getDataPackCount(parent) == 0)
		            	{            		
		            		billingProvider.ShowPurchaseList(parent);
		            	}
		            	else
		            	{
		        	        ShowChangePortMenu(0);
		            	}
		            }
				}
            });
            try
            {
            	builder.show();
            }	
            catch(RuntimeException e)
            {
            	// possibly hidden
            }	          
		} catch (IndexOutOfBoundsException e2) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Error Loading Data");  
			builder.setMessage("Please redownload the data plugin");	
			builder.setNeutralButton("Retry", new DialogInterface.OnClickListener() {							
				@Override
				public void onClick(DialogInterface dialog, int which) 
				{	
					LoadCurrentPort();
				}
			});	
			builder.setNegativeButton("Ok", new DialogInterface.OnClickListener() 
			{							
				@Override
				public void onClick(DialogInterface dialog, int which) 
				{	
					if(!DataReader.Instance().DataIsValid)
					{
						if(DataReader.Instance().getDataPackCount(parent) == 0)
						{            		
							billingProvider.ShowPurchaseList(parent);
						}
						else
						{
							ShowChangePortMenu(0);
						}
					}
				}
			});	            
			try
			{
				builder.show();
			}	
			catch(RuntimeException e)
			{
				// possibly hidden
			}	             
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    if ((keyCode == KeyEvent.KEYCODE_MENU))
	    {
    		// The hardware Menu key opens the day list's own menu and is consumed here.
    		dayListFragment.OpenMenu();	    	
	    	return true;
	    }

	    return super.onKeyDown(keyCode, event);
	}
	

}
