/*
 * Shows a no-title dialog with two seek bars that edit the keel depth and the chart offset in
 * steps of a tenth. Each bar starts from the value read from Preferences. Every progress change
 * runs through setKeelDepth or setOffset, whether it comes from a drag, a default button or the
 * initial setProgress. Those setters update the label, write Preferences and notify the listener
 * passed to setListeners, so listeners set before the view is created also hear the initial
 * values.
 */
package uk.co.ralnetix.tides;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import uk.co.ralnetix.tides.TideCurveFragment.OnChartOffsetDialogChangedListener;
import uk.co.ralnetix.tides.TideCurveFragment.OnKeelOffsetDialogChangedListener;

public class SettingsDialogFragment extends DialogFragment {

	SeekBar offsetSeek;
	TextView offsetValue;

	SeekBar keelSeek;
	TextView keelValue;

	private OnChartOffsetDialogChangedListener offsetDialogChangedListener;
	private OnKeelOffsetDialogChangedListener keelDialogChangedListener;

	/**
	 * Passing 0 as the theme leaves DialogFragment to pick its default theme for the no-title
	 * style.
	 */
	public static SettingsDialogFragment  newInstance() {
		SettingsDialogFragment frag = new SettingsDialogFragment();
		frag.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
		return frag;
	}

	/**
	 * Either listener may be null; the setters then only update the label and Preferences.
	 */
	public void setListeners(OnChartOffsetDialogChangedListener offsetDialogChangedListener, OnKeelOffsetDialogChangedListener keelDialogChangedListener) {
		this.offsetDialogChangedListener = offsetDialogChangedListener;
		this.keelDialogChangedListener = keelDialogChangedListener;		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_settings_dialog, container, false);

		
		keelSeek = (SeekBar)rootView.findViewById(R.id.settingsKeelSeek);		
		keelValue = (TextView) rootView.findViewById(R.id.settingsKeelValue);		
		Button keelDefault = (Button) rootView.findViewById(R.id.settingsKeelButton);		
		
		// The label is set directly because setProgress only fires onProgressChanged when the
		// progress moves. The cast truncates, so a saved 2.37 gives progress 23, and the change
		// callback then saves 2.3.
		setKeelDepth(Preferences.GetKeelDepth());
		keelSeek.setProgress((int)(Preferences.GetKeelDepth() * 10F));

		keelSeek.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {	
				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {	
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {		
				
				// Progress is in tenths, so progress 23 becomes 2.3; fromUser is ignored, so
				// programmatic changes are saved and reported too.
				float depth = progress;
				
				depth /= 10;
				setKeelDepth(depth);				
			}
		});
		
		keelDefault.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {			
				setKeelDepth(0);
				keelSeek.setProgress(0);
			}
		});
		
		

		offsetSeek = (SeekBar)rootView.findViewById(R.id.settingsOffsetSeek);		
		offsetValue = (TextView) rootView.findViewById(R.id.settingsOffsetValue);		
		Button offsetDefault = (Button) rootView.findViewById(R.id.settingsOffsetButton);		
		
		setOffset(Preferences.GetChartOffset());
		// progress runs 0..200 in tenths, centred on 100 for a zero offset
		offsetSeek.setProgress((int)(Preferences.GetChartOffset() * 10 + 100));
		
		offsetSeek.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {	
				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {	
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {		
				
				// This inverts the initial mapping: progress 135 gives 13.5 and then 3.5, and
				// progress 0 gives -10.0.
				float offset = progress;
				
				offset /= 10;
				offset -= 10;
				setOffset(offset);				
			}
		});
		
		offsetDefault.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setOffset(0);
				// 100 is the bar position for a zero offset under that mapping.
				offsetSeek.setProgress(100);
			}
		});

		Button closeButton = (Button) rootView.findViewById(R.id.settingsCloseButton);
		closeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {				
				dismiss();
			}
		});

		return rootView;
	}
	
	private void setKeelDepth(double depth) {
		// One decimal place matches the bar's tenth steps, so 0 shows as 0.0.
		keelValue.setText(String.format("%.1f", depth));	
		Preferences.SetKeelDepth((float) depth);
		if (keelDialogChangedListener != null)
			keelDialogChangedListener.OnValueChanged(depth);
		
	}
	
	private void setOffset(double offset) {
		offsetValue.setText(String.format("%.1f", offset));	
		Preferences.SetChartOffset((float) offset);	
		if (offsetDialogChangedListener != null)
			offsetDialogChangedListener.OnValueChanged(offset);
	}
}
