package net.zaltatia.implayer;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Edits the default shared preferences from R.xml.setting; each key is its title's string.
 */
public class SettingActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.settingActivityTitle);
		addPreferencesFromResource(R.xml.setting);
	}
}
