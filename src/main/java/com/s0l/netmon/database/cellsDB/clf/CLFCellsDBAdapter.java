/*
 * Gives the app shared access to the CLF cell table: lookups by cell identity, a search by radius
 * around a position, row inserts and a full wipe. getInstance builds one shared adapter, and its
 * CLFCellsDBSQLHelper opens the database. Each method reopens the database through the helper into
 * the shared mDatabase field rather than keeping a connection. While isImport is set through
 * setImport, the four lookup methods return their empty defaults without querying, but inserts and
 * cleanCLFDatabase still run. Most errors are caught and logged, so callers get a default value
 * instead of an exception.
 */
package com.s0l.netmon.database.cellsDB.clf;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.s0l.netmon.database.cellsDB.cellsDBinfo;
import com.s0l.netmon.tools.GeoPoint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CLFCellsDBAdapter {
	private CLFCellsDBSQLHelper mCLFCellsDbOpenHelper;
	private SQLiteDatabase mDatabase;
	/**
	 * When true, the lookups skip the database and return false, an empty string, null or an empty
	 * list; inserts ignore this flag.
	 */
	boolean isImport = false;

	/**
	 * Volatile so that the double-checked test in getInstance sees a fully built adapter from any
	 * thread.
	 */
	private static volatile CLFCellsDBAdapter instance = null;
	 // database fields
	private String[] allColumns = { CLFCellsDBSQLHelper.CLF_MCCMNC, CLFCellsDBSQLHelper.CLF_CELL_ID,
			CLFCellsDBSQLHelper.CLF_LAC, CLFCellsDBSQLHelper.CLF_RNC, CLFCellsDBSQLHelper.CLF_latitude,
			CLFCellsDBSQLHelper.CLF_longitude, CLFCellsDBSQLHelper.CLF_rat, CLFCellsDBSQLHelper.CLF_desc,
			CLFCellsDBSQLHelper.CLF_sys, CLFCellsDBSQLHelper.CLF_label, CLFCellsDBSQLHelper.CLF_azi,
			CLFCellsDBSQLHelper.CLF_height, CLFCellsDBSQLHelper.CLF_bw,
			CLFCellsDBSQLHelper.CLF_coslat, CLFCellsDBSQLHelper.CLF_sinlat,
			CLFCellsDBSQLHelper.CLF_coslng, CLFCellsDBSQLHelper.CLF_sinlng};

	/**
	 * Constructor
	 * 
	 * @param context
	 *            callback context for database
	 */
	private CLFCellsDBAdapter(Context context) {
		mContext = context;
		mCLFCellsDbOpenHelper = new CLFCellsDBSQLHelper(mContext);
	}

	/**
	 * Leaves the helper and the context null; only getInstance, through the private constructor,
	 * sets them.
	 */
	public CLFCellsDBAdapter() {
	}

	private Context mContext;

	/**
	 * Only the first caller's context is kept; later calls return the same adapter and ignore
	 * their argument.
	 */
	public static CLFCellsDBAdapter getInstance(Context context) {
		if (instance == null) {
			synchronized (CLFCellsDBAdapter.class) {
				if (instance == null) {
					instance = new CLFCellsDBAdapter(context);
				}
			}
		}
		return instance;

	}
	
	public void cleanCLFDatabase(){
		try{
			mDatabase = mCLFCellsDbOpenHelper.getWritableDatabase();
			if (mDatabase != null) {
			// Removes every row but keeps the table and its schema, so inserts can follow at once.
			mDatabase.execSQL("DELETE FROM "+CLFCellsDBSQLHelper.CLF_DATABASE_TABLE);				
			}
		} catch (SQLException e) {
			e.printStackTrace();

		}
	
	}


	/**
	 * Closes the helper's open database; the next method call reopens it through the helper.
	 */
	public void close() {
		mCLFCellsDbOpenHelper.close();
	}

    /**
     * @return the CLF cells database open helper
     */
    public CLFCellsDBSQLHelper getDbOpenHelper() {
            if (mCLFCellsDbOpenHelper != null) {
                    return mCLFCellsDbOpenHelper;
            } else return null;
    }
	
	/**
	 * True when at least one row matches cellId and sys = rt, and also rnc unless rnc is -1.
	 * Returns false when importing, when cellId is -1, or on any caught error. A null cellId fails
	 * on unboxing before the try, so that exception reaches the caller.
	 */
	public boolean isCellsDBHasAddress(Long rnc, Long cellId, Long rt) {
		boolean isFound = false;
		if (!isImport && cellId != -1) {
			try {

				mDatabase = mCLFCellsDbOpenHelper.getWritableDatabase();
				
				if (mDatabase != null) {
					// For rnc 5, cellId 123 and rt 2 the filter reads cellid='123' AND rnc = '5'
					// AND sys = '2'; with rnc -1 the rnc test is dropped. The values are quoted
					// because these columns are text.
					Cursor mCursor = mDatabase.query(
							CLFCellsDBSQLHelper.CLF_DATABASE_TABLE, allColumns,
							rnc != -1 ? CLFCellsDBSQLHelper.CLF_CELL_ID + "='"
									+ cellId + "' AND "
									+ CLFCellsDBSQLHelper.CLF_RNC + " = '"
									+ rnc + "' AND "
									+ CLFCellsDBSQLHelper.CLF_sys + " = '" + rt
									+ "'" : CLFCellsDBSQLHelper.CLF_CELL_ID
									+ "='" + cellId + "' AND "
									+ CLFCellsDBSQLHelper.CLF_sys + " = '" + rt
									+ "'", null, null, null, null);

					if (mCursor != null) {
						try {
							if (!mCursor.isClosed() && mCursor.getCount() > 0) {
								isFound = mCursor.moveToFirst();
							}
							mCursor.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			} catch (SQLException e) {
				e.printStackTrace();
				Log.d("NetMon", "Error while isCellsDBHasAddress = "
						+ cellId.toString());
			} catch (Exception ex) {
				ex.printStackTrace();
				Log.d("NetMon", "Error while isCellsDBHasAddress = "
						+ cellId.toString());
			}
		}

		return isFound;

	}

	/**
	 * Returns the desc text of the first row matched as in isCellsDBHasAddress, or an empty string
	 * when importing, when nothing matches or on error.
	 */
	public String getCellDBAddress(Long rnc, Long cellId, Long rt) {
		String address = "";
		if (!isImport && cellId != -1) {
			try {

				mDatabase = mCLFCellsDbOpenHelper.getWritableDatabase();
				
				if (mDatabase != null) {
					Cursor mCursor = mDatabase.query(
							CLFCellsDBSQLHelper.CLF_DATABASE_TABLE, allColumns,
							rnc != -1 ? CLFCellsDBSQLHelper.CLF_CELL_ID + "='"
									+ cellId + "' AND "
									+ CLFCellsDBSQLHelper.CLF_RNC + " = '"
									+ rnc + "' AND "
									+ CLFCellsDBSQLHelper.CLF_sys + " = '" + rt
									+ "'" : CLFCellsDBSQLHelper.CLF_CELL_ID
									+ "='" + cellId + "' AND "
									+ CLFCellsDBSQLHelper.CLF_sys + " = '" + rt
									+ "'", null, null, null, null);

					if (mCursor.getCount() > 0) {
						mCursor.moveToFirst();
						// allColumns starts at mccmnc, so index 7 is the desc column.
						address = mCursor.getString(7);
					}
					mCursor.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
				Log.d("NetMon", "Error while getCellDBAddress = "
						+ cellId.toString());
			} catch (Exception ex) {
				ex.printStackTrace();
				Log.d("NetMon", "Error while getCellDBAddress = "
						+ cellId.toString());
			}
		}

		return address;
	}

	/**
	 * Returns null when importing, when nothing matches, or when the stored text does not parse,
	 * because a NumberFormatException falls into the Exception catch.
	 */
	public GeoPoint getCellDBCoordinats(Long rnc, Long cellId, Long rt) {
		GeoPoint point = null;
		if (!isImport && cellId != -1) {
			try {

				mDatabase = mCLFCellsDbOpenHelper.getWritableDatabase();
				if (mDatabase != null) {

					Cursor mCursor = mDatabase.query(
							CLFCellsDBSQLHelper.CLF_DATABASE_TABLE, allColumns,
							rnc != -1 ? CLFCellsDBSQLHelper.CLF_CELL_ID + "='"
									+ cellId + "' AND "
									+ CLFCellsDBSQLHelper.CLF_RNC + " = '"
									+ rnc + "' AND "
									+ CLFCellsDBSQLHelper.CLF_sys + " = '" + rt
									+ "'" : CLFCellsDBSQLHelper.CLF_CELL_ID
									+ "='" + cellId + "' AND "
									+ CLFCellsDBSQLHelper.CLF_sys + " = '" + rt
									+ "'", null, null, null, null);

					if (mCursor.getCount() > 0) {
						mCursor.moveToFirst();

						// Indexes 4 and 5 of allColumns are latitude and longitude, which are
						// stored as text.
						point = new GeoPoint(Double.parseDouble(mCursor
								.getString(4)), Double.parseDouble(mCursor
								.getString(5)));

					}
					mCursor.close();

				}
			} catch (SQLException e) {
				e.printStackTrace();
				Log.d("NetMon",
						"Error while getCellDBCoordinats = "
								+ cellId.toString());
			} catch (Exception ex) {
				ex.printStackTrace();
				Log.d("NetMon",
						"Error while getCellDBCoordinats = "
								+ cellId.toString());
			}
		}
		return point;
	}

	/**
	 * Returns the rows within radius_km of the point, sorted by cellsDBinfo's own ordering. The
	 * list is empty when importing or when nothing matches, and null if the query throws.
	 */
	public List<cellsDBinfo> searchNeighbours(double lat, double lng, final double radius_km) {
		List<cellsDBinfo> data = new ArrayList<cellsDBinfo>();
		// Turns the radius into a central angle: 10 km gives 10 / 6371, about 0.00157 rad.
		double radius_rad = radius_km / 6371; //Earth radius in kilometers
		if (!isImport) {
			try{
				mDatabase = mCLFCellsDbOpenHelper.getReadableDatabase();
	
				Double CUR_cos_lat = Math.cos(deg2rad(lat));
				Double CUR_sin_lat = Math.sin(deg2rad(lat));
				Double CUR_cos_lng = Math.cos(deg2rad(lng));
				Double CUR_sin_lng = Math.sin(deg2rad(lng));
				Double cos_allowed_distance = Math.cos(radius_rad);
				
				// Spherical law of cosines: sinlat1·sinlat2 + coslat1·coslat2·cos(lng1−lng2) is
				// the cosine of the angle between the two points, with cos(lng1−lng2) expanded as
				// COSLNG·cosLng + SINLNG·sinLng. A row passes when that cosine exceeds
				// cos(radius), meaning its angle is smaller; for 10 km the bound is about
				// 0.9999988. A row whose trig columns are NULL yields NULL and never passes.
				String query = "SELECT * FROM "+CLFCellsDBSQLHelper.CLF_DATABASE_TABLE
									+ " WHERE "
									+ CUR_sin_lat
									+ " * SINLAT + "
									+ CUR_cos_lat
									+ " * COSLAT * ( COSLNG * "
									+ CUR_cos_lng
									+ " + SINLNG * "
									+ CUR_sin_lng
									+ " ) > "
									+ cos_allowed_distance
									+ ";";
	
				if (mDatabase != null) {
					Cursor cursor = mDatabase.rawQuery(query, null);
					if (cursor != null && !cursor.isClosed() && cursor.getCount()>0) {
						// After moveToNext passes the last row, the position equals getCount,
						// which ends the loop.
						for ( cursor.moveToFirst() ; cursor.getPosition() != cursor.getCount() ; cursor.moveToNext() ) {
							try{
							// SELECT * puts _id at index 0, so these indexes follow the table
							// layout: 4 rnc, 2 cellid, 5 latitude, 6 longitude, 8 desc, 9 sys.
							// radius_km is passed as text for every row.
							data.add(new cellsDBinfo(
									cursor.getString(4),
									cursor.getString(2),
									cursor.getString(5),
									cursor.getString(6),
									String.valueOf(radius_km),
									cursor.getString(8),
									cursor.getString(9),
									false));
							}
						catch(Exception e){
							e.printStackTrace();
							// A bad row stops the scan; the rows read so far are still sorted and
							// returned.
							break;
						}
						}
	
						Collections.sort(data);
	
					}
					if (cursor != null) {
						cursor.close();
					}
	
	
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Null here separates a failed query from an empty result.
				data = null;
				Log.d("NetMon",
						"Error while searchNeighbours around " + lat + ", " + lng);
			}
		}

		return data;
	}
	
	public static double deg2rad(double degree) {
		return(degree * Math.PI / 180.0);
	}
	
	/**
	 * Stores one cell with every value as text. The trig columns stay NULL, so searchNeighbours
	 * finds this row only after updateCellDBCoords fills them.
	 */
	public boolean insertCLFCell(String mccmnc, String cells_id, String lac,
			String rnc, String latitude, String longitude, String rat,
			String desc, String sys) {
		boolean result = false;

		try {
			ContentValues values = new ContentValues();
			values.put(CLFCellsDBSQLHelper.CLF_MCCMNC, mccmnc);
			values.put(CLFCellsDBSQLHelper.CLF_CELL_ID, cells_id);
			values.put(CLFCellsDBSQLHelper.CLF_LAC, lac);
			values.put(CLFCellsDBSQLHelper.CLF_RNC, rnc);
			values.put(CLFCellsDBSQLHelper.CLF_latitude, latitude);
			values.put(CLFCellsDBSQLHelper.CLF_longitude, longitude);
			values.put(CLFCellsDBSQLHelper.CLF_rat, rat);
			values.put(CLFCellsDBSQLHelper.CLF_desc, desc);
			values.put(CLFCellsDBSQLHelper.CLF_sys, sys);

			mDatabase = mCLFCellsDbOpenHelper.getWritableDatabase();
			if (mDatabase != null) {
				mDatabase.insert(CLFCellsDBSQLHelper.CLF_DATABASE_TABLE, null,
						values);
			}
			// True means no exception reached this point; the row id from insert, which is -1 when
			// the insert fails, is not checked.
			result = true;

		} catch (SQLException e) {
			e.printStackTrace();
			Log.d("NetMon", "Error while insertCLFCell = "
					+ cells_id);
		} catch (Exception ex) {
			ex.printStackTrace();
			Log.d("NetMon", "Error while insertCLFCell = "
					+ cells_id);
		}

		return result;
	}
	
	/**
	 * Inserts the caller's values as given, so the trig columns are set only if the caller
	 * included them, for example from injectLocationValues.
	 */
	public boolean insertCLFCell(ContentValues values) {
		boolean result = false;

		try {

			mDatabase = mCLFCellsDbOpenHelper.getWritableDatabase();
			if (mDatabase != null) {
				mDatabase.insert(CLFCellsDBSQLHelper.CLF_DATABASE_TABLE, null,
						values);
			}
			result = true;

		} catch (SQLException e) {
			e.printStackTrace();
			Log.d("NetMon", "Error while insertCLFCell = "
					+ values.toString());
		} catch (Exception ex) {
			ex.printStackTrace();
			Log.d("NetMon", "Error while insertCLFCell = "
					+ values.toString());
		}

		return result;
	}

	public void setImport(boolean isImport) {
		this.isImport = isImport;
	}
}
