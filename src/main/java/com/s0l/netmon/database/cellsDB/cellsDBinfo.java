/*
 * Holds one cell record from the cells database, with every field kept as a string, plus helpers
 * that format its id for display. getFullCID picks a format from the numeric radio type (LTE 4,
 * UMTS 3) and from whether the RNC is "-1". In the "-1" case it splits the cell id itself.
 * compareTo orders records by their distance string.
 */
package com.s0l.netmon.database.cellsDB;

public class cellsDBinfo implements Comparable<Object> {
    private String rnc_id;
    private String cells_id;
    private String latitude;
    private String longitude;
    private String radius_km;
    private String address;
    private String radiotype;
    private boolean isNotClfCell = false;

    /**
     * Radio type codes that getRadioi is compared against. They are public instance fields, not
     * static constants.
     */
    public int Unkown = 0;
    public int GSM = 1;
    public int CDMA = 2;
    public int UMTS = 3;
    public int LTE = 4;

    public cellsDBinfo(String tRNC, String tCellid, String tLatitude, String tLongitude, String tDistance, String tAddress, String tRadioType,boolean cellType) {
        rnc_id = tRNC;
        cells_id = tCellid;
        latitude = tLatitude;
        longitude = tLongitude;
        radius_km = tDistance;
        address = tAddress;
        radiotype = tRadioType;
        isNotClfCell = cellType;
    }

    /**
     * For example, 0x12345 gives HIWORD 1 and LOWORD 0x2345.
     */
    public final int HIWORD(long x) {
        return ((int) (x >> 16));
    }

    public final int LOWORD(long x) {
        return ((int) (0x0000FFFF & x));
    }

    /**
     * Compares radius_km as strings, so the order goes by characters, and "10.5" sorts before
     * "9.2". An argument of any other class throws ClassCastException.
     */
    @Override
    public int compareTo(Object another) {
        return this.radius_km.compareTo(((cellsDBinfo) another).getDistance());
    }

    public String getCID() {
        return cells_id;
    }

    public String getRNC() {
        return rnc_id;
    }

    public String getFullCID() {
        String retcID;

        // With RNC "-1", the cell id itself is split. For LTE, 25857 (0x6501) shows as "101/1".
        // For UMTS, 131073 (0x20001) shows as "2-1" through HIWORD and LOWORD.
        if (getRNC().equalsIgnoreCase("-1")) {
            if (getRadioi() == LTE) retcID = String.valueOf((getCIDi() >>> 8) & 0x000000FFFFF) + "/" + String.valueOf((getCIDi() & 0x00000000FF));
            else if (getRadioi() == UMTS) retcID = String.valueOf(HIWORD(getCIDi())) + "-" + String.valueOf(LOWORD(getCIDi()));
            else retcID = getCID();
        } else {
            if (getRadioi() == LTE) retcID = getCID() + "/" + getRNC();
            else if (getRadioi() == UMTS) retcID = getRNC() + "-" + getCID();
            else retcID = getCID();
        }

        return retcID;
    }

    /**
     * Throws NumberFormatException when cells_id is not a decimal integer.
     */
    public int getCIDi() {
        return Integer.valueOf(cells_id);
    }

    public String getDistance() {
        return radius_km;
    }

    public String getLat() {
        return latitude;
    }

    public String getLon() {
        return longitude;
    }

    public String getAdr() {
        return address;
    }

    public String getRadio() {
        return radiotype;
    }

    /**
     * Returns -1 when radiotype is null or not numeric, which matches none of the type codes.
     */
    public Integer getRadioi() {
        Integer ret = -1;
        try {
            ret = Integer.valueOf(radiotype);
        } catch (Exception e) {
        }
        return ret;
    }
    
    public boolean getCellType() {
        return isNotClfCell;
    }
    
    @Override
    public String toString() {

        return "cells_id " + cells_id + "\n" + "latitude " + latitude + "\n" + "longitude " + longitude
                + "\n" + "radius_km " + radius_km + "\n";
    }
}
