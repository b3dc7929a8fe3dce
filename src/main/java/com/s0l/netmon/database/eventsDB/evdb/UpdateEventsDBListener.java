/*
 * Callback through which EventsDBFinder delivers the address-enriched values on the UI thread.
 */
package com.s0l.netmon.database.eventsDB.evdb;

import android.content.ContentValues;

public interface UpdateEventsDBListener
{
	// ------------------------------------------------
	// callbacks declaration
	// ------------------------------------------------
	public void updateEventsDB(ContentValues in_values);
	
}
