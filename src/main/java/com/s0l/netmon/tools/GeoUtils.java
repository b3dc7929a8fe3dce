/*
 * Converts between coordinates and distances on a sphere of radius AVG_ERAD kilometres, and turns
 * latitude/longitude pairs into text. getDistance applies the spherical law of cosines,
 * getDistanceByAzimuth finds the point a given distance along a bearing and returns it as strings,
 * and convertMetersToPixels chains the two. getLocation picks getDD, getDDM or getDDMS by format
 * code and appends hemisphere letters. Formatting patterns come from the Context's string
 * resources.
 */
package com.s0l.netmon.tools;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import com.s0l.netmon.R;

import java.text.DecimalFormat;
import java.util.List;
import java.util.Locale;

public class GeoUtils {
    static final double DE2RA = 0.01745329252; // 2 * PI / 360
    static final double RA2DE = 57.2957795129; // 180 / PI
    static final double PI = 3.14159265359; // PI
    /**
     * Every distance computed here is in the unit of this radius, kilometres.
     */
    static final double AVG_ERAD = 6371.0; // Earth Radius in Kilometers

    /**
     * Format codes for getLocation; any other value falls back to decimal degrees.
     */
    public static final int LOCATION_FMT_DD = 0;
    public static final int LOCATION_FMT_DDM = 1;
    public static final int LOCATION_FMT_DDMS = 2;

    public GeoUtils() {
        super();
    }

    /**
     * Moves the given distance due north (azimuth 0), parses the returned strings and measures the
     * great-circle distance back from the start point.
     */
    public static double convertMetersToPixels(double lat, double lon, double radiusInMeters) {
        String[] loc;
        loc = getDistanceByAzimuth(lat, lon, radiusInMeters, 0);
        double pixels = getDistance(lat, lon, Double.parseDouble(loc[0]), Double.parseDouble(loc[1]));
        return pixels;
    }


    /**
     * Returns the first address line and locality of the nearest Geocoder match, or an empty
     * string when there is no match or any exception is thrown.
     */
    public static String GetCityName(double latitude, double longitude, Context mContext) {
        String location = "";
        try {
            Geocoder gcd = new Geocoder(mContext, Locale.getDefault());
            List<Address> addresses = gcd.getFromLocation(latitude, longitude, 1);
            if (addresses != null && addresses.size() > 0) {
                Address address = addresses.get(0);
                location = address.getAddressLine(0) + ", " + address.getLocality();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        return location;
    }

    /**
     * Drops the sign so only the magnitude is printed; getLocation shows the sign as N/S or E/W.
     */
    public static String getDD(double coord, Context mContext) {
        if (coord < 0) {
            coord *= -1;
        }
        DecimalFormat df = new DecimalFormat(mContext.getString(R.string.deg_format));
        return String.format(mContext.getString(R.string.dd_format), df.format(coord));
    }


    /**
     * Example: -12.5 becomes 12.5, giving 12 degrees and 0.5 * 60 = 30 minutes.
     */
    public static String getDDM(double coord, Context mContext) {
        if (coord < 0) {
            coord *= -1;
        }

        int deg = (int) Math.floor(coord);
        coord -= deg;
        coord *= 60;
        DecimalFormat df = new DecimalFormat(mContext.getString(R.string.min_format));
        return String.format(mContext.getString(R.string.ddm_format), deg, df.format(coord));
    }


    /**
     * Example: 12.5125 gives 12 degrees, 0.5125 * 60 = 30.75 so 30 minutes, then 0.75 * 60 = 45
     * seconds.
     */
    public static String getDDMS(double coord, Context mContext) {
        if (coord < 0) {
            coord *= -1;
        }

        int deg = (int) Math.floor(coord);
        coord -= deg;
        coord *= 60;
        int min = (int) Math.floor(coord);
        coord -= min;
        coord *= 60;
        DecimalFormat df = new DecimalFormat(mContext.getString(R.string.sec_format));
        return String.format(mContext.getString(R.string.ddms_format), deg, min, df.format(coord));
    }

    /**
     * Example: two equator points 1 degree apart give acos(cos 1°) = 0.01745 rad, times 6371 is
     * about 111.2 km.
     */
    public static double getDistance(double lat1, double lon1, double lat2, double lon2) {

        double lat1rad = lat1 * DE2RA;
        double lat2rad = lat2 * DE2RA;

        // Calculate longitude difference
        double dLon = lon1 * DE2RA - lon2 * DE2RA;

        // return the Great Circle Distance between two points; rounding can push the cosine of
        // two equal points just above 1, which is taken as 1
        return AVG_ERAD * Math.acos(Math.min(1.0,
                Math.sin(lat1rad) * Math.sin(lat2rad)
                        + Math.cos(lat1rad) * Math.cos(lat2rad)
                        * Math.cos(dLon)
        ));

    }


    /**
     * Location.distanceBetween writes the distance in metres into results[0], so this returns
     * metres, unlike getDistance.
     */
    public static float getDistance2(double lat1, double lon1, double lat2, double lon2) {
        float[] results = new float[99];
        Location.distanceBetween(lat1, lon1, lat2, lon2, results);
        return results[0];

    }

    /**
     * Example: from latitude 0 with azimuth 0 and 111.19 km, the angular distance is 0.01745 rad,
     * varphi is 89°, giving latitude 1° and no longitude change.
     */
    public static String[] getDistanceByAzimuth(double lat1, double lon1, double distance, double azimuth) {

        String[] arr = new String[2];

        // A single +360 only normalizes azimuths down to -360.
        if (azimuth < 0)
            azimuth += 360;
            // Compute required trigonometric values
        double sKm = (distance) / AVG_ERAD; // distance angular
        double sbBE = sKm;

        double sSinBE = Math.sin(sbBE);
        double sCosBE = Math.cos(sbBE);

        // Uses the start point's colatitude (90 - lat1); varphi then is the destination's
        // colatitude, so latitude is 90° minus it.
        double sSinAE = Math.sin(DE2RA * (90 - lat1));
        double sCosAE = Math.cos(DE2RA * (90 - lat1));

        // Calculate angular distance varphi
        double varphi = Math.acos(sSinAE * sSinBE * Math.cos(DE2RA * azimuth)
                + sCosAE * sCosBE);

        // Calculate longitude angle variation (or longitude)
        double dLon = Math.asin(Math.sin(DE2RA * azimuth) * sSinBE / Math.sin(varphi));

        // Calculate latitude
        double lat = (PI / 2 - varphi) * RA2DE;
        double lon = lon1 + (dLon * RA2DE);

        arr[0] = String.valueOf(lat);
        arr[1] = String.valueOf(lon);
        return arr;

    }

      public static String getLocation(double lat, double lon, int mLocationFmt, Context mContext) {
        StringBuilder location = new StringBuilder();
        String latString;
        String lonString;

        switch (mLocationFmt) {
            case LOCATION_FMT_DD:
            default:
                latString = getDD(lat,mContext);
                lonString = getDD(lon,mContext);
                break;
            case LOCATION_FMT_DDM:
                latString = getDDM(lat,mContext);
                lonString = getDDM(lon,mContext);
                break;
            case LOCATION_FMT_DDMS:
                latString = getDDMS(lat,mContext);
                lonString = getDDMS(lon,mContext);
                break;
        }
        location.append(latString);
        // Zero latitude or longitude is labelled S or W because only strictly positive values get
        // N or E.
        if (lat > 0) {
            location.append("N");
        } else {
            location.append("S");
        }
        location.append(", ");

        location.append(lonString);
        if (lon > 0) {
            location.append("E");
        } else {
            location.append("W");
        }

        return location.toString();
    }

}
