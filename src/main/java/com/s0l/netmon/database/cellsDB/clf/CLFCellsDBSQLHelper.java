/*
 * Opens the CLF cell database as an SQLite file on external storage under <app_name>/db and
 * defines its single table. A new database gets the full schema from DATABASE_CREATE. A database
 * below version 4 gets the four trig columns added by onUpgrade, which then fills them from each
 * row's stored latitude and longitude. injectLocationValues computes those trig values, and the
 * adapter's radius search reads them.
 */
package com.s0l.netmon.database.cellsDB.clf;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.util.Log;

import com.s0l.netmon.R;

public class CLFCellsDBSQLHelper extends SQLiteOpenHelper {

	 /**
	  * Raising this makes SQLiteOpenHelper call onUpgrade with the stored version as oldVersion.
	  */
	 public static final int CLF_DATABASE_VERSION = 4;
     public static final String CLF_DATABASE_TABLE = "clf_DB";
     public static final String CLF_DATABASE_NAME = "netmon_clf_cell.db";

     public static final String CLF_COL_ZERO = "_id";
     public static final String CLF_MCCMNC = "mccmnc";
     public static final String CLF_CELL_ID = "cellid";
     public static final String CLF_LAC = "lac";
     public static final String CLF_RNC = "rnc";
     public static final String CLF_latitude = "latitude";
     public static final String CLF_longitude = "longitude";
     public static final String CLF_rat = "rat"; 
     public static final String CLF_desc= "desc"; 
     public static final String CLF_sys = "sys"; 
     public static final String CLF_label= "label"; 
     public static final String CLF_azi= "azi"; 
     public static final String CLF_height= "height"; 
     public static final String CLF_bw = "bw";
     /**
      * These hold the cos and sin of latitude and longitude in radians, so the radius search needs
      * no trig functions in SQL.
      */
     public static final String CLF_coslat = "COSLAT"; 
     public static final String CLF_sinlat= "SINLAT"; 
     public static final String CLF_coslng= "COSLNG"; 
     public static final String CLF_sinlng= "SINLNG";
     
     private static final String SQL_UPDATE_TABLE_NETWORKMONITOR_V3_COSLAT = "ALTER TABLE "
             + CLF_DATABASE_TABLE+ " ADD COLUMN "+CLF_coslat+" REAL";
     private static final String SQL_UPDATE_TABLE_NETWORKMONITOR_V3_COSLNG= "ALTER TABLE "
             + CLF_DATABASE_TABLE+ " ADD COLUMN "+CLF_coslng+" REAL";
     private static final String SQL_UPDATE_TABLE_NETWORKMONITOR_V3_SINLAT = "ALTER TABLE "
             + CLF_DATABASE_TABLE+ " ADD COLUMN "+CLF_sinlat+" REAL";
     private static final String SQL_UPDATE_TABLE_NETWORKMONITOR_V3_SINLNG= "ALTER TABLE "
             + CLF_DATABASE_TABLE+ " ADD COLUMN "+CLF_sinlng+" REAL";


     /**
      * The column order fixes the cursor indexes used elsewhere: _id 0, mccmnc 1, cellid 2, lac 3,
      * rnc 4, latitude 5, longitude 6, rat 7, desc 8, sys 9. Coordinates are stored as text and
      * parsed when read.
      */
     private static final String DATABASE_CREATE = "CREATE TABLE "
             + CLF_DATABASE_TABLE 
             + "( "+CLF_COL_ZERO+" integer not null primary key autoincrement, " 
             + CLF_MCCMNC + " text, "
             + CLF_CELL_ID + " text, "
             + CLF_LAC + " text, "
             + CLF_RNC + " text, "
             + CLF_latitude + " text, "
             + CLF_longitude + " text, "
             + CLF_rat + " text, "
             + CLF_desc + " text, "
             + CLF_sys + " text, "
             + CLF_label + " text, "
             + CLF_azi + " text, "
             + CLF_height + " text, " 
             + CLF_bw + " text, "
             + CLF_coslat + " real, " 
             + CLF_sinlat + " real, " 
             + CLF_coslng + " real, " 
             + CLF_sinlng + " real"  

             + ");";

     
             private Context mContext;
             public CLFCellsDBSQLHelper(Context context) {

            	 // With an absolute path, SQLiteOpenHelper uses that file rather than the app's
            	 // private database folder, for example <external
            	 // storage>/<app_name>/db/netmon_clf_cell.db.
            	 super(context, Environment.getExternalStorageDirectory().getAbsolutePath() + "/"
            			 	+ context.getString(R.string.app_name) + "/db/"+CLF_DATABASE_NAME, null, CLF_DATABASE_VERSION);
            	 mContext = context;
             }
             /**
              * Builds the same path as the constructor, so the two must stay in step.
              */
             public void deleteDB() {

            	 mContext.deleteDatabase(
            			 	Environment.getExternalStorageDirectory().getAbsolutePath() + "/"
            			 	+ mContext.getString(R.string.app_name) + "/db/"+CLF_DATABASE_NAME);
             }
     @Override
     public void onCreate(SQLiteDatabase db) {
             	// Creates the table with the trig columns already present, so the onUpgrade steps
             	// apply only to older files.
             	db.execSQL(DATABASE_CREATE);
             
     }

     @Override
     public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    	 // Order matters: the four columns must exist before updateCellDBCoords writes them. A
    	 // column that already exists fails alone; the others and the backfill still run.
    	 if (oldVersion < 4) {
    		 for (String sql : new String[] {SQL_UPDATE_TABLE_NETWORKMONITOR_V3_COSLAT, SQL_UPDATE_TABLE_NETWORKMONITOR_V3_SINLAT,
    				 SQL_UPDATE_TABLE_NETWORKMONITOR_V3_COSLNG, SQL_UPDATE_TABLE_NETWORKMONITOR_V3_SINLNG}) {
    			 try{
                 db.execSQL(sql);
    			 }
    			 catch(SQLException e){
    				 e.printStackTrace();
    			 }
    		 }
                 updateCellDBCoords(db);
	        }      
    }
    
    /**
     * Walks every row and writes its four trig values, keyed by _id at index 0, using the latitude
     * and longitude at indexes 5 and 6. When called from onUpgrade it runs inside the helper's
     * upgrade transaction.
     */
    public void updateCellDBCoords(SQLiteDatabase db) {
            try {
                    Cursor cursor = db.query(CLF_DATABASE_TABLE, null, null, null,
                                    null, null, null);

                    // moveToFirst is false on an empty table, which only logs.
                    if (cursor.moveToFirst()) {
                            do {
                                    // A row whose latitude or longitude is null or not a number
                                    // keeps NULL trig columns.
                                    try {
                                    ContentValues values = injectLocationValues(
                                                    Double.valueOf(cursor
                                                                    .getString(5)),
                                                    Double.valueOf(cursor
                                                                    .getString(6)));
                                    db.update(CLF_DATABASE_TABLE, values,
                                                    CLF_COL_ZERO + " = ?",
                                                    new String[] { cursor.getString(0) });
                                    } catch (RuntimeException e) {
                                            e.printStackTrace();
                                    }
                            } while (cursor.moveToNext());
                    } else {
                            Log.d("CellsDBSQLHelper", "0 rows");
                    }

                    cursor.close();

            } catch (SQLException e) {
                    e.printStackTrace();

            }
    }
    
    public static double deg2rad(double degree) {
            return (degree * Math.PI / 180.0);
    }

    /**
     * Converts degrees into the four trig columns; for lat 60 and lng 0 that gives COSLAT 0.5,
     * SINLAT ≈ 0.866, COSLNG 1 and SINLNG 0.
     */
    public ContentValues injectLocationValues(double lat, double lng) {

            ContentValues values = new ContentValues();

            values.put(CLF_coslat,
                            Math.cos(deg2rad(lat)));
            values.put(CLF_sinlat,
                            Math.sin(deg2rad(lat)));
            values.put(CLF_coslng,
                            Math.cos(deg2rad(lng)));
            values.put(CLF_sinlng,
                            Math.sin(deg2rad(lng)));

            return values;
    }

     
}
