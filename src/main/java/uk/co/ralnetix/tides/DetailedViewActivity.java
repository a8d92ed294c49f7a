/*
 * Full-screen detail for one day, shown in the details container as either a tide curve or a tide
 * stream fragment built for the date and month from the launching intent. A Handler-driven task
 * calls TimedUpdate on whichever fragment is current, once a minute. The activity also holds a
 * time and a date for callers of its interface, and shows a progress dialog while port data loads.
 */
package uk.co.ralnetix.tides;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TabHost;

public class DetailedViewActivity extends Activity implements IProgressStrategy, IDetailedViewActivity {

	private UpdateTask updateTask;
	private Handler updater;
	int date;
	int month;
	int time = 0;
	TabHost.TabSpec curveTab;
	TabHost.TabSpec streamTab;
	DetailedViewManager detailedViewManager = new DetailedViewManager();
	private IUpdateable detailFragment;
	private IProgressStrategy progDlg;

	// Refreshes the detail fragment once a minute until disabled
	private class UpdateTask implements Runnable {
		/**
		 * Cleared by onDestroy; a run already queued still executes once and then stops
		 * rescheduling.
		 */
		boolean enabled = true;
		public void run() {
			if (detailFragment!=null) detailFragment.TimedUpdate();
			if (enabled)
				updater.postDelayed(this, 60000);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (updateTask!=null) updateTask.enabled = false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Preferences.Init(this);
		super.onCreate(savedInstanceState);
		// With no reader yet, one is created and the current port loaded with this activity
		// showing progress; a load failure is only logged.
		if (DataReader.Instance()==null)
		{
			DataReader.CreateInstance(this);
			try{
				DataReader.Instance().LoadCurrentPortData(this, this, true);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		this.setContentView(R.layout.detailedview);

		Intent intent = getIntent();
		// Extras missing from the intent leave date and month at -1.
		date = intent.getIntExtra("DATE", -1);
		month = intent.getIntExtra("MONTH", -1);

		SetCurveFragment(false);

		updater = new Handler();
		updateTask = new UpdateTask();
		updater.post(updateTask);
	}

	@Override
	public void SetCurveFragment(boolean includeDateTime)
	{
		TideCurveFragment report = detailedViewManager.GetCurveFragment(date, month);
		// Swapping the fragment also swaps detailFragment, so the minute task updates whichever
		// view is shown.
		detailFragment = report;
		FragmentManager fm = getFragmentManager();
		FragmentTransaction fragmentTransaction = fm.beginTransaction();
		fragmentTransaction.replace(R.id.details, report);
		fragmentTransaction.commit();
	}

	@Override
	public void SetStreamFragment()
	{
		TideStreamFragment report = detailedViewManager.GetStreamFragment(date, month);
		detailFragment = report;
		FragmentManager fm = getFragmentManager();
		FragmentTransaction fragmentTransaction = fm.beginTransaction();
		fragmentTransaction.replace(R.id.details, report);
		fragmentTransaction.commit();
	}

	@Override
	public int getTime() {
		return time;
	}

	@Override
	public void setTime(int newTime) {
		time = newTime;
	}

	@Override
	public void setDate(int date, int month) {
		this.date = date;
		this.month = month;
	}

	@Override
	public void ShowProgress(Context context) {
		progDlg = new ProgressDialogProvider(context, "loading port data...");
		progDlg.ShowProgress(context);
	}

	@Override
	public void HideProgress(Context context) {
		// Relies on ShowProgress having run first, since that is where progDlg is created.
		progDlg.HideProgress(context);
	}
}
