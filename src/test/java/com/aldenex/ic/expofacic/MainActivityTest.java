/*
 * Robolectric tests for the app's startup wiring. Starting MainActivity must load the bundled
 * start page into its web view and leave exactly one repeating wakeup alarm aimed at EnsoService.
 * The boot broadcast receiver must set the same alarm, and the shared assertServiceScheduled check
 * covers both cases.
 */
package com.aldenex.ic.expofacic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.webkit.WebView;

import com.ixsania.plugins.ensoservice.EnsoService;
import com.ixsania.plugins.ensoservice.EnsoServiceBroadCastReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * `since` is the elapsed time taken before scheduling. The trigger has to fall between since +
	 * 10 s and now + 10 s, which proves it was set 10 s after the scheduling moment. It must also
	 * repeat every 60 s and be the only alarm.
	 */
	static void assertServiceScheduled(Context context, long since) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		assertEquals(1, shadowOf(am).getScheduledAlarms().size());
		ScheduledAlarm alarm = shadowOf(am).getNextScheduledAlarm();
		assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
		assertTrue(alarm.getTriggerAtMs() >= since + 10000L);
		assertTrue(alarm.getTriggerAtMs() <= SystemClock.elapsedRealtime() + 10000L);
		assertEquals(60000L, alarm.getIntervalMs());
		// The alarm's PendingIntent holds the intent it will fire, so its component must name
		// EnsoService.
		Intent service = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(EnsoService.class.getName(), service.getComponent().getClassName());
	}

	@Test
	public void startLoadsTheStartPageAndSchedulesTheService() throws Exception {
		// This is read before the activity is built so that the lower bound in
		// assertServiceScheduled covers the moment the alarm is set.
		long since = SystemClock.elapsedRealtime();
		MainActivity activity = new WebSide().activity;

		assertEquals("https://localhost/index.html", shadowOf((WebView) activity.findViewById(100)).getLastLoadedUrl());
		// The "\\Z" delimiter makes next() return the whole asset in one piece.
		assertTrue(new Scanner(activity.getAssets().open("www/index.html")).useDelimiter("\\Z").next().contains("<html>"));
		assertServiceScheduled(activity, since);
	}

	@Test
	public void bootSetsTheSameAlarm() {
		Context context = RuntimeEnvironment.getApplication();
		new EnsoServiceBroadCastReceiver().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
		// The time is read after onReceive, so this passes only if elapsed time did not move
		// during the call. The trigger is then exactly that time plus 10 s.
		assertServiceScheduled(context, SystemClock.elapsedRealtime());
	}
}
