/*
 * Defines the SQLite schema for netmon.db: one wide table, netmon, where each row is a single
 * sample of radio, cell, neighbour, connectivity, SIM, device location, Wi-Fi and IP state, keyed
 * by an autoincrement _id with a timestamp column. Android's SQLiteOpenHelper calls onCreate when
 * the file has no schema yet, and that runs the single CREATE TABLE statement. When the version
 * stored in the file is below DATABASE_VERSION, the helper calls onUpgrade instead. The
 * constructor is package-private, so only code in the provider package can create the helper.
 */
package com.s0l.netmon.database.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class NetMonDatabase extends SQLiteOpenHelper {
    private static final String TAG = "NetMon" + NetMonDatabase.class.getSimpleName();
    /**
     * The helper compares this number with the version stored in the database file to choose
     * between onCreate and onUpgrade, so raising it sends existing installs through onUpgrade.
     */
    private static final int DATABASE_VERSION = 1;
    public static final String DATABASE_NAME = "netmon.db";
    /**
     * Most columns are INTEGER, including the booleans stored as is_* flags. Device coordinates
     * and accuracy are REAL, while names, states, operators, codes and addresses are TEXT. IF NOT
     * EXISTS makes a repeated run against an existing table do nothing.
     */
    private static final String SQL_CREATE_TABLE_NETMON =
            "CREATE TABLE IF NOT EXISTS netmon ( "
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "timestamp INTEGER, "
                    + "radio_type INTEGER, "
                    + "call_state INTEGER, "
                    + "cell_signal_strength INTEGER, "
                    + "cell_signal_strength_dbm INTEGER, "
                    + "cell_asu_level INTEGER, "
                    + "lte_signal_strength INTEGER, "
                    + "lte_rsrp INTEGER, "
                    + "lte_rsrq INTEGER, "
                    + "lte_rssnr INTEGER, "
                    + "lte_cqi INTEGER, "
                    + "cell_neighbours TEXT, "
                    + "gsm_full_cell_id INTEGER, "
                    + "gsm_rnc INTEGER, "
                    + "gsm_short_cell_id INTEGER, "
                    + "gsm_cell_lac INTEGER, "
                    + "gsm_cell_psc INTEGER, "
                    + "cdma_cell_base_station_id INTEGER, "
                    + "cdma_cell_latitude INTEGER, "
                    + "cdma_cell_longitude INTEGER, "
                    + "cdma_cell_network_id INTEGER, "
                    + "cdma_cell_system_id INTEGER, "
                    + "network_type TEXT, "
                    + "is_connected INTEGER, "
                    + "is_roaming INTEGER, "
                    + "is_available INTEGER, "
                    + "is_failover INTEGER, "
                    + "detailed_state TEXT, "
                    + "reason TEXT, "
                    + "extra_info TEXT, "
                    + "is_network_metered INTEGER, "
                    + "mobile_data_network_type TEXT, "
                    + "data_activity TEXT, "
                    + "data_state TEXT, "
                    + "sim_operator TEXT, "
                    + "sim_mcc TEXT, "
                    + "sim_mnc TEXT, "
                    + "network_operator TEXT, "
                    + "network_mcc TEXT, "
                    + "network_mnc TEXT, "
                    + "sim_state TEXT, "
                    + "device_latitude REAL, "
                    + "device_longitude REAL, "
                    + "device_position_accuracy REAL, "
                    + "wifi_ssid TEXT, "
                    + "wifi_bssid TEXT, "
                    + "wifi_signal_strength INTEGER, "
                    + "wifi_rssi INTEGER, "
                    + "network_interface TEXT, "
                    + "ipv4_address TEXT,"
                    + "ipv6_address TEXT );";


    NetMonDatabase(Context context) {
        // A null cursor factory selects the default cursors. The file is not opened here but on
        // the first getReadableDatabase or getWritableDatabase call.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_TABLE_NETMON);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

}
