/*
 * Downloads a data pack in the background behind a progress dialog and a partial wake lock, then
 * records it as installed. doInBackground streams the URL into a temp file in the cache directory
 * and copies it to the private file named after the SKU plus "DataPack". It returns null on
 * success or an error text. onPostExecute swaps any installed entry for the SKU with one carrying
 * the supported entry's version, saves the list and, when started from MainListActivity, reopens
 * the port menu.
 */
package uk.co.ralnetix.tides;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class DataPackDownloader extends AsyncTask<String, Integer, String>
{
	private Context context;
	private String sku;
	private String title;
	private PowerManager.WakeLock mWakeLock;
	private ProgressDialog mProgressDialog;

    public DataPackDownloader(Context context, String sku, String title)
    {
        this.context = context;
		this.sku = sku;
		this.title = title;
		mProgressDialog = new ProgressDialog(context);
		mProgressDialog.setMessage("Downloading");
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mProgressDialog.setIndeterminate(true);
    }

    @Override
    protected String doInBackground(String... sUrl)
    {
        InputStream input = null;
        OutputStream output = null;
        HttpURLConnection connection = null;
        File temp = null;
        try
        {
            URL url = new URL(sUrl[0]);
            connection = (HttpURLConnection) url.openConnection();
            connection.connect();

            // expect HTTP 200 OK, so we don't mistakenly save error report
            // instead of the file
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return "Server returned HTTP " + connection.getResponseCode()
                        + " " + connection.getResponseMessage();
            }

            // this will be useful to display download percentage
            // might be -1: server did not report the length
            int fileLength = connection.getContentLength();

            // download the file
            input = connection.getInputStream();
            // Staging in a temp file means the private pack file is opened only after the whole
            // body has arrived, so a failed or cancelled download leaves an existing pack
            // untouched.
            temp =File.createTempFile(sku, null, this.context.getCacheDir());
            output = new FileOutputStream(temp);

            byte data[] = new byte[4096];
            long total = 0;
            int count;
            while ((count = input.read(data)) != -1)
            {
                // stop if the task was cancelled
                if (isCancelled()) {
                    input.close();
                    return null;
                }
                total += count;
                // publishing the progress....
                if (fileLength > 0) // only if total length is known
                    publishProgress((int) (total * 100 / fileLength));
                output.write(data, 0, count);
            }
            output.close();

			// The copy reuses the 4096-byte buffer, and MODE_PRIVATE replaces any existing pack of
			// the same name.
			try (FileInputStream tempInput = new FileInputStream(temp);
				FileOutputStream permanentOutput = context.openFileOutput(sku + "DataPack", Context.MODE_PRIVATE))
			{
				while ((count = tempInput.read(data)) != -1)
						permanentOutput.write(data, 0, count);
			}
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return e.toString();
        }
        finally
        {
            try
            {
                if (output != null)
                    output.close();
                if (input != null)
                    input.close();
            }
            catch (IOException ignored) { }

            if (connection != null)
                connection.disconnect();
			// Runs on every exit, including errors and cancellation, so the temp file is removed
			// and the data pack cache refresh is called even when nothing new was written.
			if (temp != null)
				temp.delete();
			DataReader.Instance().refreshDataPackCache(context);
        }
        return null;
    }

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();
        // take CPU lock to prevent CPU from going off if the user 
        // presses the power button during download
        PowerManager pm = (PowerManager) this.context.getSystemService(Context.POWER_SERVICE);
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
             getClass().getName());
        mWakeLock.acquire();
        mProgressDialog.show();
		mProgressDialog.setMax(100);
    }

    @Override
    protected void onProgressUpdate(Integer... progress)
    {
        super.onProgressUpdate(progress);
		// The first progress update turns the indeterminate spinner into the 0 to 100 bar set up
		// in onPreExecute.
		mProgressDialog.setIndeterminate(false);    	
		mProgressDialog.setProgress(progress[0]);
    }

    @Override
    protected void onCancelled(String result)
    {
        // Both completion paths, onCancelled and onPostExecute, release the wake lock taken in
        // onPreExecute.
        mWakeLock.release();
        mProgressDialog.dismiss();
    }

    @Override
    protected void onPostExecute(String result)
    {
        mWakeLock.release();
        mProgressDialog.dismiss();
        if (result == null)
        {
			List<DataPackItem> installedSkus = Preferences.GetInstalledSKUs();
			List<DataPackItem> supportedSkus = Preferences.GetSupportedSKUs();
			int updatedyear = 0;
			boolean removedFlag = false;
			// Finding an existing entry for the SKU marks this as an update rather than a new
			// download; if the SKU is not in the supported list, the old entry is removed and none
			// is added.
			for (int i=0; i<installedSkus.size(); i++)
			{
				if (installedSkus.get(i).GetSKU().equalsIgnoreCase(sku))
				{
					installedSkus.remove(i);
					removedFlag = true;
					break;
				}
			}
			for (int i=0; i<supportedSkus.size(); i++)
			{
				if (supportedSkus.get(i).GetSKU().equalsIgnoreCase(sku))
				{
					installedSkus.add(new DataPackItem(sku, title, null, supportedSkus.get(i).GetVersion()));
					break;
				}
			}
			Preferences.SetInstalledSKUs(installedSkus);
			if (context instanceof MainListActivity)
			{
				MainListActivity activity = (MainListActivity)context;
				if (removedFlag)
				{
					// This was an update
					activity.ShowChangePortMenu(0);
					Toast.makeText(this.context, title + " has been updated.", Toast.LENGTH_SHORT).show();
				}
				else
				{
					// It is a new download...
					updatedyear = DataPackDataInfo.getYear(sku+"DataPack", activity);
					activity.ShowChangePortMenu(updatedyear);
					Toast.makeText(this.context, String.format("File downloaded.\nYou can now select a %d port.", updatedyear), Toast.LENGTH_LONG).show();
				}
			}
        }
        else
        	Toast.makeText(this.context,"Data pack download error. Please try again later.", Toast.LENGTH_LONG).show();
    }
}
