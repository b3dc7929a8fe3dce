/*
 * Wraps a single shared SQLite helper for the events_DB table. It inserts events with the sine and
 * cosine of their coordinates precomputed, reads one row's address or coordinates by _id, deletes
 * and counts rows, and finds events within a radius of a point. Each method reopens the database
 * through the helper and stores it in the shared mDatabase field. Most methods catch SQLException,
 * print it and return a default. Obtain instances through getInstance, since the public
 * no-argument constructor leaves the helper null.
 */
package com.s0l.netmon.database.eventsDB.evdb;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.s0l.netmon.database.eventsDB.eventDBinfo;
import com.s0l.netmon.tools.GeoPoint;

import java.util.ArrayList;
import java.util.List;

public class EventsDBAdapter
{
	// ------------------------------------------------
	// var
	// ------------------------------------------------
	private SQLiteDatabase mDatabase;
	private Context mContext;
	private EventsDBSQLHelper mEventsDbOpenHelper;

	// отсчет начинается с 0
	private String[] allColumns =
	{ "_id", "type", "address",
			"latitude", "longitude", "misk", "time",
			"COSLAT", "SINLAT", "COSLNG", "SINLNG" };

	/**
	 * Volatile so that the double-checked locking in getInstance publishes a fully built adapter.
	 */
	private static volatile EventsDBAdapter instance;

	// ------------------------------------------------
	// construct
	// ------------------------------------------------
	public EventsDBAdapter()
	{
	}

	private EventsDBAdapter(Context context)
	{
		mContext = context;
		mEventsDbOpenHelper = new EventsDBSQLHelper(mContext);
	}

	/**
	 * The context from the first call is kept for the life of the singleton; later calls ignore
	 * their argument.
	 */
	public static EventsDBAdapter getInstance(Context context)
	{
		if (instance == null)
		{
			synchronized (EventsDBAdapter.class)
			{
				if (instance == null)
				{
					instance = new EventsDBAdapter(context);
				}
			}
		}
		return instance;
	}

	// ------------------------------------------------
	// Operations
	// ------------------------------------------------
	public void cleanEventsDatabase()
	{
		try
		{
			mDatabase = mEventsDbOpenHelper.getWritableDatabase();
			if (mDatabase != null)
				mDatabase.execSQL("DELETE FROM " + "events_DB");
		}
		catch (SQLException exception)
		{
			exception.printStackTrace();
		}
	}

	// ------------------------------------------------
	public void close()
	{
		mEventsDbOpenHelper.close();
	}

	// ------------------------------------------------
	public void deleteEventsDBAddress(final int index)
	{
		Log.d("Events deleted id: ", String.valueOf(index));

		try
		{
			mDatabase = mEventsDbOpenHelper.getWritableDatabase();
			if (mDatabase != null)
				mDatabase.delete("events_DB", "_id" + " = " + index, null);
		}
		catch (SQLException exception)
		{
			exception.printStackTrace();
		}
	}

	// ------------------------------------------------
	public String getEventsDBAddress(int index)
	{
		String mAddress = "";

		// An index of -1 means no row: the empty string is returned without a query.
		if (index == -1)
			return mAddress;

		try
		{
			mDatabase = mEventsDbOpenHelper.getWritableDatabase();
			if (mDatabase != null)
			{
				Cursor cursor = mDatabase.query("events_DB", allColumns, "_id"
						+ " = " + index, null, null, null, null);

				if (cursor.getCount() > 0)
				{
					cursor.moveToFirst();
					// Column 2 in allColumns is address.
					mAddress = cursor.getString(2);
				}
				cursor.close();
			}
		}
		catch (SQLException exception)
		{
			exception.printStackTrace();
		}

		return mAddress;
	}

	// ------------------------------------------------
	public GeoPoint getEventsDBCoordinats(int index)
	{
		GeoPoint datapoint = null;

		if (index == -1)
			return datapoint;

		try
		{
			mDatabase = mEventsDbOpenHelper.getWritableDatabase();
			if (mDatabase != null)
			{
				Cursor cursor = mDatabase.query("events_DB", allColumns, "_id"
						+ " = " + index, null, null, null, null);

				if (cursor.getCount() > 0)
				{
					cursor.moveToFirst();
					// Coordinates are stored as text and scaled by one million into integers; for
					// example, 55.75 becomes 55750000.
					datapoint = new GeoPoint((int) (Double.parseDouble(cursor.getString(3)) * 1e6),
							(int) (Double.parseDouble(cursor.getString(4)) * 1e6));
				}

				cursor.close();
			}
		}
		catch (SQLException exception)
		{
			exception.printStackTrace();
		}

		return datapoint;
	}

	// ------------------------------------------------
	public void insertEvent(ContentValues ValuesArray)
	{
		try
		{
			ContentValues values = new ContentValues();
			// type and misk are put even when absent, as null; address and coordinates are put
			// only when given.
			values.put(allColumns[1], ValuesArray.getAsString("type"));

			if (ValuesArray.containsKey("address"))
				values.put(allColumns[2], ValuesArray.getAsString("address"));
			if (ValuesArray.containsKey("latitude"))
				values.put(allColumns[3], String.valueOf(ValuesArray.getAsDouble("latitude")));
			if (ValuesArray.containsKey("longitude"))
				values.put(allColumns[4], String.valueOf(ValuesArray.getAsDouble("longitude")));

			values.put(allColumns[5], ValuesArray.getAsString("misk"));
			// Insertion time in wall-clock milliseconds; searchEvents orders its results by this
			// column.
			values.put(allColumns[6], System.currentTimeMillis());

			// Coordinates are read again as strings here, so a missing latitude or longitude makes
			// Double.valueOf throw before the insert.
			injectLocationValues(values, Double.valueOf(ValuesArray.getAsString("latitude")),
					Double.valueOf(ValuesArray.getAsString("longitude")));

			mDatabase = mEventsDbOpenHelper.getWritableDatabase();
			if (mDatabase != null)
				mDatabase.insert("events_DB", null, values);
		}
		catch (SQLException exception)
		{
			exception.printStackTrace();
		}
	}

	// ------------------------------------------------
	public static double deg2rad(double deg)
	{
		// Degrees to radians; for example, 180 gives pi.
		return (deg * Math.PI / 180.0);
	}

	/*Precomputed trigonometric values used by the distance query*/
	public ContentValues injectLocationValues(ContentValues values, double latitude, double longitude)
	{
		// Storing these four values lets the distance test in searchEvents use only multiplication
		// and addition in SQL.
		values.put("COSLAT", Math.cos(deg2rad(latitude)));
		values.put("SINLAT", Math.sin(deg2rad(latitude)));
		values.put("COSLNG", Math.cos(deg2rad(longitude)));
		values.put("SINLNG", Math.sin(deg2rad(longitude)));

		return values;
	}

	// ------------------------------------------------
	public int rowCount() throws SQLException
	{
		int rows = 0;

		mDatabase = mEventsDbOpenHelper.getReadableDatabase();
		// Unlike the other methods, this one lets SQLException reach the caller.
		Cursor cursor = mDatabase.rawQuery("SELECT count(*) as cnt FROM " + "events_DB" + ";", null);
		if (cursor.moveToFirst())
		{
			rows = cursor.getInt(0);
		}
		cursor.close();

		return rows;
	}

	// ------------------------------------------------
	public List<eventDBinfo> searchEvents(String event, double latitude, double longitude, double radius_km,
			int neigb_num)
	{
		// ---------------------------
		// Earth radius in km
		// 3961 miles / 6371 kilometers / 3440 nautic miles
		// ---------------------------
		final Double LAT_EARTH_RADIUS = 6371d;

		List<eventDBinfo> resultArray = new ArrayList<eventDBinfo>();

		try
		{
			Double CUR_cos_lat = Math.cos(deg2rad(latitude));
			Double CUR_sin_lat = Math.sin(deg2rad(latitude));

			Double CUR_cos_lng = Math.cos(deg2rad(longitude));
			Double CUR_sin_lng = Math.sin(deg2rad(longitude));

			// Cosine of the angular radius. For 10 km this is cos(10/6371), about 0.99999877. A
			// row passes when its cosine of central angle exceeds this value, meaning it lies
			// closer than radius_km.
			Double cos_allowed_distance = Math.cos(radius_km / LAT_EARTH_RADIUS);

			// This is the spherical law of cosines, sinφ1·sinφ2 + cosφ1·cosφ2·cos(Δλ), with
			// cos(Δλ) expanded to cosλ1·cosλ2 + sinλ1·sinλ2 so that it can use the stored columns;
			// the Java doubles are concatenated into the SQL as text.
			String selectQuery = "SELECT * FROM " + "events_DB" + " WHERE " + CUR_sin_lat + " * "
					+ "SINLAT" + " + " + CUR_cos_lat + " * " + "COSLAT" + " * ( "
					+ "COSLNG" + " * " + CUR_cos_lng + " + " + "SINLNG" + " * " + CUR_sin_lng
					+ " ) > " + cos_allowed_distance + " order by " + "time" + ";";

			// -----------------------------
			mDatabase = mEventsDbOpenHelper.getReadableDatabase();

			// -----------------------------
			if (mDatabase != null)
			{
				Cursor cursor = mDatabase.rawQuery(selectQuery, null);
				if (cursor != null && cursor.getCount() > 0)
				{
					cursor.moveToFirst();
					// The loop stops at the end of the cursor or after neigb_num rows, so a
					// neigb_num of 0 or less yields an empty list.
					while (cursor.getPosition() != cursor.getCount())
					{
						if (cursor.getPosition() < neigb_num)
						{
							try
							{
								// The distance slot receives the search radius. The argument order
								// is id, type, latitude, longitude, radius, address, misk, time.
								eventDBinfo eventL = new eventDBinfo(Integer.valueOf(cursor.getString(0)),
										cursor.getString(1), cursor.getString(3), cursor.getString(4),
										String.valueOf(radius_km), cursor.getString(2), cursor.getString(5),
										cursor.getString(6));

								resultArray.add(eventL);
							}
							catch (Exception e)
							{
								e.printStackTrace();
							}
							// This runs even after a failed row, so the loop always advances.
							cursor.moveToNext();
						}
						else
							break;
					}
				}
				if (cursor != null)
					cursor.close();
			}
		}
		catch (SQLException e)
		{
			e.printStackTrace();
			// A query error is signalled by null rather than by an empty list.
			resultArray = null;
			Log.d("NetMon", "Error while searchEvents = " + latitude + "  " + longitude);
		}
		return resultArray;
	}

}
