/*
 * Shows a marine forecast for one area picked from a spinner. onCreate fills the spinner from a
 * string-array resource and starts UpdateTask, which shows a progress dialog, runs
 * WeatherProvider.Update off the UI thread, then either hands WeatherProvider.GetData to setList
 * or shows a network error. setList stores the list, sets the title and restores the saved area.
 * Spinner selections made before data arrives are ignored because the list is still null. After
 * that, each selection refreshes eight text fields and saves the area through Preferences.
 */
package uk.co.ralnetix.tides;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.LinkedList;

public class ForecastActivity extends Activity implements AdapterView.OnItemSelectedListener {

	/**
	 * Forecast entries indexed by spinner position; stays null until an update succeeds, and that
	 * null check gates onItemSelected.
	 */
	private LinkedList<Forecast> list;
	
	@Override
	public void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);
		setContentView(R.layout.forecast);
		// Initialised before setList can read the saved forecast area.
		Preferences.Init(this);

		Toolbar tb = (Toolbar)findViewById(R.id.weathertoolbar);
		tb.inflateMenu(R.menu.weathermenu);
		tb.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
			
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				if(item.getItemId() == R.id.weatherarea)
				{
					Spinner spinner = (Spinner)findViewById(R.id.forecastSpinner);
					// The toolbar item just opens the spinner's drop-down, so both routes end in
					// onItemSelected.
					spinner.performClick();
					return true;
				}
				return false;
			}
		});
		
		Spinner spinner = (Spinner)findViewById(R.id.forecastSpinner);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.forecastarea_array, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// A selection callback fired while the adapter is first attached does nothing yet, because
		// the list is still null.
		spinner.setOnItemSelectedListener(this);
		spinner.setAdapter(adapter);		
		new UpdateTask(this).execute();
	}
	
	private class UpdateTask extends AsyncTask<Void, Void, Boolean>
	{
		private ProgressDialog progdlg;
		private ForecastActivity _activity;

		public UpdateTask(ForecastActivity activity)
		 {
			 _activity = activity; 
			 // The dialog is built and shown in the constructor, so it appears on the calling UI
			 // thread before the background work starts.
			 progdlg = new ProgressDialog(activity);
			 progdlg.setIndeterminate(true);
			 progdlg.setMessage("Reading Met Office Website...");
			 progdlg.show();				 
		 }
		
		@Override
		protected Boolean doInBackground(Void... params) {
			return WeatherProvider.Update();
		}
		
		@Override
		protected void onPostExecute(Boolean result)
		{
			// Dismissed first so the dialog closes whether the update succeeded or failed.
			progdlg.dismiss();		
			
			if(result)
			{
				LinkedList<Forecast> data = WeatherProvider.GetData();
				_activity.setList(data);
			}
			else
			{
				 AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
		         builder.setTitle("Unable to access website");  
		         builder.setMessage("Please check your network connection.");
		         builder.setNeutralButton("OK", new DialogInterface.OnClickListener() 
			         {							
						// Empty handler: the button only closes the dialog.
						@Override
						public void onClick(DialogInterface dialog, int which) 
						{	
						}
			         });
		         builder.show();            	
			}
		}		
	}
	
	public void setList(LinkedList<Forecast> data)
	{
		list = data;
		
		if(list != null)
		{
			TextView title = (TextView)findViewById(R.id.textViewForecastTitle);
			title.setText(WeatherProvider.GetOverview());
			
			Spinner spinner = (Spinner)findViewById(R.id.forecastSpinner);
			// Fills the fields directly rather than relying on setSelection to raise a selection
			// callback.
			updateLocation(Preferences.GetForecastArea());
			spinner.setSelection(Preferences.GetForecastArea());
		}
	}	
	
	/**
	 * position must be below the list size, or list.get throws IndexOutOfBoundsException. Fields
	 * ending in 1 and 2 show the entry's two sets of wind, sea, weather and visibility text.
	 */
	private void updateLocation(int position)
	{
		TextView txt = (TextView)findViewById(R.id.textViewWind1);
		txt.setText(list.get(position).Wind1);
		
		txt = (TextView)findViewById(R.id.textViewSea1);
		txt.setText(list.get(position).SeaState1);
		
		txt = (TextView)findViewById(R.id.textViewWeather1);
		txt.setText(list.get(position).Weather1);
		
		txt = (TextView)findViewById(R.id.textViewVisibility1);
		txt.setText(list.get(position).Visibility1);
		
		txt = (TextView)findViewById(R.id.textViewWind2);
		txt.setText(list.get(position).Wind2);
		
		txt = (TextView)findViewById(R.id.textViewSea2);
		txt.setText(list.get(position).SeaState2);
		
		txt = (TextView)findViewById(R.id.textViewWeather2);
		txt.setText(list.get(position).Weather2);
		
		txt = (TextView)findViewById(R.id.textViewVisibility2);
		txt.setText(list.get(position).Visibility2);
	}
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) 
	{		
		if(list != null)
		{
			updateLocation(position);
			// Saved so the next setList restores this area.
			Preferences.SetForecastArea(position);
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		
	}
}
