/*
 * Tests how EnsoLocationEngine picks providers against Robolectric's shadow LocationManager, and
 * what it does with incoming fixes. Starting for low battery prefers the network provider when it
 * is enabled, and starting for best accuracy prefers GPS. Each start swaps out the previous
 * listener, and with no provider enabled both starts return false. Simulated fixes update the
 * stored location, reach the callback and produce a bearing once there are two.
 */
package com.ixsania.plugins.ensoservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class EnsoLocationEngineTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private final ShadowLocationManager locations =
			shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));

	/**
	 * Counts the registered listeners per provider, so a swap shows up as one count dropping to 0.
	 */
	private void assertListening(int gps, int network) {
		assertEquals(gps, locations.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
		assertEquals(network, locations.getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).size());
	}

	/**
	 * A GPS fix stamped with the current time. EnsoServiceTest reuses it.
	 */
	static Location fix(double latitude, double longitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setTime(System.currentTimeMillis());
		return location;
	}

	@Test
	public void lowBatteryPrefersNetworkAndBestAccuracyPrefersGps() {
		EnsoLocationEngine engine = new EnsoLocationEngine(context, 1000, 1);
		// gps on, network off
		assertTrue(engine.startForLowBat());
		assertListening(1, 0);

		locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		assertTrue(engine.startForLowBat());
		// With network enabled, the low-battery start moves to it and leaves no GPS listener
		// behind.
		assertListening(0, 1);

		assertTrue(engine.startForBestAccuracy());
		assertListening(1, 0);

		locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		EnsoLocationEngine none = new EnsoLocationEngine(context);
		// A second engine with both providers disabled cannot start in either mode.
		assertFalse(none.startForLowBat());
		assertFalse(none.startForBestAccuracy());
		// gps was switched off while engine listened to it
		shadowOf(Looper.getMainLooper()).idle();
		// Stopping clears every listener, including the GPS one registered before the provider was
		// turned off.
		engine.stopAllListeners();
		assertListening(0, 0);
	}

	@Test
	public void fixesGiveTheLocationAndTheBearingBetweenThem() {
		EnsoLocationEngine engine = new EnsoLocationEngine(context);
		final EnsoLocation[] reported = new EnsoLocation[1];
		engine.setCallback(location -> reported[0] = location);
		engine.startForBestAccuracy();

		locations.simulateLocation(fix(38.7369, -9.1427));
		shadowOf(Looper.getMainLooper()).idle();
		// A single fix gives no bearing yet.
		assertNull(engine.getBearing());
		locations.simulateLocation(fix(38.7469, -9.1427));
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(38.7469, engine.getEnsoLocation().getLatitude(), 1e-9);
		assertEquals(38.7469, reported[0].getLatitude(), 1e-9);
		// The second fix is 0.01° further north at the same longitude, so the bearing between the
		// two is 0°, due north.
		assertEquals(0f, engine.getBearing(), 0.01f);
	}
}
