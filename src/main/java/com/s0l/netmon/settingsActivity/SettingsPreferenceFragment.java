/*
 * Builds one preferences screen from an XML resource whose name arrives in the fragment's
 * "resource" argument. It then wires whichever known preferences that screen contains: a file
 * entry that launches CLFChooser, confirm dialogs that clear the events or cell databases, and an
 * about entry showing version name and code. Each hook is attached only if findPreference finds
 * its key, so one fragment class serves several screens. The clear dialogs act on the positive
 * button only and reach the databases through NetMonActivity.getRadio(), doing nothing when that
 * returns null.
 */
package com.s0l.netmon.settingsActivity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.util.Log;

import com.s0l.netmon.NetMonActivity;
import com.s0l.netmon.R;
import com.s0l.netmon.tools.CLFChooser;

@SuppressWarnings("deprecation")
public class SettingsPreferenceFragment extends PreferenceFragment {
    /**
     * Reads versionCode of this app's own package; returns 0 if the package lookup fails, and the
     * about summary then shows that 0.
     */
    public int getVersionCode(Context context) {
        int verCode=0;
        try {
            PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            verCode = pinfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(context.getApplicationInfo().name, "No code");
        }
        return verCode;
    }

    /**
     * Same lookup as getVersionCode but for versionName; yields null on failure, which the string
     * concatenation in the about summary renders as "null".
     */
    public String getVersionName(Context context) {
        String verName=null;
        try {
            PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            verName = pinfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(context.getApplicationInfo().name, "No name");
        }
        return verName;
    }
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getIdentifier resolves the resource name at run time within the xml type; an unknown
		// name yields 0.
		int res=getActivity().getResources().getIdentifier(getArguments().getString("resource"), "xml", getActivity().getPackageName());
		addPreferencesFromResource(res);
		// here set action by help XML 
		Preference clffile = (Preference)findPreference(getString(R.string.preference_title_clfcelldb_key));
        if (clffile != null) {
            // Attaching an intent makes a tap on the entry start the file chooser without any
            // click listener.
            Intent intent = new Intent(getActivity(), CLFChooser.class);
            clffile.setIntent(intent);
        }
        Preference event_db = (Preference)findPreference(getString(R.string.key_eventsdb));
        if (event_db != null) {
            // The clear entry is expected on the same screen as the events database entry, since
            // it is used without a null check.
            Preference eventsdb = findPreference(getString(R.string.preference_title_eventsdb_clear_key));
            eventsdb.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    // Both buttons share one listener, which tells them apart by its which
                    // argument; the dialog closes on either button.
                    builder.setMessage(getString(R.string.preference_title_eventsdb_clear_warning)).setPositiveButton(android.R.string.yes, alarmEventsDB).setNegativeButton(android.R.string.no,alarmEventsDB).show();
                    return true;
                }
            });
        }
        Preference cells_db = (Preference)findPreference(getString(R.string.key_cellsdb));
        if (cells_db != null) {
            Preference cellsdb = findPreference(getString(R.string.preference_title_celldb_clear_key));
            cellsdb.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    // The cells confirmation reuses the events warning text.
                    builder.setMessage(getString(R.string.preference_title_eventsdb_clear_warning)).setPositiveButton(android.R.string.yes, alarmCellsDB).setNegativeButton(android.R.string.no,alarmCellsDB).show();
                    return true;
                }
            });
        }
        Preference aboutpref = (Preference)findPreference(getString(R.string.key_about));
        if (aboutpref != null) {
            String VersionName=getVersionName(getActivity());
            int VersionNumber=getVersionCode(getActivity());
            // Example: name 1.2 and code 12 give the version_name label, "1.2 (", the version_code
            // label, "12)", then a newline and the author line.
            aboutpref.setSummary(getString(R.string.version_name)+" "+VersionName+" ("+getString(R.string.version_code)+" "+String.valueOf(VersionNumber)+")\n"+getString(R.string.version_author));
        }
	}
	
	/**
	 * On Yes clears the events database; No only closes the dialog. getRadio() is checked for null
	 * first because there may be no radio object.
	 */
	DialogInterface.OnClickListener alarmEventsDB = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which){
			case DialogInterface.BUTTON_POSITIVE:
		        if (NetMonActivity.getRadio()!=null)
		        	NetMonActivity.getRadio().mEventsDBAdapter.cleanEventsDatabase();
		        break;
		case DialogInterface.BUTTON_NEGATIVE:
		    break;
		    }
		}
	};
	
    /**
     * On Yes clears the imported CLF cell table and then the collected cell table through the
     * radio object's adapters; skipped when no radio object exists.
     */
    DialogInterface.OnClickListener alarmCellsDB = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which){
            case DialogInterface.BUTTON_POSITIVE:
                if (NetMonActivity.getRadio()!=null) {
                	NetMonActivity.getRadio().mCellsCLFDBAdapter.cleanCLFDatabase();
                	NetMonActivity.getRadio().mCellsDBAdapter.cleanDatabase();
                }
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                break;
                }
            }
        };
	
}
