/*
 * Opens the Wi-Fi location database as a file under the app's folder on external storage, with one
 * table holding one row per access point MAC; address, coordinates, SSID, BSSID, frequency and
 * capabilities are all stored as text.
 */
package com.s0l.netmon.database.wiFiDB;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import com.s0l.netmon.R;

public class WiFiDBSQLHelper extends SQLiteOpenHelper{

	public static final String TABLE_NETMON_WIFI = "wifiDB";
	public static final String COLUMN_MAC = "mac";
	public static final String COLUMN_ADRESS = "adress";
	public static final String COLUMN_LAT = "latitude";
	public static final String COLUMN_LON = "longitude";
	public static final String COLUMN_SSID = "ssid";
	public static final String COLUMN_BSSID = "bssid";
	public static final String COLUMN_CAP = "capabilities";
	public static final String COLUMN_FREQ = "freq";
    private Context mContext;

    
	public static final String DATABASE_NAME = "netmon_wifi.db";
	public static final int DATABASE_VERSION = 2;

	// Database creation sql statement
	private static final String DATABASE_CREATE = "create table "
			+ TABLE_NETMON_WIFI + "( "+
			COLUMN_MAC + " text primary key, "+
			COLUMN_ADRESS + " text, " +
			COLUMN_LAT + " text, " +
			COLUMN_LON + " text, " +
			COLUMN_SSID + " text, " +
			COLUMN_BSSID + " text, " +
			COLUMN_FREQ + " text, " +
			COLUMN_CAP + " text);";

	public WiFiDBSQLHelper(Context context) {
		// The name passed up is a full path: the external storage root, then the app_name string,
		// then db/netmon_wifi.db.
		super(context,Environment.getExternalStorageDirectory().getAbsolutePath()+"/"+context.getString(R.string.app_name)+"/db/"+ DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
	}

    public void deleteDB(){
        mContext.deleteDatabase(getDatabaseName());
    }

	@Override
	public void onCreate(SQLiteDatabase database) {
		database.execSQL(DATABASE_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version change drops the table and recreates it empty, so raising DATABASE_VERSION
		// erases every stored row.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NETMON_WIFI); 
		onCreate(db); 
	}

}
