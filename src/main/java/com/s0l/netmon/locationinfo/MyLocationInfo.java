/*
 * Tracks the device position from the network and GPS providers and counts visible GPS satellites.
 * The constructor gets the LocationManager and registers mReceiver for provider changes;
 * startLocation then reads the refresh interval, requests updates from both providers into one
 * MyLocationInfoListener and adds a GPS status listener. That listener records the time of the
 * last changed position, which both notMovedInAWhile and the satellite counter read. Each provider
 * change calls startLocation again, and stopLocation unregisters the receiver before removing the
 * listeners; a new start after a stop gets no provider-change restarts until InitMyLocationInfo
 * runs again.
 */
package com.s0l.netmon.locationinfo;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.s0l.netmon.R;

import java.util.List;

/**
 * 
 * This class is for getting location information from network and gps
 *
 */
public class MyLocationInfo {
   
   
   /* Location and GPS information */
   public static final long MOVEMENT_THRESHOLD_MS = 1000 * 20; /* Time elapsed to be concidered stationary, in milliseconds */
   /**
    * Refresh interval in seconds, overwritten by updateSettings on each start; it is multiplied by
    * 1000 for the update requests.
    */
   public int iLocationRefresh = 5;
   private int inFix = 0;
   private  Context mContext = null;
   private MyLocationInfoListener mLocationListener=null;
   private MyGPSListenerInfo gpsListener=null;
   public Iterable<GpsSatellite> satellites = null;
   /**
    * Time in milliseconds of the last fix whose position differed from the previous one; it stays
    * null until the first fix.
    */
   private Long lastLocationTime = null;
   private LocationManager mLocationManager= null;
   private  Location myLastLocation = null;
   private int MaxSatellites = 0;
   boolean isGPSFix = false;
   boolean isNetworkFix = false;
   /**
    * True while mReceiver is registered, so stopLocation unregisters it at most once.
    */
   private boolean gpsReceiver = false;
   /**
    * Receives each distinct location and every provider event passed on by MyLocationInfoListener.
    */
   private LocationListener extLocationListener = null;
   
   
   /* Constructor */
   public MyLocationInfo(Context ctx, LocationListener extLocationListener){
      mContext = ctx;
      mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
      this.extLocationListener = extLocationListener;
      InitMyLocationInfo();
   }
   

   /*
    * Initialise
    */
   public boolean InitMyLocationInfo(){
         mLocationListener = new MyLocationInfoListener();
         try{
             // A failure to register is only printed, and gpsReceiver then stays false, so
             // stopLocation will not try to unregister.
             mContext.registerReceiver(mReceiver, new IntentFilter("android.location.PROVIDERS_CHANGED"));
             gpsReceiver = true;
         } catch (Exception e) {
             e.printStackTrace();
         }
      return true;
   }
   
   public void startLocation(){
      if(mLocationListener == null){
         mLocationListener = new MyLocationInfoListener();
      }

      // Runs before the requests so a changed preference takes effect on every restart.
      updateSettings();
      try{
         // An IllegalArgumentException, thrown when the provider does not exist, is printed so the
         // GPS request below still runs.
         mLocationManager.requestLocationUpdates( LocationManager.NETWORK_PROVIDER, iLocationRefresh * 1000, 0,mLocationListener);
      } catch (IllegalArgumentException e) {
         e.printStackTrace();
      }
      
      try{
         mLocationManager.requestLocationUpdates( LocationManager.GPS_PROVIDER, iLocationRefresh * 1000,0,mLocationListener);
      } catch (IllegalArgumentException e) {
         e.printStackTrace();
      }
      
      // The null check stops a restart from mReceiver adding a second status listener.
      if(gpsListener == null){
         gpsListener = new MyGPSListenerInfo();
         mLocationManager.addGpsStatusListener(gpsListener);
      }
      
   }
   
   public void stopLocation(){
      // Unregistering first keeps a provider change from restarting updates during the stop.
      if(gpsReceiver){
         mContext.unregisterReceiver(mReceiver);
         gpsReceiver = false;
      }
      stopAllLocation();
   }
   
   private void stopAllLocation(){
      if(gpsListener != null){
         mLocationManager.removeGpsStatusListener(gpsListener);
         gpsListener = null;
      }
      if(mLocationListener !=null){
         // The listener object is kept, so a later startLocation reuses it.
         mLocationManager.removeUpdates(mLocationListener);  
      }    
   }
   
   public int getInFix(){
      return inFix;
   }
   
   public Location getLocation(){
      Location l = null;
      // Takes the last known fix of each enabled provider in list order; the last non-null one is
      // returned, or null if none has a fix.
      if(l==null || !(l.getProvider().equalsIgnoreCase("gps"))){
         List<String> providers =  mLocationManager.getProviders(true);
         for (String provider : providers) {
            Location lLoc = mLocationManager.getLastKnownLocation(provider);
            if (lLoc != null){
               l = lLoc;
            }
         }     
      } 
      return l;
   }
   
   public boolean isGPSOn(){
      return mLocationManager.isProviderEnabled("gps");
   }
   
   /**
    * Returns the maximum number of satellites available, in range.
    */
   public int getMaxSatellites(){
      return MaxSatellites;
   }
   
   public ContentValues getLatestDeviceLocation(){
      ContentValues deviceLocationValues = new ContentValues();
      Location loc = getLocation();
      if (loc != null){
         deviceLocationValues.put("device_latitude",loc.getLatitude());
         deviceLocationValues.put("device_longitude", loc.getLongitude());
         deviceLocationValues.put("device_position_accuracy", loc.getAccuracy());
      }
      return deviceLocationValues;
   }
   
   /**
    * Returns true if we haven't moved in a considerable amount of time
    */
   public boolean notMovedInAWhile(){
      // With no fix recorded this is true; otherwise, for example a fix 25000 ms ago exceeds the
      // 20000 ms threshold and gives true, while one 5000 ms ago gives false.
      return lastLocationTime != null && lastLocationTime > 0 ? (System.currentTimeMillis() - lastLocationTime) > MOVEMENT_THRESHOLD_MS : true;
   }
   
   /*
    * Reads the location refresh interval (in seconds) from the preferences
    */
   public void updateSettings(){
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
      // With nothing stored, the first entry of the options array is used.
      String temp = prefs.getString(mContext.getResources().getString(R.string.preference_title_location_refresh_key),
            mContext.getResources().getStringArray(R.array.array_location_refresh_options_value)[0]);
      // Only the leading number counts, so a stored value such as "10 s" sets an interval of 10.
      String[] parts = temp.toString().split(" ");
      iLocationRefresh = Integer.valueOf(parts[0]);
   }
   
   
   /**
    * Counts the satellites with a signal and those used in the fix.
    */
   private class MyGPSListenerInfo implements GpsStatus.Listener {
      
      public void onGpsStatusChanged(int event) {
         // Any exception in the block below ends the handling and leaves the last counts
         // unchanged.
         GpsStatus status = mLocationManager.getGpsStatus(null);
         
         switch (event) {
         case GpsStatus.GPS_EVENT_SATELLITE_STATUS : 
            try{
               // Counts are redone only while the last distinct fix is recent, within two refresh
               // intervals (10000 ms for an interval of 5); otherwise the previous counts stay.
               if(System.currentTimeMillis() - lastLocationTime < iLocationRefresh * 2 * 1000){
                  MaxSatellites = 0;
                  inFix = 0;
                  satellites = status.getSatellites();
                  
                  for(GpsSatellite satellitesI : satellites) {
                  // A satellite counts as in range when its signal-to-noise ratio is above zero.
                  if (satellitesI.getSnr() > 0){
                        MaxSatellites ++;
                  }
                  if(satellitesI.usedInFix()){
                        inFix ++;
                  }     
                  }
               }
            }  catch (Exception e){
                  break;
               }
            break;
         default:
            break;
         }
      }
   }
   
   private DialogInterface.OnClickListener errorYesListener = new DialogInterface.OnClickListener(){
      @Override
      public void onClick(DialogInterface arg0, int arg1) {}
   };
   
   
   private DialogInterface.OnClickListener errorNoListener = new DialogInterface.OnClickListener(){
      @Override
      public void onClick(DialogInterface arg0, int arg1) {}
   };
   
   
   public BroadcastReceiver mReceiver = new BroadcastReceiver() {

      @Override
      public void onReceive(Context context, Intent intent) {
         String locationString = intent.getAction(); 
         // Restarts location requests so a provider switched on is picked up.
         if (locationString.matches("android.location.PROVIDERS_CHANGED")){
            startLocation();
         }    
      }
   };
   
 public class MyLocationInfoListener implements LocationListener {

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    public void onLocationChanged(Location pLocation) {
        // Only a fix whose latitude or longitude differs is recorded and forwarded; an identical
        // reading leaves lastLocationTime as it was.
        if (myLastLocation == null // No last location logged
            || myLastLocation.getLongitude() != pLocation.getLongitude()
            || myLastLocation.getLatitude() != pLocation.getLatitude()) {
            // Bit pointless logging something if the location reading is identical.
            
            lastLocationTime = System.currentTimeMillis();
            
            myLastLocation = pLocation;
            extLocationListener.onLocationChanged(pLocation);
        }

    }



    public void onProviderDisabled(String provider) {
        extLocationListener.onProviderDisabled(provider);
    }


      public void onProviderEnabled(String provider) {
          extLocationListener.onProviderEnabled(provider);
      }


    public void onStatusChanged(String provider, int status, Bundle extras) {
          // OUT_OF_SERVICE from the GPS provider clears isGPSFix, and from any other provider
          // clears isNetworkFix; every status is forwarded regardless.
          switch (status){
             case LocationProvider.OUT_OF_SERVICE:
                if(provider.equalsIgnoreCase(LocationManager.GPS_PROVIDER)){
                   isGPSFix =false;
                   }
                else{
                   isNetworkFix = false;
                   }
                break;
             }
          extLocationListener.onStatusChanged(provider, status, extras);
    }
   }


}
