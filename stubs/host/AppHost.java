/*
 * Host stand-in: no Android device is here, so this starts the app under Robolectric as Android
 * would. MainActivity launches, a friend-finder project is written through the EnsoHelper
 * instance Cordova made (what the web app does after login), the alarm's intent starts
 * EnsoService, and its first poll reaches the REST stand-in (rest.FriendFinderServer), started
 * here at the port of enso.rest.url with a copy of stubs/store.json. Start command: see README.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.aldenex.ic.expofacic.WebSide;
import com.ixsania.plugins.ensoservice.EnsoShared;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import rest.FriendFinderServer;

@RunWith(RobolectricTestRunner.class)
public class AppHost {

	@Test
	public void start() throws Exception {
		File store = new File("target/store.json");
		Files.copy(new File("stubs/store.json").toPath(), store.toPath(), StandardCopyOption.REPLACE_EXISTING);
		FriendFinderServer server = new FriendFinderServer(new URL(System.getProperty("enso.rest.url")).getPort(), store);
		String secret = new JSONObject(new String(Files.readAllBytes(store.toPath()), "UTF-8"))
				.getJSONObject("owners").getString("demo");

		WebSide web = new WebSide();
		System.out.println("started " + web.activity.getComponentName().getClassName() + ", platform "
				+ web.call("getPlatform").getString("value"));
		web.writeFriendFinderProject("demo", "friends", "38.7369", "-9.1427",
				WebSide.networkToken("demo", secret, EnsoShared.now(), 3600), secret, "100");
		web.startServiceAsTheAlarmDoes();

		NotificationManager nm = (NotificationManager) web.activity.getSystemService(Context.NOTIFICATION_SERVICE);
		for (int i = 0; i < 100 && shadowOf(nm).size() < 2; i++) {
			Thread.sleep(100);
		}
		for (Notification notification : shadowOf(nm).getAllNotifications()) {
			System.out.println("notification: " + shadowOf(notification).getContentText());
		}
		server.stop();
	}
}
