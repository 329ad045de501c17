/*
 * End-to-end tests of the background service. Friend-finder projects are written through WebSide,
 * then EnsoService is started from the alarm's intent. It polls a FriendFinderServer backed by a
 * JSON store file at the URL set in the "enso.rest.url" system property. The tests check one
 * notification per matching request, that token files refused by the server are deleted while a
 * 500 keeps them, and what ServiceLaunchActivity writes when a notification opens it. They also
 * check that destroy ends the polling and that a location goes only to a request whose project
 * anchor is near the fix.
 */
package com.ixsania.plugins.ensoservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;

import com.aldenex.ic.expofacic.WebSide;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import rest.FriendFinderServer;

@RunWith(RobolectricTestRunner.class)
public class EnsoServiceTest {

	private static final String SECRET = "test-secret-0001";
	/**
	 * Read once when the class loads, so all tokens in a test share one issue time.
	 */
	private static final long NOW = EnsoShared.now();

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private File store;
	private FriendFinderServer server;
	private final WebSide web = new WebSide();
	private final File projects = new File(web.activity.getFilesDir(), "ic-projects");

	/**
	 * The store maps owner "owner" to SECRET and holds the given requests. The property points the
	 * service at this server and is cleared after each test.
	 */
	private void startServer(String requests) throws Exception {
		store = tmp.newFile("store.json");
		Files.write(store.toPath(), ("{\"owners\":{\"owner\":\"" + SECRET + "\"},\"requests\":" + requests + "}").getBytes());
		server = new FriendFinderServer(0, store);
		System.setProperty("enso.rest.url", "http://127.0.0.1:" + server.getPort() + "/api/index.php/");
	}

	@After
	public void stopServer() {
		if (server != null) {
			server.stop();
		}
		System.clearProperty("enso.rest.url");
	}

	/**
	 * Checks the condition every 100 ms until it holds or the time runs out, then asserts it one
	 * last time.
	 */
	private static void await(long millis, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!condition.call() && System.currentTimeMillis() < end) {
			Thread.sleep(100);
		}
		assertTrue(condition.call());
	}

	/**
	 * Reads the store file fresh each time to see what the server has written into request number
	 * `index`.
	 */
	private JSONObject request(int index) throws Exception {
		return new JSONObject(new String(Files.readAllBytes(store.toPath()))).getJSONArray("requests").getJSONObject(index);
	}

	@Test
	public void pollNotifiesEachEntryDropsRefusedTokensAndTheNotificationOpensTheApp() throws Exception {
		// Request 0: 200 asks 100, the p1 user. Request 1: 100 asked 300 and already has a
		// location. Request 2: 200 asks 400, the p2 user.
		startServer("[{\"sender\":\"200\",\"receiver\":\"100\"},"
				+ "{\"sender\":\"100\",\"receiver\":\"300\",\"latitude\":\"1.0\",\"longitude\":\"2.0\"},"
				+ "{\"sender\":\"200\",\"receiver\":\"400\"}]");
		web.writeFriendFinderProject("p1", "i1", "0", "0", WebSide.networkToken("owner", SECRET, NOW, 3600), SECRET, "100");
		web.writeFriendFinderProject("p2", "i4", "0", "0", WebSide.networkToken("owner", SECRET, NOW, 3600), SECRET, "400");
		// The expired token was issued two hours ago with a 60 s duration. The "unknown" one is
		// owned by "stranger", who is not in the store's owners.
		web.writeFriendFinderProject("expired", "i2", "0", "0", WebSide.networkToken("owner", SECRET, NOW - 7200, 60), SECRET, "100");
		web.writeFriendFinderProject("unknown", "i3", "0", "0", WebSide.networkToken("stranger", SECRET, NOW, 3600), SECRET, "100");
		final File expired = new File(projects, "expired/generics/base/ensotoken.icinfo");
		final File unknown = new File(projects, "unknown/generics/base/ensotoken.icinfo");
		assertTrue(expired.isFile() && unknown.isFile());

		web.startServiceAsTheAlarmDoes();
		final NotificationManager nm = (NotificationManager) web.activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// The three notifications are p1/200 as receiver, p1/300 as answered sender and p2/200.
		// Meanwhile both refused token files are deleted, but p1's token file is kept.
		await(10000, () -> shadowOf(nm).size() == 3 && !expired.exists() && !unknown.exists());
		assertTrue(new File(projects, "p1/generics/base/ensotoken.icinfo").isFile());

		Map<String, Notification> byEntry = new HashMap<>();
		for (Notification notification : shadowOf(nm).getAllNotifications()) {
			Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
			// The key is the project id and the target user id, so a duplicate notification would
			// shrink the map below 3.
			byEntry.put(intent.getStringExtra("projectIdNotify") + "/" + intent.getLongExtra("targetId", 0), notification);
		}
		assertEquals(3, byEntry.size());
		Notification asked = byEntry.get("p1/200");
		Notification answered = byEntry.get("p1/300");
		assertEquals("Um amigo deseja saber a tua localiza\u00e7\u00e3o.", shadowOf(asked).getContentText());
		assertEquals("O teu amigo j\u00e1 respondeu ao teu pedido.", shadowOf(answered).getContentText());
		Intent open = shadowOf(asked.contentIntent).getSavedIntent();
		assertEquals(ServiceLaunchActivity.class.getName(), open.getComponent().getClassName());
		// The asked notification is for the receiver, so asSender is false. The answered one,
		// checked below, is for the sender, so it is true.
		assertFalse(open.getBooleanExtra("asSender", true));
		assertEquals("i1", open.getStringExtra("instanceId"));
		assertTrue(shadowOf(answered.contentIntent).getSavedIntent().getBooleanExtra("asSender", false));
		assertEquals("i4", shadowOf(byEntry.get("p2/200").contentIntent).getSavedIntent().getStringExtra("instanceId"));

		// Opening the app from the notification writes the entry into friendFinderNotify.icinfo
		// under the project's generics/base.
		ActivityController<ServiceLaunchActivity> launch = Robolectric.buildActivity(ServiceLaunchActivity.class, open).setup();
		File notify = new File(projects, "p1/generics/base/friendFinderNotify.icinfo");
		assertEquals("{\"targetId\":200,\"asSender\":false,\"instanceId\":\"i1\"}",
				new String(Files.readAllBytes(notify.toPath()), "UTF-8"));
		assertTrue(notify.delete());
		// Pausing and resuming must not write the file again.
		launch.pause().resume();
		assertFalse(notify.exists());
	}

	/**
	 * Counts live threads running code of EnsoService's first anonymous class, which is the
	 * polling code.
	 */
	private static long pollThreads() {
		return Thread.getAllStackTraces().keySet().stream().filter(thread -> Arrays.stream(thread.getStackTrace())
				.anyMatch(frame -> frame.getClassName().equals(EnsoService.class.getName() + "$1"))).count();
	}

	@Test
	public void serverErrorKeepsTheTokenAndDestroyStopsThePolling() throws Exception {
		CountDownLatch asked = new CountDownLatch(1);
		// Every request gets a 500 with no body, and the latch records that the service called at
		// least once.
		HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		failing.createContext("/", exchange -> {
			exchange.sendResponseHeaders(500, -1);
			exchange.close();
			asked.countDown();
		});
		failing.start();
		System.setProperty("enso.rest.url", "http://127.0.0.1:" + failing.getAddress().getPort() + "/api/index.php/");
		web.writeFriendFinderProject("p1", "i1", "0", "0", WebSide.networkToken("owner", SECRET, NOW, 3600), SECRET, "100");
		// Baseline count of poller threads, so threads left by earlier tests do not count.
		long pollers = pollThreads();
		ServiceController<EnsoService> service = web.startServiceAsTheAlarmDoes();
		assertTrue(asked.await(10, TimeUnit.SECONDS));
		// This gives the service time to handle the 500 before the token file is checked.
		Thread.sleep(500);
		failing.stop(0);
		assertTrue(new File(projects, "p1/generics/base/ensotoken.icinfo").isFile());

		service.destroy();
		// After destroy, the poller threads must go back to the baseline within 5 s.
		await(5000, () -> pollThreads() == pollers);
	}

	@Test
	public void launchRefusesAProjectOutsideTheProjects() throws Exception {
		// "../p1" would resolve to filesDir/p1, outside ic-projects.
		Intent intent = new Intent(web.activity, ServiceLaunchActivity.class)
				.putExtra("targetId", 7L).putExtra("asSender", true).putExtra("instanceId", "i1")
				.putExtra("projectIdNotify", "../p1");
		// The target folder really exists, so only the id check keeps the file from being written.
		new File(web.activity.getFilesDir(), "p1/generics/base").mkdirs();
		Robolectric.buildActivity(ServiceLaunchActivity.class, intent).setup();
		assertFalse(new File(web.activity.getFilesDir(), "p1/generics/base/friendFinderNotify.icinfo").exists());
	}

	@Test
	public void locationIsSentOnlyNearTheProjectAnchor() throws Exception {
		// User 500 asks receivers 100 and 101, whose projects are "near" and "far".
		startServer("[{\"sender\":\"500\",\"receiver\":\"100\"},{\"sender\":\"500\",\"receiver\":\"101\"}]");
		String token = WebSide.networkToken("owner", SECRET, NOW, 3600);
		// The fix below is about 14 m from the near anchor and about 330 m from the far one, since
		// 0.003° of latitude is roughly 333 m.
		web.writeFriendFinderProject("near", "i1", "38.7369", "-9.1427", token, SECRET, "100");
		web.writeFriendFinderProject("far", "i2", "38.7400", "-9.1427", token, SECRET, "101");
		web.startServiceAsTheAlarmDoes();

		shadowOf((LocationManager) web.activity.getSystemService(Context.LOCATION_SERVICE))
				.simulateLocation(EnsoLocationEngineTest.fix(38.7370, -9.1428));
		shadowOf(Looper.getMainLooper()).idle();
		// Waiting for request 1 to be marked reported shows that polling reached the receivers
		// before the third project is added.
		await(10000, () -> request(1).optBoolean("reportedToReceiver"));
		// refused, so its token goes once it is polled: a project.dat without metadata is polled too
		web.writeFriendFinderProject("plain", "i3", "0", "0", WebSide.networkToken("stranger", SECRET, NOW, 3600), SECRET, "102");
		// This overwrites project.dat with a version that has no metadata.
		web.call("writeProjectData", "plain", "{\"instances\":[{\"instanceId\":\"i3\",\"modulename\":\"friendfinder\"}]}");
		File plain = new File(projects, "plain/generics/base/ensotoken.icinfo");

		// Request 0 gets the location, and the stranger's token in "plain" is removed once that
		// project is polled.
		await(45000, () -> request(0).has("latitude") && !plain.exists());
		// The pause lets a late write to request 1 show up before it is checked.
		Thread.sleep(1000);
		// The fix latitude 38.7370 is stored as "38.737".
		assertEquals("38.737", request(0).getString("latitude"));
		assertEquals("-9.1428", request(0).getString("longitude"));
		assertFalse(request(1).has("latitude"));
	}
}
