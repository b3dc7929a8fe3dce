/*
 * An immutable latitude and longitude pair in whole microdegrees, built from scaled integers or
 * from degrees.
 */
package com.s0l.netmon.tools;

/**
 * A position kept in microdegrees (degrees * 1E6).
 */
public class GeoPoint {
	private final int latitudeE6;
	private final int longitudeE6;

	public GeoPoint(int latitudeE6, int longitudeE6) {
		this.latitudeE6 = latitudeE6;
		this.longitudeE6 = longitudeE6;
	}

	public GeoPoint(double latitude, double longitude) {
		// The cast truncates toward zero: 1.5E-6 degrees gives 1, and -1.5E-6 gives -1.
		this((int) (latitude * 1E6), (int) (longitude * 1E6));
	}

	public int getLatitudeE6() {
		return latitudeE6;
	}

	public int getLongitudeE6() {
		return longitudeE6;
	}
}
