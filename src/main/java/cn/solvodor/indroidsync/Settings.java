/*
 * Shows the sync settings screen, loaded from the settings XML resource.
 */
package cn.solvodor.indroidsync;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The sync settings: clearing the bond with the watch.
 */
public class Settings extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);
	}
}
