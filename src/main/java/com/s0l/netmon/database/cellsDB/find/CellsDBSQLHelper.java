/*
 * Opens or creates the cell database file under the external storage directory at schema version
 * 4. The file holds one table with text coordinates plus real sine/cosine columns. Older files are
 * upgraded by adding the missing columns and then backfilling the trig values from each row's text
 * latitude and longitude. The adapter reads the column names declared here and relies on their
 * order.
 */
package com.s0l.netmon.database.cellsDB.find;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.util.Log;

import com.s0l.netmon.R;

public class CellsDBSQLHelper extends SQLiteOpenHelper{
	public static final String TABLE_CELL_DB = "cells_DB";
	public static final String _ID = "_id";
	public static final String COLUMN_CELL_LATITUDE = "latitude";
	public static final String COLUMN_CELL_LONGITUDE = "longitude";
	public static final String COLUMN_CELL_ID = "cellid";
	public static final String COLUMN_CELL_DB_ADDRESS = "address";
	public static final String COLUMN_CELL_RADIO_TYPE = "radio_type";
	public static final String CELL_DB_COORD_SIN_LAT = "SINLAT";
	public static final String CELL_DB_COORD_COS_LAT = "COSLAT";
	public static final String CELL_DB_COORD_COS_LON = "COSLNG";
	public static final String CELL_DB_COORD_SIN_LON = "SINLNG";
	private Context mContext;
	public static final String CELL_DATABASE_NAME = "netmon_cell.db";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on existing files.
	 */
	public static final int CELL_DATABASE_VERSION = 4;
	
	// Database creation SQL statement
	private static final String DATABASE_CREATE = "create table "
		+ TABLE_CELL_DB + "( " + _ID
		+ " integer not null primary key autoincrement, " 
		+ COLUMN_CELL_ID + " integer, "
		+ COLUMN_CELL_DB_ADDRESS + " text, "
		+ COLUMN_CELL_LATITUDE + " text, "
		+ COLUMN_CELL_LONGITUDE + " text, " 
		+ COLUMN_CELL_RADIO_TYPE + " text, " 
		+ CELL_DB_COORD_COS_LAT + " real, "
		+ CELL_DB_COORD_SIN_LAT + " real, "
		+ CELL_DB_COORD_COS_LON + " real, "
		+ CELL_DB_COORD_SIN_LON + " real);";
	
	
	/**
	 * ALTER TABLE ADD COLUMN appends at the end of the table, unlike DATABASE_CREATE's order.
	 */
	private static final String SQL_UPDATE_TABLE_NETWORKMONITOR_V2_RTYPE = "ALTER TABLE "
		+ TABLE_CELL_DB + " ADD COLUMN " + COLUMN_CELL_RADIO_TYPE + " TEXT";
	private static final String SQL_UPDATE_TABLE_NETWORKMONITOR_V3_COSLAT = "ALTER TABLE "
		+ TABLE_CELL_DB + " ADD COLUMN " + CELL_DB_COORD_COS_LAT + " REAL";
	private static final String SQL_UPDATE_TABLE_NETWORKMONITOR_V3_SINLAT = "ALTER TABLE "
		+ TABLE_CELL_DB + " ADD COLUMN " + CELL_DB_COORD_SIN_LAT + " REAL";
	private static final String SQL_UPDATE_TABLE_NETWORKMONITOR_V3_COSLNG = "ALTER TABLE "
		+ TABLE_CELL_DB + " ADD COLUMN " + CELL_DB_COORD_COS_LON + " REAL";
	private static final String SQL_UPDATE_TABLE_NETWORKMONITOR_V3_SINLNG = "ALTER TABLE "
		+ TABLE_CELL_DB + " ADD COLUMN " + CELL_DB_COORD_SIN_LON + " REAL";
 	
	public CellsDBSQLHelper(Context context) {
		// Passing an absolute path as the name makes the helper open that file, e.g. <external
		// storage>/<app name>/db/netmon_cell.db, instead of the app's private database folder.
		super(context,
				Environment.getExternalStorageDirectory().getAbsolutePath()  + "/" + context.getString(R.string.app_name) + "/db/"+CELL_DATABASE_NAME,
				null,
				CELL_DATABASE_VERSION);
		mContext = context;		
	}
	public void deleteDB(){
		mContext.deleteDatabase(getDatabaseName());
	}

	@Override
	public void onCreate(SQLiteDatabase sqLiteDatabase) {
		sqLiteDatabase.execSQL(DATABASE_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.d("CellsDBSQLHelper",  "Upgrading database from version " + oldVersion + " to "
		        + newVersion);  
		// Version 1 files lack radio_type; every version below 4 then also passes through the next
		// block.
		if (oldVersion == 1)
			db.execSQL(SQL_UPDATE_TABLE_NETWORKMONITOR_V2_RTYPE);
		if (oldVersion < 4) {
			// A column that a version 3 file already has fails alone; the others and the backfill
			// still run.
			for (String sql : new String[] {SQL_UPDATE_TABLE_NETWORKMONITOR_V3_COSLAT, SQL_UPDATE_TABLE_NETWORKMONITOR_V3_SINLAT,
					SQL_UPDATE_TABLE_NETWORKMONITOR_V3_COSLNG, SQL_UPDATE_TABLE_NETWORKMONITOR_V3_SINLNG}) {
				try {
					db.execSQL(sql);
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			// Must run after the ALTERs, since the update writes the columns they add.
			updateCellDBCoords(db);
		}
	}

	/**
	 * Fills the trig columns from the text latitude and longitude at positions 3 and 4. A row whose
	 * coordinate text is null or not numeric keeps them NULL.
	 */
	public void updateCellDBCoords(SQLiteDatabase db) {
	    	try  {
	    		Cursor cursor = db.query(TABLE_CELL_DB, null, null, null, null, null, null);
	    		if (cursor.moveToFirst()) {
	    			do {
	    				try {
	    	            // Updates one row by _id. A NULL or non-numeric coordinate throws a
	    	            // RuntimeException that is caught per row, so the remaining rows are still
	    	            // processed.
	    	            db.update(TABLE_CELL_DB, injectLocationValues(Double.valueOf(cursor.getString(3)), Double.valueOf(cursor.getString(4))), "_id = ?",
	    	    	            new String[] { cursor.getString(0) });
	    				} catch (RuntimeException e) {
	    					e.printStackTrace();
	    				}
		    		  } while (cursor.moveToNext());
	    		} else {
	    			// An empty table needs no backfill.
	    			Log.d("CellsDBSQLHelper",	"0 rows");
	    		}
	    		cursor.close();
	    	} catch (SQLException exception)  {
	            exception.printStackTrace();
	        }
	  }
	  
	  /**
	   * This method converts decimal degrees to radians
	   */ 
	  public static double deg2rad(double deg) {
		return (deg * Math.PI / 180.0);
	  }
	  
	  /**
	   * Builds the sine and cosine values of the given coordinates
	   */ 
	  public ContentValues injectLocationValues(double lat, double lng){
		// Returns a fresh set with only the four trig columns, so an update with it leaves the
		// other columns untouched.
		ContentValues mContentValues = new ContentValues();
		mContentValues.put(CELL_DB_COORD_COS_LAT, Math.cos(deg2rad(lat)));
		mContentValues.put(CELL_DB_COORD_SIN_LAT, Math.sin(deg2rad(lat)));
		mContentValues.put(CELL_DB_COORD_COS_LON, Math.cos(deg2rad(lng)));
		mContentValues.put(CELL_DB_COORD_SIN_LON, Math.sin(deg2rad(lng)));
		return mContentValues;
	  }
}
