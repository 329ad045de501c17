/*
 * Stand-in for the friend-finder REST server, which is not part of this project. It listens on
 * 127.0.0.1 at the port it is given and serves the one call the app makes,
 * GET <base>/friendfinder/service, from the JSON store file it is given:
 *   {"owners": {"<owner>": "<16-character secret>"},
 *    "requests": [{"sender": "<fbId>", "receiver": "<fbId>"}]}
 * It opens the network token and the sealed args with the project's own EnsoToken and EnsoShared
 * (the shared half of the protocol) and writes what it learns back into the store.
 * Run: FriendFinderServer <port> <store.json>
 */
package rest;

import com.ixsania.plugins.ensoservice.EnsoShared;
import com.ixsania.plugins.ensoservice.EnsoToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendFinderServer {

	private final File storeFile;
	private final JSONObject store;
	private final HttpServer server;

	public FriendFinderServer(int port, File storeFile) throws IOException, JSONException {
		this.storeFile = storeFile;
		this.store = new JSONObject(new String(Files.readAllBytes(storeFile.toPath()), "UTF-8"));
		this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public static void main(String[] args) throws Exception {
		new FriendFinderServer(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("friend-finder stand-in on http://127.0.0.1:" + args[0] + "/");
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		int status;
		String body = "";
		Map<String, String> params = new HashMap<String, String>();
		String query = exchange.getRequestURI().getRawQuery();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			String[] kv = pair.split("=", 2);
			params.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
		}
		String networkToken = params.get("ensoNetworkToken");
		String secureArgs = params.get("ensoSecureArgs");
		if (!exchange.getRequestURI().getPath().endsWith("/friendfinder/service")) {
			status = 404;
		} else if (!"GET".equals(exchange.getRequestMethod()) || networkToken == null || secureArgs == null) {
			status = 400;
		} else {
			String secret = openToken(networkToken);
			if (secret == null) {
				status = 401;
			} else {
				try {
					body = answer(new JSONObject(EnsoShared.decodeSecureArray(secureArgs, secret)), secret);
					status = body == null ? 400 : 200;
				} catch (Exception e) {
					status = 400;
				}
			}
		}
		byte[] bytes = body == null ? new byte[0] : body.getBytes("UTF-8");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	/** The secret of the token's owner when the token opens with it and is valid, else null. */
	private String openToken(String networkToken) {
		try {
			String outer = new String(EnsoShared.networkDecode(networkToken), "UTF-8").split(EnsoShared.getNetworkEncodeSafeChar())[0];
			String owner = new String(EnsoShared.networkDecode(outer), "UTF-8");
			String secret = store.getJSONObject("owners").optString(owner, null);
			EnsoToken token = new EnsoToken();
			return secret != null && token.initWithNetworkToken(networkToken, secret) && token.isValid() ? secret : null;
		} catch (Exception e) {
			return null;
		}
	}

	/** The sealed receiver and sender lists for the caller, or null when its fbId is missing. */
	private String answer(JSONObject args, String secret) throws Exception {
		String fbId = var(args, "fbId");
		if (fbId == null) {
			return null;
		}
		String latitude = var(args, "latitude");
		String longitude = var(args, "longitude");
		JSONArray requests = store.getJSONArray("requests");
		JSONArray receiver = new JSONArray();
		JSONArray sender = new JSONArray();
		for (int i = 0; i < requests.length(); i++) {
			JSONObject request = requests.getJSONObject(i);
			if (fbId.equals(request.getString("receiver"))) {
				if (latitude != null && longitude != null) {
					request.put("latitude", latitude);
					request.put("longitude", longitude);
				}
				if (!request.optBoolean("reportedToReceiver")) {
					receiver.put(new JSONObject().put("sender", request.getString("sender")));
					request.put("reportedToReceiver", true);
				}
			}
			if (fbId.equals(request.getString("sender")) && request.has("latitude")
					&& !request.optBoolean("reportedToSender")) {
				sender.put(new JSONObject().put("receiver", request.getString("receiver")));
				request.put("reportedToSender", true);
			}
		}
		Files.write(storeFile.toPath(), store.toString(2).getBytes("UTF-8"));
		JSONObject reply = new JSONObject();
		reply.put("receiver", EnsoShared.makePortableVar(receiver.toString()));
		reply.put("sender", EnsoShared.makePortableVar(sender.toString()));
		return EnsoShared.makeSecureArray(reply.toString(), secret);
	}

	/** A var as the app adds it: portable-encoded text of a quoted value. */
	private static String var(JSONObject args, String key) throws Exception {
		if (!args.has(key)) {
			return null;
		}
		String quoted = new String(EnsoShared.decodePortableVar(args.getString(key)), "UTF-8");
		return new JSONArray("[" + quoted + "]").getString(0);
	}
}
