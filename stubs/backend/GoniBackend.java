/*
 * Stand-in for the app's backend, which can't be had here: a small JDK-only HTTP server that
 * answers the form POSTs of both GoniApp activities at urlbase + the paths below, from what it
 * stored. Start it with: java -cp target/classes backend.GoniBackend PORT LATEST_VERSION_CODE
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.LongSupplier;

public class GoniBackend {

	public static class Device {
		public int loginInformationID;
		public String deviceID;
		public Long loginTime;
		public Long logoutTime;
		public String username;
	}

	public final List<Device> devices = new ArrayList<Device>();
	public final List<Map<String, String>> actions = new ArrayList<Map<String, String>>();
	public final List<Map<String, String>> purchases = new ArrayList<Map<String, String>>();

	private final HttpServer server;
	private final String latestVersion;
	private final LongSupplier clock;

	/** Serves on 127.0.0.1:port (0 picks a free port), the times it stores read from clock. */
	public GoniBackend(int port, int latestVersion, LongSupplier clock) throws IOException {
		this.latestVersion = String.valueOf(latestVersion);
		this.clock = clock;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public String urlbase() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> form = parseForm(new String(
				exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		String answer;
		synchronized (this) {
			if (path.endsWith("/AddDevice/PostDevice")) {
				answer = json(postDevice(form));
			} else if (path.endsWith("/Device/GetDevices")) {
				List<String> rows = new ArrayList<String>();
				for (Device device : devices) {
					if (device.username.equals(form.get("username"))) {
						rows.add(json(device));
					}
				}
				answer = "[" + String.join(",", rows) + "]";
			} else if (path.endsWith("/UserAction/PostAction")) {
				answer = store(actions, form);
			} else if (path.endsWith("/Goni/GetAppVersion")) {
				answer = "[{\"Android\":\"" + latestVersion + "\"}]";
			} else if (path.endsWith("/UserPurchase/PostGooglePurchase")) {
				answer = store(purchases, form);
			} else {
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				return;
			}
		}
		byte[] body = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private Device postDevice(Map<String, String> form) {
		Device row = null;
		for (Device device : devices) {
			if (device.username.equals(form.get("username"))
					&& device.deviceID.equals(form.get("deviceID"))) {
				row = device;
			}
		}
		if (row == null) {
			row = new Device();
			row.loginInformationID = devices.size() + 1;
			row.deviceID = form.get("deviceID");
			row.username = form.get("username");
			devices.add(row);
		}
		if ("true".equals(form.get("isLogin"))) {
			row.loginTime = clock.getAsLong();
		} else {
			row.logoutTime = clock.getAsLong();
		}
		System.out.println("backend stored device: " + json(row));
		return row;
	}

	private static String store(List<Map<String, String>> table, Map<String, String> form) {
		table.add(form);
		List<String> fields = new ArrayList<String>();
		for (Map.Entry<String, String> field : form.entrySet()) {
			fields.add(quote(field.getKey()) + ":" + quote(field.getValue()));
		}
		String row = "{" + String.join(",", fields) + "}";
		System.out.println("backend stored: " + row);
		return row;
	}

	private static String json(Device device) {
		return "{\"LoginInformationID\":" + device.loginInformationID
				+ ",\"DeviceID\":" + quote(device.deviceID)
				+ ",\"LoginTime\":" + date(device.loginTime)
				+ ",\"LogoutTime\":" + date(device.logoutTime)
				+ ",\"Username\":" + quote(device.username) + "}";
	}

	private static String date(Long millis) {
		return millis == null ? "null" : "\"/Date(" + millis + ")/\"";
	}

	private static String quote(String value) {
		if (value == null) {
			return "null";
		}
		return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private static Map<String, String> parseForm(String body) {
		Map<String, String> form = new LinkedHashMap<String, String>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return form;
	}

	public static void main(String[] args) throws IOException {
		GoniBackend backend = new GoniBackend(Integer.parseInt(args[0]),
				Integer.parseInt(args[1]), System::currentTimeMillis);
		System.out.println("backend serving at goni.urlbase " + backend.urlbase());
	}
}
