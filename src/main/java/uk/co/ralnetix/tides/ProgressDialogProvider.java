/*
 * Shows and hides an indeterminate progress dialog built once with the given message; the dialog
 * uses the constructor's context, and the Context arguments to ShowProgress and HideProgress are
 * not used.
 */
package uk.co.ralnetix.tides;

import android.app.ProgressDialog;
import android.content.Context;

public class ProgressDialogProvider implements IProgressStrategy
{
	private ProgressDialog progressDialog;
	
	public ProgressDialogProvider(Context context, String text)
	{
		progressDialog = new ProgressDialog(context);
		progressDialog.setIndeterminate(true);
		progressDialog.setMessage(text);

	}
	
	@Override
	public void ShowProgress(Context context)
	{
		progressDialog.show();
	}

	@Override
	public void HideProgress(Context context)
	{
		progressDialog.dismiss();
	}

}
