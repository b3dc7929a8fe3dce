/*
 * Keeps cell tower records (cell id, address, text latitude and longitude, radio type) in one
 * SQLite table, together with the sine and cosine of each coordinate so that a radius search can
 * run as plain arithmetic inside SQL. Callers share one instance from getInstance, which builds
 * the open helper. Each data method then fetches a database from that helper into mDatabase before
 * querying it. insertCell computes the trig columns through injectLocationValues, and
 * searchNeighbours compares them against the caller's point. Most methods print and swallow
 * exceptions and return an empty or default value, while searchNeighbours returns null instead.
 */
package com.s0l.netmon.database.cellsDB.find;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.s0l.netmon.database.cellsDB.cellsDBinfo;
import com.s0l.netmon.tools.GeoPoint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CellsDBAdapter {
	/**
	 * Result positions used below (2 address, 3 latitude, 4 longitude, 5 radio type) and the
	 * column names taken as allColumns[1..5] in the insert methods both depend on this order.
	 */
	private String[] allColumns = {
			CellsDBSQLHelper._ID,
			CellsDBSQLHelper.COLUMN_CELL_ID, 
			CellsDBSQLHelper.COLUMN_CELL_DB_ADDRESS ,
			CellsDBSQLHelper.COLUMN_CELL_LATITUDE ,
			CellsDBSQLHelper.COLUMN_CELL_LONGITUDE, 
			CellsDBSQLHelper.COLUMN_CELL_RADIO_TYPE,
			CellsDBSQLHelper.CELL_DB_COORD_COS_LAT,
			CellsDBSQLHelper.CELL_DB_COORD_SIN_LAT,
			CellsDBSQLHelper.CELL_DB_COORD_COS_LON,
			CellsDBSQLHelper.CELL_DB_COORD_SIN_LON};
	/**
	 * Volatile so that a thread passing the first null check in getInstance sees a fully built
	 * instance.
	 */
	private static volatile CellsDBAdapter instance = null;
	public CellsDBSQLHelper mCellsDbOpenHelper;
	private Context mContext;
	private SQLiteDatabase mDatabase;

	/**
	 * Leaves the helper null; close checks for that, but the data methods dereference the helper
	 * directly.
	 */
	public CellsDBAdapter() {
	}
 
	private CellsDBAdapter(Context context) {
		this.mContext = context;
		mCellsDbOpenHelper = new CellsDBSQLHelper(mContext);
	}

	/**
	 * Only the first context passed is used; later calls return the same instance and ignore their
	 * argument.
	 */
	public static CellsDBAdapter getInstance(Context context) {
	    // Double check locking pattern
	    if (instance == null) { //Check for the first time
	      synchronized (CellsDBAdapter.class) {  //Check for the second time.
	        //if there is no instance available... create new one
	        if (instance == null) {
	          instance = new CellsDBAdapter(context);
	        }
	      }
	    }

	    return instance; 
	  }
	/**
	 * The instance stays registered, so a later data call opens the database again through the
	 * helper.
	 */
	public void close() {
		if (mCellsDbOpenHelper != null) {
			mCellsDbOpenHelper.close();
		}
	}

	/**
	 * Removes every row but keeps the table and its schema.
	 */
	public void cleanDatabase() {
		try {
			mDatabase = mCellsDbOpenHelper.getWritableDatabase();
			if (mDatabase != null) {
				mDatabase.execSQL("DELETE FROM " + CellsDBSQLHelper.TABLE_CELL_DB);
			}
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
	}
	/**
	 * Returns an empty list when the table has no rows or the query throws an SQLException.
	 */
	public List<cellsDBinfo> getAllCells(){
		List<cellsDBinfo> contactList = new ArrayList<cellsDBinfo>();
    	// Select All Query
		String selectQuery = "SELECT  * FROM " + CellsDBSQLHelper.TABLE_CELL_DB;
 
		try {
			mDatabase = mCellsDbOpenHelper.getWritableDatabase();
			
			Cursor cursor = mDatabase.rawQuery(selectQuery, null);
			// looping through all rows and adding to list
			if (cursor.moveToFirst()) {
				do {
	    			// Positional mapping: 1 cell id, 3 latitude, 4 longitude, then an empty
	    			// distance, 2 address, 5 radio type.
	    			cellsDBinfo contact = new cellsDBinfo("-1",
	    					cursor.getString(1),
	    					cursor.getString(3),
	    					cursor.getString(4),
	    					"",
	    					cursor.getString(2),
	    					cursor.getString(5),
	    					true);
		    		String LOG = cursor.getString(1) + "\n" + cursor.getString(2);
		    		// adding contact to list
		    		contactList.add(contact);
		    	} while (cursor.moveToNext());
	    	}
			cursor.close();
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
	    
	    // return contact list
	    return contactList;
	}

	/**
	 * Removes the whole row for every record with this cell id, not just its address.
	 */
	public void deleteCellDBAddress(int cell) {
		try {
			mDatabase = mCellsDbOpenHelper.getWritableDatabase();
			if (mDatabase != null) {
				mDatabase.delete(CellsDBSQLHelper.TABLE_CELL_DB, CellsDBSQLHelper.COLUMN_CELL_ID + " = " + cell, null);
			}
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Returns "" for -1 or when no row matches, " " when the matching row's address is NULL, and
	 * otherwise the address of the first matching row.
	 */
	public String getCellDBAddress(Long Mycell) {
		String mAddress = "";
		if (Mycell == -1) return mAddress;
		try {
			mDatabase = mCellsDbOpenHelper.getWritableDatabase();
			if (mDatabase != null) {
				String mWhere = CellsDBSQLHelper.COLUMN_CELL_ID + " = " + Mycell;
	            	
				Cursor c = mDatabase.query(CellsDBSQLHelper.TABLE_CELL_DB, allColumns,
						mWhere, null, null, null, null);
	    		if (c.getCount() > 0) {
	    			c.moveToFirst();
	    			mAddress = c.getString(2);
	    		}
	    		c.close();
	    	}
		} catch (SQLException ex) {
			ex.printStackTrace();
		} catch(Exception e) {
			e.printStackTrace();
		}
		if (mAddress != null)
			return mAddress;
		else 
			return " ";
		   
	}
	/**
	 * Converts the stored degree text to integer microdegrees, e.g. "55.751244" becomes 55751244.
	 * Returns null for -1, when no row matches, or when the text is NULL or not numeric, because
	 * that exception is caught below.
	 */
	public GeoPoint getCellDBCoordinats(Long cellId){
		GeoPoint p = null;
		if (cellId == -1) return p;
		try {
			mDatabase = mCellsDbOpenHelper.getWritableDatabase();
			if (mDatabase != null) {
				String mWhere = CellsDBSQLHelper.COLUMN_CELL_ID + " = " + cellId;
	            	
				Cursor c = mDatabase.query(CellsDBSQLHelper.TABLE_CELL_DB, allColumns,
						mWhere, null, null, null, null);
	    		try {
	    			if (c.getCount() > 0) {
	    				c.moveToFirst();
	    				p = new GeoPoint((int)(Double.parseDouble(c.getString(3))*1e6),
	    						(int)(Double.parseDouble(c.getString(4))*1e6));
	    			}
	    		} finally {
	    			c.close();
	    		}
	    	}
		} catch (SQLException ex) {
			ex.printStackTrace();
		} catch(Exception e) {
			e.printStackTrace();
		}
		return p;
	}

	/**
	 * Upsert keyed on cell id: it updates every row with that id and inserts only when none was
	 * updated. The address is copied only when the input has it, so an update without it keeps the
	 * stored address. Latitude and longitude must parse as numbers, or nothing is written.
	 */
	public void insertCell(ContentValues v) {
		try {
			ContentValues cellsDbValues = new ContentValues();
			cellsDbValues.put(allColumns[1] ,v.getAsString(CellsDBSQLHelper.COLUMN_CELL_ID));
			if (v.containsKey(CellsDBSQLHelper.COLUMN_CELL_DB_ADDRESS)) {
				cellsDbValues.put(allColumns[2] ,v.getAsString(CellsDBSQLHelper.COLUMN_CELL_DB_ADDRESS));
			}
			cellsDbValues.put(allColumns[3] ,v.getAsString(CellsDBSQLHelper.COLUMN_CELL_LATITUDE));
			cellsDbValues.put(allColumns[4] ,v.getAsString(CellsDBSQLHelper.COLUMN_CELL_LONGITUDE));
			cellsDbValues.put(allColumns[5],v.getAsString(CellsDBSQLHelper.COLUMN_CELL_RADIO_TYPE));

			cellsDbValues = injectLocationValues(cellsDbValues,Double.valueOf(v.getAsString(CellsDBSQLHelper.COLUMN_CELL_LATITUDE)),Double.valueOf(v.getAsString(CellsDBSQLHelper.COLUMN_CELL_LONGITUDE)));
			
	    	mDatabase = mCellsDbOpenHelper.getWritableDatabase();
	    	try {
	    		if (mDatabase != null) {
	    			// The id is bound as a parameter here, unlike the concatenated filters
	    			// elsewhere.
	    			int updCount = mDatabase.update(CellsDBSQLHelper.TABLE_CELL_DB, cellsDbValues, CellsDBSQLHelper.COLUMN_CELL_ID + " = ?", new String[] { v.getAsString(CellsDBSQLHelper.COLUMN_CELL_ID) });
	    			if (updCount == 0 && mDatabase != null)
	    				mDatabase.insert(CellsDBSQLHelper.TABLE_CELL_DB, null, cellsDbValues);
	    		}
	    	} catch(Exception e) {
	    		e.printStackTrace();
	    		if (mDatabase != null)
	    			mDatabase.insert(CellsDBSQLHelper.TABLE_CELL_DB, null, cellsDbValues);
	    	}
		} catch (SQLException ex) {
			ex.printStackTrace();
		} catch(Exception e) {
    		e.printStackTrace();
    	}
	}


	/**
	 * Mutates the given values and returns that same object. Example: lat 60 puts cos 0.5 and sin
	 * 0.866.
	 */
	public ContentValues injectLocationValues(ContentValues mContentValues, double lat, double lng) {
		mContentValues.put(CellsDBSQLHelper.CELL_DB_COORD_COS_LAT, Math.cos(deg2rad(lat)));
		mContentValues.put(CellsDBSQLHelper.CELL_DB_COORD_SIN_LAT, Math.sin(deg2rad(lat)));
		mContentValues.put(CellsDBSQLHelper.CELL_DB_COORD_COS_LON, Math.cos(deg2rad(lng)));
		mContentValues.put(CellsDBSQLHelper.CELL_DB_COORD_SIN_LON, Math.sin(deg2rad(lng)));
		return mContentValues;
	}

	/**
	 * Plain insert with no trig columns or radio type and no duplicate check. The NULL trig
	 * columns make the searchNeighbours comparison NULL, so such rows never match a radius search.
	 */
	public void insertCellDBCoords(Long cellId, String lat, String lng) {
		try {
			ContentValues cellsDbValues = new ContentValues();
			cellsDbValues.put(allColumns[1] ,String.valueOf(cellId));
			cellsDbValues.put(allColumns[3], lat);
			cellsDbValues.put(allColumns[4], lng);
	    	mDatabase = mCellsDbOpenHelper.getWritableDatabase();
	    	if (mDatabase != null) {
				mDatabase.insert(CellsDBSQLHelper.TABLE_CELL_DB, null, cellsDbValues);
	    	}
		} catch (SQLException ex) {
			ex.printStackTrace();
		} 
	}

	/**
	 * True only when the first matching row has a non-empty address; a missing row or an error
	 * gives false.
	 */
	public boolean isCellsDBHasAddress(Long Mycell) {
		String mAddress = "";
		try {
			mDatabase = mCellsDbOpenHelper.getReadableDatabase();
			if (mDatabase != null) {
				String mWhere = CellsDBSQLHelper.COLUMN_CELL_ID + " = " + Mycell;	            	
				Cursor c = mDatabase.query(CellsDBSQLHelper.TABLE_CELL_DB, allColumns,
						mWhere, null, null, null, null);
	    		if (c != null && c.getCount() > 0) {
	    			c.moveToFirst();
	    			mAddress = c.getString(2);
	    		}
	    		if (c != null) c.close();
	    	}
		} catch (SQLException ex) {
			ex.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (!TextUtils.isEmpty(mAddress))
			return true;
		else 
			return false;
	}

	/**
	 * Uses the spherical law of cosines: cos d = sinφ1·sinφ2 + cosφ1·cosφ2·cos(λ1−λ2), with
	 * cos(λ1−λ2) expanded into stored cos/sin products. Because cosine falls as the angle grows
	 * from 0 to π, "cos d > cos(km/R)" keeps the points within km. Example: km 5 gives 5/6371 ≈
	 * 0.000785 rad and a threshold of about 0.99999969. Returns an empty list when nothing matches
	 * and null on any outer exception.
	 */
	public List<cellsDBinfo> searchNeighbours(Double latitude, Double longitude, double km) {
		String LOG_TAG = "NetMon";
		List<cellsDBinfo> contactList = new ArrayList<cellsDBinfo>();
		try {
			Double  CUR_cos_lat = Math.cos(deg2rad(latitude)),
			        CUR_sin_lat = Math.sin(deg2rad(latitude)),
			        CUR_cos_lng = Math.cos(deg2rad(longitude)),
			        CUR_sin_lng = Math.sin(deg2rad(longitude));
			// 6371.0 is the Earth radius in km
			Double cos_allowed_distance = Math.cos(km / 6371.0);
			String sql_query1 = "SELECT * FROM "
						+ CellsDBSQLHelper.TABLE_CELL_DB
						+ " WHERE "
						+ CUR_sin_lat + " * " + CellsDBSQLHelper.CELL_DB_COORD_SIN_LAT
						+ " + "
						+ CUR_cos_lat + " * " + CellsDBSQLHelper.CELL_DB_COORD_COS_LAT
								 + " * ( "
								 + CellsDBSQLHelper.CELL_DB_COORD_COS_LON + " * " + CUR_cos_lng
								 + " + "
								 + CellsDBSQLHelper.CELL_DB_COORD_SIN_LON + " * "
								 + CUR_sin_lng	+ " ) > "
								 + cos_allowed_distance + ";";
			mDatabase = mCellsDbOpenHelper.getReadableDatabase();

			if (mDatabase != null) {	            	
				Cursor c = mDatabase.rawQuery(sql_query1, null);
				if (c != null && !c.isClosed() && c.getCount() > 0) {
					c.moveToFirst();
					// Ends once moveToNext has stepped past the last row, where the position
					// equals the count.
					while (c.getPosition() != c.getCount()) {
						try {
				    		contactList.add(new cellsDBinfo("-1",
				    				c.getString(1),
				    				c.getString(3),
				    				c.getString(4),
				    				String.valueOf(km),
				    				c.getString(2),
				    				c.getString(5),
				    				true));
				    		c.moveToNext();
			    		} catch(Exception e) {
			    			e.printStackTrace();
			    		}
					}
		    		c.close();
		    		// Ordered by cellsDBinfo's natural ordering; km is passed as each entry's
		    		// fifth argument.
		    		Collections.sort(contactList);
				}
	    	}
		} catch(Exception e) {
			e.printStackTrace();
			contactList = null;
			Log.d(LOG_TAG, "Error while searchNeighbours = " + latitude + "  " + longitude);
		}
		return contactList;
	}

	  /**
	   * This method converts decimal degrees to radians
	   */ 
	  public static double deg2rad(double deg) {
		return (deg * Math.PI / 180.0);
	  }
	  /**
	   * Builds an SQL expression giving the cosine of the angular distance
	   * between the given point and each stored cell.
	   */
	  public static String buildDistanceQuery(double latitude, double longitude) {
		double  CUR_cos_lat = Math.cos(deg2rad(latitude)),
				CUR_sin_lat = Math.sin(deg2rad(latitude)),
				CUR_cos_lng = Math.cos(deg2rad(longitude)),
				CUR_sin_lng = Math.sin(deg2rad(longitude));

		// Builds the same expression used in searchNeighbours' filter. A larger value means a
		// closer cell, and the value can be turned into kilometres with
		// convertPartialDistanceToKm.
		return "(" + CUR_cos_lat + "*" + CellsDBSQLHelper.CELL_DB_COORD_COS_LAT + "*("
				   + CellsDBSQLHelper.CELL_DB_COORD_COS_LON + "*" + CUR_cos_lng
				   + "+"
				   + CellsDBSQLHelper.CELL_DB_COORD_SIN_LON + "*" + CUR_sin_lng + ")"
				   + "+"
				   + CUR_sin_lat + "*" + CellsDBSQLHelper.CELL_DB_COORD_SIN_LAT
			   + ")";
	  }
	  /**
	   * Converts the value of the distance expression to kilometres.
	   */
	  public static double convertPartialDistanceToKm(double d_partial) {
		// acos turns the cosine back into the central angle in radians, and multiplying by the
		// Earth radius gives km. Example: 0.99999969 gives about 0.000787 rad, or about 5.0 km. An
		// input slightly above 1 from rounding gives NaN.
		return Math.acos(d_partial) * 6371.0;
	  }

}
