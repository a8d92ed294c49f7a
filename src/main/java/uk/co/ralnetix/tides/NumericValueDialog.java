/*
 * A dialog for editing a decimal value, either by typing or with buttons that add or subtract 1 or
 * 0.1, or reset to zero. Every change goes through setNumericValue and then notifies the listener
 * with the dialog, so the listener can read getNumericValue. The caller attaches its own handler
 * to the OK button and fills the two text fields through UpdateTextfields.
 */
package uk.co.ralnetix.tides;

import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class NumericValueDialog extends Dialog {
	
	public NumericValueDialog(Context context, OnNumericDialogChangedListener listener)
	{
		super(context);
		setContentView(R.layout.chartoffsetdialog);
		
		final NumericValueDialog dialog = this;

		_listener = listener;
		EditText editText = (EditText)findViewById(R.id.codoffsetedit);
		editText.addTextChangedListener(new TextWatcher(){

			@Override
			public void afterTextChanged(Editable editable) 
			{				
				// Text that doesn't parse, such as empty text or a lone "-", throws and is
				// ignored, leaving the value unchanged and notifying no one.
				double add;
				
				try
				{
					add =  Float.parseFloat(editable.toString());
					// Passing false keeps the text being typed from being rewritten, which would
					// fire this watcher again.
					setNumericValue(add, false);
					_listener.OnNumericDialogChanged(dialog);
				}
				catch(Exception e)
				{					
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
				
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
			}			
		});
		
		Button button = (Button)findViewById(R.id.codButtonaddbig);
		button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) 
			{
				// Buttons pass true, so the field is rewritten with one decimal, for example 2.0
				// becomes "3.0".
				setNumericValue(_numericValue + 1, true);
				_listener.OnNumericDialogChanged(dialog);
			}
		});
		
		button = (Button)findViewById(R.id.codButtonaddsmall);
		button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) 
			{
				setNumericValue(_numericValue + 0.1, true);
				_listener.OnNumericDialogChanged(dialog);
			}
		});

		button = (Button)findViewById(R.id.codButtonminusbig);
		button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) 
			{
				setNumericValue(_numericValue - 1, true);
				_listener.OnNumericDialogChanged(dialog);
			}
		});

		button = (Button)findViewById(R.id.codButtonminussmall);
		button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) 
			{
				setNumericValue(_numericValue - 0.1, true);
				_listener.OnNumericDialogChanged(dialog);
			}
		});
		
		button = (Button)findViewById(R.id.codButtonzero);
		button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) 
			{
				setNumericValue(0, true);
				_listener.OnNumericDialogChanged(dialog);
			}
		});
		
	}
	
	public Button getOKButton()
	{
		return (Button)findViewById(R.id.codButtonOK);
	}
	
	/**
	 * Called after every change, so it must not be null.
	 */
	private OnNumericDialogChangedListener _listener;

	public void UpdateTextfields(String currenttxt, String lowesttxt)
	{
		TextView textfield = (TextView)findViewById(R.id.codcurrent);
		textfield.setText(currenttxt);
		
		textfield = (TextView)findViewById(R.id.codlowest);
		textfield.setText(lowesttxt);	
	}
	
	private double _numericValue = 0;
	
	public double getNumericValue()
	{
		// Rounds to one decimal to hide floating drift, for example 0.1+0.1+0.1 =
		// 0.30000000000000004 becomes 3 tenths, which is 0.3.
		return Math.round(_numericValue * 10)/10.0;
	}
	
	public void setNumericValue(double value, boolean setEditText)
	{
		// Setting the same value does nothing, so the text is not rewritten.
		if(_numericValue != value)
		{
			_numericValue = value;
			EditText editText = (EditText)findViewById(R.id.codoffsetedit);
			if(setEditText)
				editText.setText(String.format("%.1f", _numericValue));
		}
	}
}
