/*
 * Compares the app's version code with the last one stored in the default preferences; showing the
 * dialog from getLogDialog stores the current code, after which firstRun returns false.
 */
package com.s0l.netmon.tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.s0l.netmon.R;

/**
 * Shows this version's change log once: firstRun() stays true until the log dialog of the
 * current version code has been shown.
 */
public class ChangeLog {
	private static final String VERSION_KEY = "changelog_version";
	private final Activity mActivity;
	private final SharedPreferences mPreferences;
	/**
	 * Stays 0 if the package lookup throws; the error is only printed.
	 */
	private int mVersion = 0;

	public ChangeLog(Activity activity) {
		mActivity = activity;
		mPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
		try {
			mVersion = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	public boolean firstRun() {
		// With nothing stored, the default -1 matches neither a version code nor 0, so a first
		// install counts as a first run.
		return mPreferences.getInt(VERSION_KEY, -1) != mVersion;
	}

	public AlertDialog getLogDialog() {
		AlertDialog dialog = new AlertDialog.Builder(mActivity)
				.setTitle(R.string.changelog_title)
				.setMessage(R.string.changelog_text)
				.setPositiveButton(android.R.string.ok, null)
				.create();
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface d) {
				// Saved when the dialog appears, not on OK, so closing it with Back still marks
				// the version as seen.
				mPreferences.edit().putInt(VERSION_KEY, mVersion).apply();
			}
		});
		return dialog;
	}
}
