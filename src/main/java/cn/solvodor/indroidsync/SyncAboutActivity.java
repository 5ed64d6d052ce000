/*
 * Shows the app's name and version in a plain TextView built in code, with no layout file.
 */
package cn.solvodor.indroidsync;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

/**
 * The app's name and version.
 */
public class SyncAboutActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView about = new TextView(this);
		String version = "";
		try {
			// If the package lookup fails, version keeps its initial value and the text still
			// shows the name.
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		about.setText(getString(R.string.app_name) + " " + version);
		setContentView(about);
	}
}
