/*
 * Stores and looks up per-access-point records in the wifiDB table of netmon_wifi.db, matched by
 * the mac column. Each record can hold an adress string, latitude and longitude as text, and scan
 * details (ssid, bssid, freq, capabilities). The constructor first removes a database file whose
 * stored version is below 3, then builds the helper that every other method uses. Each insert
 * method sets only its own columns in the row it writes, and lookups read only the first row
 * matching the mac. Most methods catch SQLException and fall back to an empty string, null or
 * false, while deleteSsid and rowCount let it propagate to the caller.
 */
package com.s0l.netmon.database.wiFiDB;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.s0l.netmon.tools.GeoPoint;

import java.io.File;

/**
 * Each public method opens the database through the helper and
 * closes it before returning. mDatabase therefore only stays open within one call.
 */
public class WiFiDBAdapter {
    private Context mContext;
    private SQLiteDatabase mDatabase;
    /**
     * The order matters because lookups read cursor columns by index: index 1 is adress, and
     * indices 2 and 3 are latitude and longitude.
     */
    private String[] allColumns = {"mac",
            "adress",
            "latitude",
            "longitude",
            "ssid",
            "bssid",
            "freq",
            "capabilities"};
    private WiFiDBSQLHelper mWiFiDbOpenHelper;

    public WiFiDBAdapter(Context context){
        mContext=context;
        SQLiteDatabase database;
        database=null;
        try{
            // Drop database files older than schema version 3 before the helper opens them
            File file = context.getDatabasePath("netmon_wifi.db");
            // openOrCreateDatabase creates an empty file if none exists, and its version is then
            // 0. A fresh install therefore also goes through the delete branch before the helper
            // opens the path.
            database = SQLiteDatabase.openOrCreateDatabase(file,null);
            if(database.getVersion()<3){
                // The handle is closed before the file is deleted. The close check after this
                // block then finds it already closed and skips it.
                if(database!=null&&database.isOpen())database.close();
                file.delete();
            }
            if(database!=null&&database.isOpen())database.close();
        }catch(SQLException e){
            if(database!=null&&database.isOpen())database.close();
            e.printStackTrace();
        }
        // The helper is built only after the cleanup, so it never holds a handle to the file that
        // was just deleted.
        mWiFiDbOpenHelper = new WiFiDBSQLHelper(mContext);

    }

    public void close() {
        mWiFiDbOpenHelper.close();
    }

    /**
     * Removes every row with this ssid and returns how many went. It opens the database and closes
     * it afterwards.
     */
    public int deleteSsid(String ssid) throws SQLException {
        mDatabase = mWiFiDbOpenHelper.getWritableDatabase();
        // Rows are matched by ssid, not by mac, so one call can remove several access points that
        // share a network name.
        int ret = mDatabase.delete("wifiDB", "ssid"
                + "=?", new String[]{ssid});
            mDatabase.close();
            return ret;
    }

    public void deleteWiFiDBAddress(String currentId) {
        Log.d("Comment deleted id: ", currentId);
		try{
	        mDatabase = mWiFiDbOpenHelper.getWritableDatabase();
            if(mDatabase!=null){
                // Every row whose mac equals currentId is removed, and the number of deleted rows
                // is discarded.
                mDatabase.delete("wifiDB", "mac = ?", new String[]{currentId});
                mDatabase.close();
            }
		}catch(SQLException exception){
			exception.printStackTrace();
		}
    }

    /**
     * Returns the adress of the first row matching mac. Returns "" for a null id, no match,
     * or SQLException.
     */
    public String getWiFiDBAddress(String cellId){
		String str="";
		if(cellId==null)return str;
		try{
	        mDatabase = mWiFiDbOpenHelper.getWritableDatabase();
            if(mDatabase!=null){
                // Any row with this mac counts. If the first match was written by
                // insertWiFiDBCoords or insertWiFiDBInfo, adress is unset in that row and
                // getString yields null instead of the default "".
                Cursor cursor=mDatabase.query("wifiDB",allColumns,"mac = ?", new String[]{cellId}, null, null, null);
                if(cursor.getCount()>0){
                    cursor.moveToFirst();
                    str = cursor.getString(1);
                }
                cursor.close();
                mDatabase.close();
            }
		}catch(SQLException exception){
			exception.printStackTrace();
		}
		return str;
	}

    public GeoPoint getWiFiDBCoordinats(String cellId){
		GeoPoint geopoint=null;
        if(cellId==null)return geopoint;
		try{
	        mDatabase = mWiFiDbOpenHelper.getWritableDatabase();
            if(mDatabase!=null){
                Cursor cursor=mDatabase.query("wifiDB",allColumns,"mac = ?", new String[]{cellId}, null, null, null);
                if(cursor.getCount()>0){
                    cursor.moveToFirst();
                    // Coordinates are stored as decimal text and converted to integer
                    // microdegrees, truncated toward zero. For example, "12.5" becomes 12500000
                    // and "-0.1234567" becomes -123456.
                    geopoint= new GeoPoint((int)(Double.parseDouble(cursor.getString(2))*1e6), (int)(Double.parseDouble(cursor.getString(3))*1e6));
                }
                cursor.close();
                mDatabase.close();
            }
		}catch(SQLException exception){
			exception.printStackTrace();
		}
		return geopoint;
	}

    public void insertWiFiDBAddress(String cellId, String str, String latitude, String longitude){
        try {
            ContentValues contentvalues = new ContentValues();
            // All four values go into one new row, and the scan-detail columns stay unset in it.
            contentvalues.put(allColumns[0], cellId);
            contentvalues.put(allColumns[1], str);
            contentvalues.put(allColumns[2], latitude);
            contentvalues.put(allColumns[3], longitude);
            mDatabase = mWiFiDbOpenHelper.getWritableDatabase();
            if(mDatabase!=null){
                mDatabase.insert("wifiDB", null, contentvalues);
                mDatabase.close();
            }
        }catch(SQLException exception){
            exception.printStackTrace();
        }
    }

    public void insertWiFiDBCoords(String cellId, String latitude, String longitude){
		try {
			ContentValues contentvalues = new ContentValues();
            // Only mac and the coordinates are written, so adress stays unset in this row.
            contentvalues.put(allColumns[0], cellId);
            contentvalues.put(allColumns[2], latitude);
            contentvalues.put(allColumns[3], longitude);
	        mDatabase = mWiFiDbOpenHelper.getWritableDatabase();
            if(mDatabase!=null){
                mDatabase.insert("wifiDB", null, contentvalues);
                mDatabase.close();
            }
        }catch(SQLException exception){
			exception.printStackTrace();
		}
	}

	public void insertWiFiDBInfo(String cellId, String ssid, String bssid, String freq, String capabilities){
		try {
			ContentValues contentvalues = new ContentValues();
            // Only mac and the scan details are written; freq is stored as the string passed in,
            // and the address and coordinate columns stay unset.
            contentvalues.put(allColumns[0], cellId);
            contentvalues.put(allColumns[4], ssid);
            contentvalues.put(allColumns[5], bssid);
            contentvalues.put(allColumns[6], freq);
            contentvalues.put(allColumns[7], capabilities);
	        mDatabase = mWiFiDbOpenHelper.getWritableDatabase();
            if(mDatabase!=null){
                mDatabase.insert("wifiDB", null, contentvalues);
                mDatabase.close();
            }
        }catch(SQLException exception){
			exception.printStackTrace();
		}
	}

	public boolean isWiFiDBHasAddress(String cellId){
		boolean flag=false;
		try {
	        mDatabase = mWiFiDbOpenHelper.getWritableDatabase();
            if(mDatabase!=null){
                Cursor cursor=mDatabase.query("wifiDB",allColumns,"mac = ?", new String[]{cellId}, null, null, null);
                // moveToFirst returns true exactly when at least one row matches. Any row for this
                // mac, whichever columns it holds, makes the result true.
                flag=cursor.moveToFirst();
                cursor.close();
                mDatabase.close();
            }
        }catch(SQLException exception){
			exception.printStackTrace();
		}
		return flag;
	}

    /**
     * Counts all rows, then closes the database.
     */
    public int rowCount() throws SQLException {
        int ret=0;
        mDatabase = mWiFiDbOpenHelper.getReadableDatabase();
        // count(*) always returns exactly one row, so ret is 0 only for an empty table. A
        // read-only handle is enough because nothing is written.
        Cursor mCursor = mDatabase.rawQuery(
                "SELECT count(*) as cnt FROM wifiDB;",
                null);
        if (mCursor.moveToFirst()) {
            ret = mCursor.getInt(0);
            }
        mCursor.close();
        mDatabase.close();
        return ret;
    }
}
