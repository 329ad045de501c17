/*
 * A serializable point made of latitude, longitude and accuracy, stamped with the time it was last
 * set. Every constructor and every setter restamps the time with EnsoShared.nowMillis, so the
 * timestamp tracks the latest change rather than when the fix was taken. Distance and bearing copy
 * both points into Android Location objects and let them do the maths.
 */
package com.ixsania.plugins.ensoservice;

import android.location.Location;

import java.io.Serializable;

public class EnsoLocation implements Serializable {
  
  private static final long serialVersionUID = 1L;
  private double latitude;
  private double longitude;
  private double accuracy;
  private long   timestamp;
  
  public EnsoLocation(double latitude, double longitude, double accuracy) {
    super();
    this.latitude = latitude;
    this.longitude = longitude;
    this.accuracy = accuracy;
    this.setTimestamp(EnsoShared.nowMillis());
  }

  /**
   * The copy takes the source's coordinates and accuracy but gets a fresh timestamp, not the
   * source's.
   */
  public EnsoLocation(EnsoLocation ensoLocation) {
    super();
    this.latitude = ensoLocation.getLatitude();
    this.longitude = ensoLocation.getLongitude();
    this.accuracy = ensoLocation.getAccuracy();
    this.setTimestamp(EnsoShared.nowMillis());
  }

  /**
   * Accuracy is left at 0.0 here.
   */
  public EnsoLocation(double latitude, double longitude) {
    super();
    this.latitude = latitude;
    this.longitude = longitude;
    this.setTimestamp(EnsoShared.nowMillis());
  }

  public double getLatitude() {
    return latitude;
  }
  
  public void setLatitude(double latitude) {
    this.latitude = latitude;
    this.setTimestamp(EnsoShared.nowMillis());
  }
  
  public double getLongitude() {
    return longitude;
  }
  
  public void setLongitude(double longitude) {
    this.longitude = longitude;
    this.setTimestamp(EnsoShared.nowMillis());
  }
  
  public double getAccuracy() {
    return accuracy;
  }
  
  public void setAccuracy(double accuracy) {
    this.accuracy = accuracy;
    this.setTimestamp(EnsoShared.nowMillis());
  }

  @Override
  public String toString(){
    return this.getLatitude() + " "+ 
           this.getLongitude() +" "+ 
           this.getAccuracy();
  }

  public long getTimestamp() {
    return timestamp;
  }

  public void setTimestamp(long timestamp) {
    this.timestamp = timestamp;
  }
  
  public float distanceTo(EnsoLocation dest){
    // The provider string is empty because only the coordinates are used; the result is in metres.
    Location source      = new Location(""); 
    Location destination = new Location(""); 
    source.setLatitude(latitude);
    source.setLongitude(longitude);
    destination.setLatitude(dest.getLatitude());
    destination.setLongitude(dest.getLongitude());
    
    return source.distanceTo(destination);

    
  }
  /**
   * Gives the initial bearing in degrees east of true north from this point to dest, as
   * Location.bearingTo computes it.
   */
  public float bearingTo(EnsoLocation dest){
    Location source      = new Location(""); 
    Location destination = new Location(""); 
    source.setLatitude(latitude);
    source.setLongitude(longitude);
    destination.setLatitude(dest.getLatitude());
    destination.setLongitude(dest.getLongitude());
    
    return source.bearingTo(destination);

  }
  
}
