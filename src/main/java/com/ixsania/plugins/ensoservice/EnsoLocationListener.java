/*
 * Ties one named Android location provider to the engine. It registers itself with LocationManager
 * when started, keeps the latest fix as an EnsoLocation, derives a bearing from movement, and
 * passes each fix to an optional callback. The enabled flag is set by start and stop, and it also
 * follows the system's enable and disable events for this provider name.
 */
package com.ixsania.plugins.ensoservice;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

public class EnsoLocationListener implements LocationListener {

    private LocationManager     locationManager;
    private EnsoLocationCallback ensoLocationCallback;
    private boolean             enabled = false;
    private EnsoLocation        ensoLocation = null;
    private Float               bearing = null;
    /**
     * Anchor point for bearing updates; the bearing is recomputed only after moving more than 10
     * metres from it.
     */
    private EnsoLocation        bearingLastLocation = null;
    private String              providerName="";
    //update parameters
    private int                 minUpdateTime;
    /**
     * Together with minUpdateTime, this is passed as is to requestLocationUpdates as the minimum
     * milliseconds and metres between updates.
     */
    private int                 minPositionChange;


    
    /**
     * Constructor
     */
    public EnsoLocationListener(String aProviderName, EnsoLocationCallback aEnsoLocationCallback, Context context) {
        locationManager = (LocationManager) context.getSystemService (Context.LOCATION_SERVICE); 
        providerName = aProviderName;
        ensoLocationCallback = aEnsoLocationCallback;
        setSettings(0,0);
    }

    public boolean setSettings(int aMinUpdateTime, int aMinPositionChange ){
      minUpdateTime     = aMinUpdateTime;
      minPositionChange = aMinPositionChange;
      return true;
    }
    
    public boolean startProvider(){
      boolean ret=false;
      // If the provider is switched off in the system, no updates are requested, enabled stays
      // false and false is returned.
      if (locationManager == null) 
        enabled=false;
      else if(!locationManager.isProviderEnabled(providerName))
        enabled=false;
      else {
        locationManager.requestLocationUpdates(providerName, minUpdateTime, minPositionChange, this);
        enabled=true;
        ret=true;
      }
      return ret;
    }
    public boolean stopProvider(){
      boolean ret=false;
      if (locationManager == null)
        enabled=false;
      else {
        // Unregisters this listener from every provider it was registered with on this manager.
        locationManager.removeUpdates(this);
        enabled=false;
        ret=true;      
      }
      return ret;
    }

    public EnsoLocation getEnsoLocation() {
      return this.ensoLocation;
    }
    
    public void setEnsoLocation(EnsoLocation location) {
      this.ensoLocation = location;
    }

    public Float getBearing() {
      return this.bearing;
    }
    
    public void setBearing(Float bearing) {
      this.bearing = bearing;
    }
    
    /**
    * isEnabled 
    */
    public boolean isEnabled(){
        return enabled;
      }

    
    /**
     * Locationlistener method implementations
     */
    @Override
    public void onLocationChanged(Location location) {
      EnsoLocation currentLocation = new EnsoLocation(location.getLatitude(),
                                                      location.getLongitude(),
                                                      location.getAccuracy());
     
      //set bearing for the new location
      if(ensoLocation!=null && (bearingLastLocation==null || currentLocation.distanceTo(bearingLastLocation) > 10))
      {
        // The first fix sets no bearing. Later, moving 4 m from the anchor keeps the old bearing,
        // while moving 12 m takes the bearing from the previous fix and moves the anchor here.
        this.setBearing(ensoLocation.bearingTo(currentLocation));
        bearingLastLocation=new EnsoLocation(currentLocation);
      }
      
      // The previous fix is replaced only after the bearing has been taken from it.
      ensoLocation = currentLocation;
      
      // callback
      if(ensoLocationCallback!=null)
        ensoLocationCallback.onLocationChange(currentLocation);
    } 

    public void setCallback(final EnsoLocationCallback aEnsoLocationCallback){
        ensoLocationCallback = aEnsoLocationCallback;
    }


    @Override
    public void onProviderDisabled(String provider) {
        // Events for other provider names are ignored; the flag change alone neither adds nor
        // removes the update request.
        if(providerName.equals(provider)){
            enabled=false;
        }
    } 

    @Override
    public void onProviderEnabled(String provider) {
        if(providerName.equals(provider)){
            enabled=true;
        }
    }   

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

}
