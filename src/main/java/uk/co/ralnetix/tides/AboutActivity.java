/*
 * Shows the about screen with the installed version name and version code joined by a dot, and on
 * OK records through Preferences that the screen was seen before closing.
 */
package uk.co.ralnetix.tides;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class AboutActivity extends Activity {

	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		setContentView(R.layout.about);

		PackageInfo pinfo;
		try {
			pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			TextView tv=(TextView)findViewById(R.id.textViewVersion);
			tv.setText(pinfo.versionName + "." + pinfo.versionCode);
			
		} 
		catch (PackageManager.NameNotFoundException e) {
			// If the lookup fails, the version label keeps its layout text and the OK button below
			// is still wired up.
			e.printStackTrace();
		}

		Button button = (Button) findViewById(R.id.OKbutton);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Preferences.SetAboutSeen();
				finish();
			}
		});		
	}

}
