package com.ixsania.plugins.ensoservice;

/**
 * EnsoLocationCallback
 * 
 */
public interface EnsoLocationCallback {
    
    /**
     * The call back function that will be called when the location changes
     * @param ensoLocation
     *            -- location
     */
    public void onLocationChange(EnsoLocation ensoLocation);
    
}
