/*
 * Turns a system broadcast about an outgoing call into an in-app event. When both the
 * events-database preference and the collect-outgoing preference are on, it reads the dialled
 * number from the intent. It then rebroadcasts it locally under NetMonService.ACTION_EVENT, with
 * type "outgoingcall" and the number in "misk".
 */
package com.s0l.netmon.radioinfo.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.s0l.netmon.R;

public class OutgoingCallReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle intentBundle = intent.getExtras();
        boolean isCollect=false;
        // A broadcast with no extras is ignored, since the number comes from the extras.
        if (intentBundle != null) {
        	// The collect-outgoing preference is read only when the events database is enabled, so
        	// isCollect stays false otherwise.
        	if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.preference_eventsdb_key), false))
                isCollect = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.preference_eventsdb_collect_outgoing_key), false);
            if (isCollect) {
                try {
                    String phonenumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
                    Intent event = new Intent(NetMonService.ACTION_EVENT);
                    event.putExtra("type", "outgoingcall");
                    event.putExtra("misk", phonenumber);
                    // Any exception while building or sending the event is swallowed, so a failure
                    // drops the event silently.
                    LocalBroadcastManager.getInstance(context).sendBroadcast(event);
                } catch (Exception e) {}
            }
        }
    }
}
