/*
 * On any broadcast it receives, schedules EnsoService to start about 10 s later and then roughly
 * every 60 s.
 */
package com.ixsania.plugins.ensoservice;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

public class EnsoServiceBroadCastReceiver extends BroadcastReceiver {
	    
	@Override
	public void onReceive(Context context, Intent intent ) {
		Intent intentToFire = new Intent(context, EnsoService.class);
		PendingIntent pi = PendingIntent.getService(context, 0, intentToFire, 0);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// The same intent and request code 0 give an equal PendingIntent, so cancel clears the
		// earlier schedule before the new one is set.
		am.cancel(pi);
		am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, 
    		SystemClock.elapsedRealtime()+10000, 60000, pi); 
	}
}
