package com.s0l.netmon.settingsActivity;

import android.preference.PreferenceActivity;

import com.s0l.netmon.R;

import java.util.List;

/**
 * Lists the settings screens from preference_headers; each header opens SettingsPreferenceFragment
 * with the screen's XML name as its "resource" extra.
 */
@SuppressWarnings("deprecation")
public class SettingsActivity extends PreferenceActivity {
	@Override
	public void onBuildHeaders(List<Header> target) {
		loadHeadersFromResource(R.xml.preference_headers, target);
	}

	@Override
	protected boolean isValidFragment(String fragmentName) {
		return SettingsPreferenceFragment.class.getName().equals(fragmentName);
	}
}
