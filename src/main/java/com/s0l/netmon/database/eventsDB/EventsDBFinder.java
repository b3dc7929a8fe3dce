/*
 * Runs a background task that takes a ContentValues holding latitude and longitude, looks up a
 * city name through GeoUtils using the activity's shared context, and stores it under "address".
 * The updated values are then handed, on the UI thread, to the listener set through the static
 * setter. That listener must be set before the task finishes.
 */
package com.s0l.netmon.database.eventsDB;

import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.s0l.netmon.NetMonActivity;
import com.s0l.netmon.database.eventsDB.evdb.UpdateEventsDBListener;
import com.s0l.netmon.tools.GeoUtils;

public class EventsDBFinder extends AsyncTask<ContentValues, Void, ContentValues>
{
	public static UpdateEventsDBListener UPDATE_EVENTSDB_LISTENER;

	public static void setUpdateEventsListener (UpdateEventsDBListener inUPDATE_EVENTSDB_LISTENER)
	{
		UPDATE_EVENTSDB_LISTENER = inUPDATE_EVENTSDB_LISTENER;
	}

	@Override
	protected ContentValues doInBackground(ContentValues... params)
	{
		ContentValues input = params[0];
		return doInBackgroundFinder(input);
	}
	
	protected ContentValues doInBackgroundFinder(ContentValues in_values)
	{
		Context mContext = NetMonActivity.mContext;
		
		try
		{
			// getAsDouble returns a Double, so a missing key unboxes null and throws; the catch
			// below then sets an empty address.
			double lat = in_values.getAsDouble("latitude");
			double lon = in_values.getAsDouble("longitude");
			
			/*Check address*/
			String city = GeoUtils.GetCityName(lat, lon, mContext);
			// A null or empty city leaves any existing address untouched.
			if (!TextUtils.isEmpty (city))
				in_values.put("address", city);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// An address already present is kept; only values without one get the empty string.
			if (!in_values.containsKey("address"))
				in_values.put("address", "");
		}

		return in_values;
	}

	@Override
	protected void onPostExecute(ContentValues values)
	{
		UPDATE_EVENTSDB_LISTENER.updateEventsDB(values);
	}

}
