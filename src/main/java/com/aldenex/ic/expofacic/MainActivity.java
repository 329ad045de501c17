package com.aldenex.ic.expofacic;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;

import com.ixsania.plugins.ensoservice.EnsoService;

import org.apache.cordova.CordovaActivity;

/**
 * This class overrides initial CordovaActivity, loads the app and schedules the EnsoService.
 */
  public class MainActivity extends CordovaActivity 
  {
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        
        loadUrl(launchUrl);
        
     // Define and start process intent
     		Intent serviceIntent = new Intent(this, EnsoService.class);
     		// The same intent and request code each launch give a matching PendingIntent, so
     		// cancel below removes the earlier schedule.
     		PendingIntent pendingIntent = PendingIntent.getService(this, 0, serviceIntent, 0);
     		
     		// Replace any previously scheduled run of the process intent
     		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
     		am.cancel(pendingIntent);
     		
     		// Inexact, so the system may shift runs to batch them. Elapsed realtime keeps counting
     		// while asleep, and WAKEUP wakes the device.
     		am.setInexactRepeating(
     				AlarmManager.ELAPSED_REALTIME_WAKEUP,
     				// First run after 10 secs
     				SystemClock.elapsedRealtime() + 10000L, 
     				// Repeat each minute
     				60000L ,
     				pendingIntent);
        
    }
}
