/*
 * Drives the app the way its web layer does. MainActivity is built through Robolectric, the
 * CordovaWebView is reached behind view 100, and the plugin registered as "EnsoHelper" is called
 * with a CallbackContext that captures the answer instead of sending it to JavaScript. It also
 * starts EnsoService from the intent saved in the scheduled alarm. Static helpers build file
 * entries and network tokens, and writeFriendFinderProject chains plugin calls into a project with
 * a token file. The fields depend on each other, so their declaration order is required.
 */
package com.aldenex.ic.expofacic;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.ixsania.plugins.ensoservice.EnsoService;
import com.ixsania.plugins.ensoservice.EnsoShared;
import com.ixsania.plugins.ensoservice.EnsoToken;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.util.Arrays;

/**
 * The web app's side: MainActivity as Android starts it, and the EnsoHelper instance that Cordova
 * made from config.xml, called as the JavaScript bridge calls it.
 */
public class WebSide {

	/**
	 * setup() runs the activity through create, start and resume, so the web view and the alarm
	 * exist before the next fields read them.
	 */
	public final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
	public final CordovaWebView appView =
			((CordovaWebViewEngine.EngineView) activity.findViewById(100)).getCordovaWebView();
	/**
	 * This needs appView to be set already, which declaration order guarantees.
	 */
	private final CordovaPlugin plugin = appView.getPluginManager().getPlugin("EnsoHelper");

	/** The {"code":…,"value":…} answer, checked to have gone to the callback its code names. */
	public JSONObject call(String action, Object... args) throws Exception {
		// A one-element array, so the anonymous callback can store the result.
		final PluginResult[] result = new PluginResult[1];
		// The result is only read back after execute returns. An action that answered later would
		// leave result[0] null and fail on the next line.
		boolean ok = plugin.execute(action, new JSONArray(Arrays.asList(args)), new CallbackContext("1", appView) {
			@Override
			public void sendPluginResult(PluginResult pluginResult) {
				result[0] = pluginResult;
			}
		});
		JSONObject answer = new JSONObject(result[0].getStrMessage());
		// The boolean from execute fixes what is expected. True requires status OK and code 200,
		// false requires ERROR and 500, so every action has to keep all three consistent.
		assertEquals(ok ? PluginResult.Status.OK.ordinal() : PluginResult.Status.ERROR.ordinal(), result[0].getStatus());
		assertEquals(ok ? 200 : 500, answer.getInt("code"));
		return answer;
	}

	/** EnsoService created from the intent that MainActivity's alarm fires, its main-looper setup run. */
	public ServiceController<EnsoService> startServiceAsTheAlarmDoes() {
		AlarmManager am = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		Intent intent = shadowOf(shadowOf(am).getNextScheduledAlarm().operation).getSavedIntent();
		// The flags are 0 and the start id is 1, as a first start delivered by the alarm would
		// have.
		ServiceController<EnsoService> service = Robolectric.buildService(EnsoService.class, intent).create().startCommand(0, 1);
		// This runs the work that create and startCommand posted to the main looper, so the
		// service is actually running when this returns.
		shadowOf(Looper.getMainLooper()).idle();
		return service;
	}

	/**
	 * The entry's content is the network-encoded UTF-8 bytes of the text. The plugin is expected
	 * to decode it back into the file.
	 */
	public static String file(String path, String text) throws Exception {
		return new JSONObject().put("type", "file").put("path", path)
				.put("content", EnsoShared.networkEncode(text.getBytes("UTF-8"))).toString();
	}

	public static String networkToken(String owner, String secret, long issued, long duration) throws Exception {
		EnsoToken token = new EnsoToken();
		token.setOwner(owner);
		token.setSecret(secret);
		token.setIssuedTimestamp(issued);
		token.setDuration(duration);
		return token.createNetworkToken();
	}

	/** A friend-finder project as the web app leaves it after login. */
	public void writeFriendFinderProject(String projectId, String instanceId, String anchorLat, String anchorLng,
			String networkToken, String secret, String fbId) throws Exception {
		// createProject has to come first, because the other actions fail with "project folder not
		// found" on a missing project.
		call("createProject", projectId);
		JSONObject instance = new JSONObject().put("instanceId", instanceId).put("modulename", "friendfinder");
		JSONObject anchor = new JSONObject().put("lat", anchorLat).put("lng", anchorLng);
		// project.dat names one friendfinder instance and an anchor position under metadata. The
		// service reads that anchor.
		call("writeProjectData", projectId, new JSONObject().put("instances", new JSONArray().put(instance))
				.put("metadata", new JSONObject().put("anchor", anchor)).toString());
		call("updateInstance", projectId, instanceId, "[]");
		String token = new JSONObject().put("networkToken", networkToken).put("secret", secret).put("fbId", fbId).toString();
		// The token lands in generics/base/ensotoken.icinfo, the file the service tests check for
		// being kept or deleted.
		call("updateGenerics", projectId, "base", "[" + file("ensotoken.icinfo", token) + "]");
	}
}
