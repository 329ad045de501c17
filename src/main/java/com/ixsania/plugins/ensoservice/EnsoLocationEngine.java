/*
 * Drives two EnsoLocationListener instances, one for the "gps" provider and one for the "network"
 * provider, and lets callers start, stop or choose between them. Location and bearing reads prefer
 * the GPS listener while it is enabled and fall back to the network listener's last value. The two
 * start-for methods each treat one provider as preferred: they stop the other if the preferred one
 * came up, and start the other only when the preferred one could not be enabled.
 */
package com.ixsania.plugins.ensoservice;

import android.content.Context;

/**
 * EnsoLocationEngine
 * 
 * 
 */
public class EnsoLocationEngine {

  private EnsoLocationListener locationListenerGPS     = null;
  private EnsoLocationListener locationListenerNetwork = null;
  /**
   * constructor
   */
  public EnsoLocationEngine(Context context) {
    // Both listeners begin with no callback and 0/0 settings; nothing is requested from the system
    // until a start method runs.
    locationListenerGPS     = new EnsoLocationListener("gps",null, context);  	    
    locationListenerNetwork = new EnsoLocationListener("network",null, context);
  }
  
  /**
   * constructor
   */
  public EnsoLocationEngine(Context context, int minUpdateTime, int minPositionChange) {
    this(context);
    // The new settings only matter on the next startProvider, because requestLocationUpdates reads
    // them at that point.
    locationListenerGPS.setSettings(minUpdateTime,minPositionChange);
    locationListenerNetwork.setSettings(minUpdateTime,minPositionChange);
  }
  

  public boolean stopAllListeners(){
    return  stopListeners(true, true);
  }

  public boolean stopListeners(boolean stopGpsProvider, boolean stopNetworkProvider){
    if(stopGpsProvider)
      locationListenerGPS.stopProvider();
    if(stopNetworkProvider)
      locationListenerNetwork.stopProvider();

    return true;
  }

  public boolean startAllListeners(){
    return  startListeners(true, true);
  }
  public boolean startListeners(boolean useGpsProvider, boolean useNetworkProvider){
    if(useGpsProvider)
      locationListenerGPS.startProvider();
    if(useNetworkProvider)
      locationListenerNetwork.startProvider();
    return true;
  }
  
  /**
   * Unlike startListeners, a false flag actively stops that provider, so this call sets the exact
   * on/off state of both.
   */
  public boolean setListeners(boolean useGpsProvider, boolean useNetworkProvider){
    if(useGpsProvider)
      locationListenerGPS.startProvider();
    else
      locationListenerGPS.stopProvider();
    if(useNetworkProvider)
      locationListenerNetwork.startProvider();
    else
      locationListenerNetwork.stopProvider();
      
    return true;
  }
  
  
  /**
   * setCallback
   * 
   * @param ensoLocationCallback
   */
  public void setCallback(final EnsoLocationCallback ensoLocationCallback) {
    if(locationListenerGPS!=null)
      locationListenerGPS.setCallback(ensoLocationCallback);
    if(locationListenerNetwork!=null)
      locationListenerNetwork.setCallback(ensoLocationCallback);
  }

  /**
   * getEnsoLocation
   * 
   * @return EnsoLocation
   */
  public EnsoLocation getEnsoLocation() {
    // The network value is used when GPS is disabled or has no fix yet; stopping a listener does
    // not clear its last location, so that value can be old.
    EnsoLocation location = null;
    
      //get from gps
      if( locationListenerGPS.isEnabled())
        location=locationListenerGPS.getEnsoLocation();
      
      //nothing from gps, get from network
      if(location==null)
        location=locationListenerNetwork.getEnsoLocation();
    
      return location;
  }
  
  /**
   * startForBestAccuracy
   * 
   * @return boolean
   */
  public boolean startForBestAccuracy() {
    // Example: GPS on in the device settings means GPS starts, network is stopped, and the result
    // is true. GPS off means network is started only if not already enabled and its result is
    // returned, so a network listener that was already running gives false.
    boolean ret=false;
    
    //in case gps not manually started
    if(locationListenerGPS!=null && !locationListenerGPS.isEnabled())
      locationListenerGPS.startProvider();
    
    //gps, preferred
    if(locationListenerGPS!=null && locationListenerGPS.isEnabled())
    {
      ret=true;

      //network started, stop it by choice
      if(locationListenerNetwork!=null && locationListenerNetwork.isEnabled())
        locationListenerNetwork.stopProvider();
    }
    else
    //no gps, try network, not preferred
    {
      //in case network not manually started
      if(locationListenerNetwork!=null && !locationListenerNetwork.isEnabled())
        ret=locationListenerNetwork.startProvider();
    }

    return ret;
  }
  
  /**
   * startForLowBat
   * 
   * @return boolean
   */
  public boolean startForLowBat() {
    // Mirror of startForBestAccuracy, with network preferred and GPS as the fallback.
    boolean ret=false;
    
    //in case network not manually started
    if(locationListenerNetwork!=null && !locationListenerNetwork.isEnabled())
      locationListenerNetwork.startProvider();
    
    //network, preferred
    if(locationListenerNetwork!=null && locationListenerNetwork.isEnabled())
    {
      ret=true;

      //gps started, stop it by choice
      if(locationListenerGPS!=null && locationListenerGPS.isEnabled())
        locationListenerGPS.stopProvider();
    }
    else
    {
      //in case gps not manually started
      if(locationListenerGPS!=null && !locationListenerGPS.isEnabled())
        ret=locationListenerGPS.startProvider();
    }

    return ret;
  }

  /**
   * get Bearing
   * 
   */
  
  public Float getBearing() {
    // Uses the same fallback order as getEnsoLocation; the result is null until a listener has
    // seen two fixes.
    Float bearing=null;
    
    // gps first
    if (locationListenerGPS.isEnabled())
      bearing = locationListenerGPS.getBearing();
    
      //nothing from gps, get from network
      if(bearing==null)
        bearing=locationListenerNetwork.getBearing();

      return bearing;
  }

}
