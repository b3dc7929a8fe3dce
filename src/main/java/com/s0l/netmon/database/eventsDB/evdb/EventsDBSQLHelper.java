/*
 * Opens the events database at a path under external storage built from the app name, and creates
 * the events_DB table on first use. On upgrade from a version below 3, it adds the four
 * trigonometric columns and fills them from each row's stored latitude and longitude. The column
 * order of DATABASE_CREATE matches allColumns in EventsDBAdapter, whose cursor indexes rely on it.
 */
package com.s0l.netmon.database.eventsDB.evdb;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.util.Log;

import com.s0l.netmon.R;

public class EventsDBSQLHelper extends SQLiteOpenHelper
{
	// ------------------------------------------------
	// var
	// ------------------------------------------------
	private Context mContext;

	// ------------------------------------------------
	// static final
	// ------------------------------------------------
	public static final String EVENT_DATABASE_NAME = "netmon_events.db";
	public static final int EVENT_DATABASE_VERSION = 3;

	// ------------------------------------------------
	// construct
	// ------------------------------------------------
	public EventsDBSQLHelper(Context context)
	{
		// An absolute path is passed as the name, so the file sits under external storage rather
		// than in the app's own database folder.
		super(context, Environment.getExternalStorageDirectory().getAbsolutePath() + "/"
				+ context.getString(R.string.app_name) + "/db" + "/" + EVENT_DATABASE_NAME, null,
				EVENT_DATABASE_VERSION);

		mContext = context;
	}

	public void deleteDB()
	{
		mContext.deleteDatabase(getDatabaseName());
	}

	// ------------------------------------------------
	// SQL queries
	// ------------------------------------------------
	private static final String DATABASE_CREATE = "create table events_DB( _id integer not null primary key autoincrement, type text, address text, latitude text, longitude text, misk text, time integer, COSLAT real, SINLAT real, COSLNG real, SINLNG real );";

	// ------------------------------------------------
	// Methods
	// ------------------------------------------------
	@Override
	public void onCreate(SQLiteDatabase database)
	{
		// Runs only for a database that does not exist yet, so new files get the trigonometric
		// columns here and skip onUpgrade.
		database.execSQL(DATABASE_CREATE);
	}

	// ------------------------------------------------
	@Override
	public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion)
	{
		/*Update tables*/
		if (oldVersion < 3)
		{
			try
			{
				// If any ALTER fails, for example because the column already exists, the remaining
				// steps including the backfill are skipped; the exception is printed and the
				// upgrade still returns normally.
				db.execSQL(SQL_UPDATE_TABLE_NETWORKMONITOR_V3_COSLAT);
				db.execSQL(SQL_UPDATE_TABLE_NETWORKMONITOR_V3_SINLAT);
				db.execSQL(SQL_UPDATE_TABLE_NETWORKMONITOR_V3_COSLNG);
				db.execSQL(SQL_UPDATE_TABLE_NETWORKMONITOR_V3_SINLNG);

				// Fills the new columns for rows that existed before them.
				updateCellDBCoords(db);
			}
			catch (SQLException e)
			{
				e.printStackTrace();
			}
		}
	}

	// ------------------------------------------------
	private static final String SQL_UPDATE_TABLE_NETWORKMONITOR_V3_COSLAT = "ALTER TABLE events_DB ADD COLUMN COSLAT REAL";

	private static final String SQL_UPDATE_TABLE_NETWORKMONITOR_V3_SINLAT = "ALTER TABLE events_DB ADD COLUMN SINLAT REAL";

	private static final String SQL_UPDATE_TABLE_NETWORKMONITOR_V3_COSLNG = "ALTER TABLE events_DB ADD COLUMN COSLNG REAL";

	private static final String SQL_UPDATE_TABLE_NETWORKMONITOR_V3_SINLNG = "ALTER TABLE events_DB ADD COLUMN SINLNG REAL";

	// ------------------------------------------------
	public void updateCellDBCoords(SQLiteDatabase db)
	{
		try
		{
			/*Move to the first*/
			Cursor c = db.query("events_DB", null, null, null, null, null, null);
			if (c.moveToFirst())
			{
				do
				{
					// Each row is updated by its own _id; a null or non-numeric coordinate makes
					// Double.valueOf throw an exception that this catch does not cover.
					db.update("events_DB",
							injectLocationValues(Double.valueOf(c.getString(3)), Double.valueOf(c.getString(4))),
							"_id" + " = ?", new String[]
							{ c.getString(0) });

				} while (c.moveToNext());
			}
			else
				Log.d("CellsDBSQLHelper", "0 rows");

			c.close();
		}
		catch (SQLException exception)
		{
			exception.printStackTrace();
		}
	}

	// ------------------------------------------------
	public static double deg2rad(double deg)
	{
		return (deg * Math.PI / 180.0);
	}

	/**
	 * Unlike the adapter's version, this builds a new ContentValues holding only the four
	 * trigonometric columns, which serves as the update set.
	 */
	public ContentValues injectLocationValues(double latitude, double longitude)
	{
		ContentValues values = new ContentValues();
		values.put("COSLAT", Math.cos(deg2rad(latitude)));
		values.put("SINLAT", Math.sin(deg2rad(latitude)));
		values.put("COSLNG", Math.cos(deg2rad(longitude)));
		values.put("SINLNG", Math.sin(deg2rad(longitude)));

		return values;
	}

}
