/*
 * Builds a custom secondary port from the current standard port, using a dialog fragment that the
 * user steps through with chains of small edit dialogs. onCreateView inflates the layout into root
 * and fills the standard port's name and four heights. Each edit button builds its dialog chain in
 * reverse order, so every dialog holds the builder to show next. Each dialog writes its value back
 * into a label on the form. OnCalculate checks the form with VerifyData, then joins the labels
 * into one comma-separated record and stores it through Preferences. It then resets
 * DataPackLibrary so the new port can be loaded.
 */
package uk.co.ralnetix.tides;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

public class AddPortFragment extends DialogFragment {
    /**
     * Inflated layout, set in onCreateView. Every helper below looks up its labels here, so none
     * of them may run before the view exists.
     */
    View root;
    
	/**
	 * Creates the fragment with the title bar turned off. The layout supplies all of its content.
	 */
	public static AddPortFragment newInstance() {
		AddPortFragment frag = new AddPortFragment();
	    frag.setStyle(DialogFragment.STYLE_NO_TITLE, 0);

		return frag;
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		root = inflater.inflate(R.layout.addport, container, false);
		
		((Button)root.findViewById(R.id.apeditnp)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				OnEditNewPort();
			}
		});

		((Button)root.findViewById(R.id.apedithw)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				OnEditHW();
			}
		});

		((Button)root.findViewById(R.id.apeditlw)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				OnEditLW();
			}
		});

		((Button)root.findViewById(R.id.apcalculate)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				OnCalculate();
			}
		});
	
		// Runs last, once root is set and the buttons are wired, because it reads and writes
		// labels inside root.
		SetStdPort();
		
		return root;
	}

	private void SetStdPort() {
		// The current port name with " Tides" removed is the standard port shown on the form and
		// later written into the record.
		String port=DataReader.Instance().GetCurrentPort().replace(" Tides", "");
		String[]heights=DataReader.Instance().GetValuesForCurrentPort(this.getActivity());
		// Only a port that returns exactly four heights counts as a standard port. Otherwise an
		// alert asks the user to switch, and its OK button closes this whole fragment. The port
		// label below is filled in either case.
		if (heights==null || heights.length!=4) {
			AlertDialog.Builder dlgAlert=new AlertDialog.Builder(this.getActivity());
			dlgAlert.setTitle("Invalid Standard Port");
			dlgAlert.setMessage("Please switch to a standard port before proceeding.");
			dlgAlert.setNeutralButton("OK", new DialogInterface.OnClickListener()  {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dismiss();
				}});
			dlgAlert.show();
		} else {
			SetStdPortValues(heights[0], heights[1],heights[2],heights[3]);
		}
		((TextView)root.findViewById(R.id.apsp)).setText(port);		
	}

	/**
	 * Arguments run from highest to lowest, matching the order of the four values returned for the
	 * current port.
	 */
	private void SetStdPortValues(String mhws, String mhwn, String mlwn, String mlws) {
		((TextView)root.findViewById(R.id.apspMHWS)).setText(mhws);
		((TextView)root.findViewById(R.id.apspMHWN)).setText(mhwn);
		((TextView)root.findViewById(R.id.apspMLWN)).setText(mlwn);
		((TextView)root.findViewById(R.id.apspMLWS)).setText(mlws);
	}
	
	/**
	 * Builds one step of a text-edit chain. Close copies the edited text into control and stops.
	 * Next, which is added only when a following builder exists, copies the text and then shows
	 * that builder.
	 */
	private AlertDialog.Builder ConfigureEditDlg(String title, View control, TextView dlgControl, AlertDialog.Builder nextdlg) {
		AlertDialog.Builder dlgAlert=new AlertDialog.Builder(this.getActivity());
		dlgAlert.setTitle(title);		
		dlgAlert.setCancelable(true);
		dlgAlert.setView(dlgControl);
		dlgControl.setSelectAllOnFocus(true);
		dlgAlert.setPositiveButton("Close", new DialogClickListener((TextView)control, dlgControl, null));
		if (nextdlg!=null)
			dlgAlert.setNeutralButton("Next", new DialogClickListener((TextView)control, dlgControl, nextdlg));
		return dlgAlert;
	}

	/**
	 * Same chain step for a time. The picked time is written into two labels, control and
	 * control2, which hold the two halves of the day.
	 */
	private AlertDialog.Builder ConfigureTimeEditDlg(String title, View control, View control2, TimePicker dlgControl, AlertDialog.Builder nextdlg) {
		AlertDialog.Builder dlgAlert=new AlertDialog.Builder(this.getActivity());
		dlgAlert.setTitle(title);		
		dlgAlert.setCancelable(true);
		dlgAlert.setView(dlgControl);
		dlgAlert.setPositiveButton("Close", new TimeDialogClickListener((TextView)control, (TextView)control2, dlgControl, null));
		if (nextdlg!=null)
			dlgAlert.setNeutralButton("Next", new TimeDialogClickListener((TextView)control, (TextView)control2, dlgControl, nextdlg));
		return dlgAlert;
	}

	/**
	 * The dialog editor starts with the label's current text, so reopening a chain shows the
	 * values already entered.
	 */
	private TextView CreateTextDlgView(int id) {
		TextView source=(TextView)root.findViewById(id);
		EditText dlgEdit=new EditText(this.getActivity());
		dlgEdit.setText(source.getText());		
		return dlgEdit;
	}
	
	private TextView CreateNumericDlgView(int id) {
		TextView source=(TextView)root.findViewById(id);
		EditText dlgEdit=new EditText(this.getActivity());
		// Signed decimal input, so height and time differences can be negative or fractional, for
		// example -0.4.
		dlgEdit.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_SIGNED|InputType.TYPE_NUMBER_FLAG_DECIMAL);
		dlgEdit.setText(source.getText());		
		return dlgEdit;
	}
	
	/**
	 * Any failure here is rethrown as a RuntimeException naming the text. That includes a label
	 * shorter than four characters or non-digit text. Example: "0930" gives hour 9 and minute 30.
	 */
	private TimePicker CreateTimeDlgView(int id) {
		TextView source=(TextView)root.findViewById(id);
		TimePicker dlgEdit=new TimePicker(this.getActivity());
		dlgEdit.setIs24HourView(true);
		
		try {
			// time text is "HHMM"
			int hour=Integer.parseInt((String) source.getText().subSequence(0, 2));
			dlgEdit.setCurrentHour(hour);
			int minute=Integer.parseInt((String) source.getText().subSequence(2, 4));
			dlgEdit.setCurrentMinute(minute);
		} catch(Exception ex) {
			throw new RuntimeException("Exception setting time to "+source.getText(), ex);
		}

		return dlgEdit;
	}

	/**
	 * Copies the dialog's edit text into srcControl when the button is pressed, then shows nextdlg
	 * if one is set. The chain therefore advances one dialog per press of Next.
	 */
	private class DialogClickListener implements DialogInterface.OnClickListener {
		private TextView srcControl;
		private AlertDialog.Builder nextdlg;
		private TextView dlgTextControl;
		private String[] items;
		
		public DialogClickListener(TextView control, TextView dlgControl, AlertDialog.Builder nextdlg) {
			this.nextdlg=nextdlg;
			this.srcControl=control;
			this.dlgTextControl=dlgControl;
		}
		
		public void onClick(DialogInterface dialog, int which) {
			if (dlgTextControl!=null)
				srcControl.setText(dlgTextControl.getText());
			else
				srcControl.setText(items[which]);
			if (nextdlg!=null)
				nextdlg.show();
		}
		
	}

	private class TimeDialogClickListener implements DialogInterface.OnClickListener {
		private TextView srcControl;
		private TextView srcControl2;
		private AlertDialog.Builder nextdlg;
		private TimePicker dlgTimeControl;
		
		public TimeDialogClickListener(TextView control, TextView control2, TimePicker dlgControl, AlertDialog.Builder nextdlg) {
			this.nextdlg=nextdlg;
			this.srcControl=control;
			this.srcControl2=control2;
			this.dlgTimeControl=dlgControl;
		}
		
		public void onClick(DialogInterface dialog, int which) {
			
			if (dlgTimeControl!=null) {
				// Splits the picked time into morning and evening forms 12 hours apart. For
				// example, 09:30 sets control to "0930" and control2 to "2130". 15:05 sets
				// control2 to "1505" and control to "0305".
				if (dlgTimeControl.getCurrentHour()<12) {
					srcControl.setText(String.format("%02d%02d", dlgTimeControl.getCurrentHour(), dlgTimeControl.getCurrentMinute()));
					srcControl2.setText(String.format("%02d%02d", dlgTimeControl.getCurrentHour()+12, dlgTimeControl.getCurrentMinute()));
				} else {
					srcControl2.setText(String.format("%02d%02d", dlgTimeControl.getCurrentHour(), dlgTimeControl.getCurrentMinute()));
					srcControl.setText(String.format("%02d%02d", dlgTimeControl.getCurrentHour()-12, dlgTimeControl.getCurrentMinute()));
				}
			}

			if (nextdlg!=null)
				nextdlg.show();
		}
		
	}
	
	/**
	 * The chain opens with the name dialog and moves through MHWS, MHWN, MLWN and MLWS. It is
	 * built backwards because each builder must already exist before it can be passed as the next
	 * step.
	 */
	private void OnEditNewPort() {
		AlertDialog.Builder mlws=ConfigureEditDlg("Set MLWS height difference", root.findViewById(R.id.apnpMLWS), CreateNumericDlgView(R.id.apnpMLWS), null);
		AlertDialog.Builder mlwn=ConfigureEditDlg("Set MLWN height difference", root.findViewById(R.id.apnpMLWN), CreateNumericDlgView(R.id.apnpMLWN), mlws);
		AlertDialog.Builder mhwn=ConfigureEditDlg("Set MHWN height difference", root.findViewById(R.id.apnpMHWN), CreateNumericDlgView(R.id.apnpMHWN), mlwn);
		AlertDialog.Builder mhws=ConfigureEditDlg("Set MHWS height difference", root.findViewById(R.id.apnpMHWS), CreateNumericDlgView(R.id.apnpMHWS), mhwn);
		AlertDialog.Builder name=ConfigureEditDlg("Name your secondary port", root.findViewById(R.id.apnp), CreateTextDlgView(R.id.apnp), mhws);
		name.show();
	}

	/**
	 * The chain runs from the first HW time to the second HW time, then the first offset, then the
	 * second offset. Each time step fills both the 12-hour-apart labels.
	 */
	private void OnEditHW() {
		AlertDialog.Builder ht2=ConfigureEditDlg("Set second HW time difference", root.findViewById(R.id.aphw2offset), CreateNumericDlgView(R.id.aphw2offset), null);
		AlertDialog.Builder ht1=ConfigureEditDlg("Set first HW time difference", root.findViewById(R.id.aphw1offset), CreateNumericDlgView(R.id.aphw1offset), ht2);
		AlertDialog.Builder t2=ConfigureTimeEditDlg("Set second HW time", root.findViewById(R.id.aphw2timetext), root.findViewById(R.id.aphw4timetext), CreateTimeDlgView(R.id.aphw2timetext), ht1);
		AlertDialog.Builder t1=ConfigureTimeEditDlg("Set first HW time", root.findViewById(R.id.aphw1timetext), root.findViewById(R.id.aphw3timetext), CreateTimeDlgView(R.id.aphw1timetext), t2);
		t1.show();
	}
	
	/**
	 * Same four-step chain as OnEditHW, applied to the low water labels.
	 */
	private void OnEditLW() {
		AlertDialog.Builder ht2=ConfigureEditDlg("Set second LW time difference", root.findViewById(R.id.aplw2offset), CreateNumericDlgView(R.id.aplw2offset), null);
		AlertDialog.Builder ht1=ConfigureEditDlg("Set first LW time difference", root.findViewById(R.id.aplw1offset), CreateNumericDlgView(R.id.aplw1offset), ht2);
		AlertDialog.Builder t2=ConfigureTimeEditDlg("Set second LW time", root.findViewById(R.id.aplw2timetext), root.findViewById(R.id.aplw4timetext), CreateTimeDlgView(R.id.aplw2timetext), ht1);
		AlertDialog.Builder t1=ConfigureTimeEditDlg("Set first LW time", root.findViewById(R.id.aplw1timetext), root.findViewById(R.id.aplw3timetext), CreateTimeDlgView(R.id.aplw1timetext), t2);
		t1.show();
	}

	private void OnCalculate() {
		// VerifyData has already shown an alert on failure, so nothing is stored here.
		if (!VerifyData())
			return;
		TextView spname=(TextView)root.findViewById(R.id.apsp);
		TextView npname=(TextView)root.findViewById(R.id.apnp);

		TextView npmhwn=(TextView)root.findViewById(R.id.apnpMHWN);
		TextView npmhws=(TextView)root.findViewById(R.id.apnpMHWS);
		TextView npmlwn=(TextView)root.findViewById(R.id.apnpMLWN);
		TextView npmlws=(TextView)root.findViewById(R.id.apnpMLWS);

		TextView hw1offs=(TextView)root.findViewById(R.id.aphw1offset);
		TextView hw2offs=(TextView)root.findViewById(R.id.aphw2offset);
		TextView hw1time=(TextView)root.findViewById(R.id.aphw1timetext);
		TextView hw2time=(TextView)root.findViewById(R.id.aphw2timetext);

		TextView lw1offs=(TextView)root.findViewById(R.id.aplw1offset);
		TextView lw2offs=(TextView)root.findViewById(R.id.aplw2offset);
		TextView lw1time=(TextView)root.findViewById(R.id.aplw1timetext);
		TextView lw2time=(TextView)root.findViewById(R.id.aplw2timetext);

		// base port
		String sp=spname.getText().toString();

		// secondary port values
		String np=npname.getText().toString();
		String s1=hw1offs.getText().toString();
		String s2=hw2offs.getText().toString();
		String s3=lw1offs.getText().toString();
		String s4=lw2offs.getText().toString();
		String np_mhws=npmhws.getText().toString();
		String np_mhwn=npmhwn.getText().toString();
		String np_mlwn=npmlwn.getText().toString();
		String np_mlws=npmlws.getText().toString();
		// standard port#, new port, hw1, hw2, lw1, lw2 (hours), time differences, height differences
		double t1f=Double.parseDouble((String)hw1time.getText());
		double t2f=Double.parseDouble((String)hw2time.getText());
		double t3f=Double.parseDouble((String)lw1time.getText());
		double t4f=Double.parseDouble((String)lw2time.getText());

		// Record layout: standard port name followed by "#", new port name, four hours, four time
		// differences, then heights MHWS, MHWN, MLWN and MLWS. Example:
		// "Dover#,Deal,3,15,9,21,-0.2,...".
		String addn=sp+"#,"+np+","+
		((int)(t1f/100.0))+","+
		((int)(t2f/100.0))+","+
		((int)(t3f/100.0))+","+
		((int)(t4f/100.0))+","+
		s1+","+s2+","+s3+","+s4+","+
		np_mhws+","+np_mhwn+","+np_mlwn+","+np_mlws;

		// Preferences stores the record, then DataPackLibrary is reset with the activity before
		// the user is told the new port is ready.
		Preferences.AddCustomPort(addn);
	
		DataPackLibrary.Reset(this.getActivity());
		
		AlertDialog.Builder dlgAlert=new AlertDialog.Builder(this.getActivity());
		dlgAlert.setTitle("Port Ready");
		dlgAlert.setMessage("New port is now available to load.");
		dlgAlert.setNeutralButton("OK", new DialogInterface.OnClickListener()  {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dismiss();
			}});
		dlgAlert.show();
		
		}

		/**
		 * Returns true only when every check passes. Each failed check shows its own alert and
		 * returns false. Any parse error in the fields lands in the final catch, which shows a
		 * general data error.
		 */
		private boolean VerifyData() {
			try {
				TextView spname=(TextView)root.findViewById(R.id.apsp);
				if (spname.getText().length()<1) {
					AlertDialog.Builder dlg=new AlertDialog.Builder(this.getActivity());
					dlg.setTitle("Invalid Port");
					dlg.setMessage("Please select a standard port.");
					dlg.show();
					return false;
				}
				TextView spmhwn=(TextView)root.findViewById(R.id.apspMHWN);
				TextView spmhws=(TextView)root.findViewById(R.id.apspMHWS);
				TextView spmlws=(TextView)root.findViewById(R.id.apspMLWS);
				TextView spmlwn=(TextView)root.findViewById(R.id.apspMLWN);
				float a1,a2,a3,a4;
				// Note the order: a3 holds MLWS and a4 holds MLWN. The test below therefore
				// demands MHWS > MHWN > MLWN > MLWS. For example, 5.0, 3.9, 1.8 and 0.6 pass,
				// while equal values fail.
				a1=Float.parseFloat(spmhwn.getText().toString());
				a2=Float.parseFloat(spmhws.getText().toString());
				a3=Float.parseFloat(spmlws.getText().toString());
				a4=Float.parseFloat(spmlwn.getText().toString());
				// heights must fall MHWS > MHWN > MLWN > MLWS
				if ((a2<=a1)||(a1<=a4)||(a4<=a3)) {
					AlertDialog.Builder dlg=new AlertDialog.Builder(this.getActivity());
					dlg.setTitle("Invalid Port Data");
					dlg.setMessage("There is an error in the standard port data. Please check.");
					dlg.show();
					return false;
				}
				TextView npmhwn=(TextView)root.findViewById(R.id.apnpMHWN);
				TextView npmhws=(TextView)root.findViewById(R.id.apnpMHWS);
				TextView npmlws=(TextView)root.findViewById(R.id.apnpMLWS);
				TextView npmlwn=(TextView)root.findViewById(R.id.apnpMLWN);
				// These new-port differences are parsed only so that text which is not a number
				// fails into the catch. Their values are not compared.
				a1=Float.parseFloat(npmhwn.getText().toString());
				a2=Float.parseFloat(npmhws.getText().toString());
				a3=Float.parseFloat(npmlwn.getText().toString());
				a4=Float.parseFloat(npmlws.getText().toString());
				TextView npname=(TextView)root.findViewById(R.id.apnp);
				if (npname.getText().length()<1) {
					AlertDialog.Builder dlg=new AlertDialog.Builder(this.getActivity());
					dlg.setTitle("Invalid Port Name");
					dlg.setMessage("Please enter a name for your new port.");
					dlg.show();
					return false;
				}
				// times
				TextView t1,t2,t3,t4;
				t1=(TextView)root.findViewById(R.id.aphw1timetext);
				t2=(TextView)root.findViewById(R.id.aphw2timetext);
				t3=(TextView)root.findViewById(R.id.aplw1timetext);
				t4=(TextView)root.findViewById(R.id.aplw2timetext);
				int ia1,ia2,ia3,ia4;
				ia1=Integer.parseInt(t1.getText().toString());
				ia2=Integer.parseInt(t2.getText().toString());
				ia3=Integer.parseInt(t3.getText().toString());
				ia4=Integer.parseInt(t4.getText().toString());
				// The first HW must come before the second HW, and the first LW before the second
				// LW. The first HW may not equal the second LW, and the second HW may not equal
				// the first LW. For example, 0300/1500 HW with 0900/2100 LW passes.
				if ((ia1>=ia2)||(ia3>=ia4)||(ia1==ia4)||(ia2==ia3)) {
					AlertDialog.Builder dlg=new AlertDialog.Builder(this.getActivity());
					dlg.setTitle("Invalid Tide Times");
					dlg.setMessage("There is an error with the tide times. Please check.");
					dlg.show();
					return false;
				}
				return true;

			} catch(Exception e) {
				// Covers any exception from the parses above, such as empty or non-numeric labels.
				// The user gets one general message, and the fragment stays open for correction.
				AlertDialog.Builder dlg=new AlertDialog.Builder(this.getActivity());
				dlg.setTitle("Data Error");
				dlg.setMessage("There is an error in the data that you have provided. Please check.");
				dlg.show();
				return false;
			}
					
		
	}

}
