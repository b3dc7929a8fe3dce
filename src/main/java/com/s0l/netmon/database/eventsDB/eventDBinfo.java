/*
 * Holds one events row as strings, as built by EventsDBAdapter.searchEvents from a cursor. The
 * radius field carries the search radius passed to that query rather than a per-row distance. The
 * date field holds the insertion time as epoch milliseconds in text form, which getDate and getId2
 * parse back.
 */
package com.s0l.netmon.database.eventsDB;

import java.util.Date;

public class eventDBinfo implements Comparable<Object>
{

	// ===========================================================
	// Fields
	// ===========================================================
	private Integer Id;
	private String event, latitude, longitude, address, radius_km, misk, date;

	// ===========================================================
	// Constructors
	// ===========================================================
	public eventDBinfo(Integer Id_, String event_, String latitude_, String longitude_, String radius_km_,
			String address_, final String misk_, String date_)
	{
		super();
		event = event_;
		latitude = latitude_;
		longitude = longitude_;
		address = address_;
		misk = misk_;
		radius_km = radius_km_;
		Id = Id_;
		date = date_;
	}

	/**
	 * Compares the radius as a number with the other's getDistance(). Passing anything but an
	 * eventDBinfo throws ClassCastException.
	 */
	@Override
	public int compareTo(Object cellDB_obj)
	{
		return Double.valueOf(this.radius_km).compareTo(Double.valueOf(((eventDBinfo) cellDB_obj).getDistance()));
	}

	// ===========================================================
	// Getter & Setter
	// ===========================================================
	public String getAddress()
	{
		return address;
	}

	public Date getDate()
	{
		Date date_return = new Date();
		// Long.valueOf throws NumberFormatException if date is null or not numeric.
		date_return.setTime(Long.valueOf(date));

		return date_return;
	}

	public String getDistance()
	{
		return radius_km;
	}

	public String getEvent()
	{
		return event;
	}

	public int getId()
	{
		// Unboxes Id, so a null Id throws NullPointerException.
		return Id;
	}

	public long getId2()
	{
		// Returns the insertion time parsed from date, not the row id.
		return Long.valueOf(date);
	}

	public String getLat()
	{
		return latitude;
	}

	public String getLon()
	{
		return longitude;
	}

	public String getMisk()
	{
		return misk;
	}

	// ===========================================================
	// Methods for/from SuperClass/Interfaces
	// ===========================================================

	@Override
	public String toString()
	{
		// Leaves out id, address, misk and date.
		return "event " + this.event + "\nlatitude " + this.latitude + "\nlongitude " + this.longitude
				+ "\nradius_km " + this.radius_km + "\n";
	}

}
