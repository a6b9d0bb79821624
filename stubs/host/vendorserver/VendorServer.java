package vendorserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Stand-in for the vendor's server, on loopback. As a licence server it refuses every licence:
 * get_client_info and request_auth answer AUTH_RESULT_TYPE_NO_LICENSE, verify_user answers 0.
 * app_update reports the newest update file of its folder (NAME_VERSION.apk, VERSION a number),
 * and update/NAME serves that folder's files. It keeps every form it was posted.
 */
public class VendorServer {
	public static final int REFUSED = 2; // ConnectServer.AUTH_RESULT_TYPE_NO_LICENSE
	private static final Pattern UPDATE_FILE = Pattern.compile(".*_(\\d+)\\.apk");

	private final HttpServer server;
	private final File update_folder;
	private final List<Map<String, String>> forms = new ArrayList<>();

	public VendorServer(File update_folder) throws IOException {
		this.update_folder = update_folder;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/android_connect/", this::answer);
		server.createContext("/update/", this::serve_file);
		server.start();
	}

	public String address() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	/** The forms posted so far, each with its path under "path". */
	public List<Map<String, String>> forms() {
		synchronized (forms) {
			return new ArrayList<>(forms);
		}
	}

	private void answer(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath().substring("/android_connect/".length());
		Map<String, String> form = new LinkedHashMap<>();
		form.put("path", path);
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		synchronized (forms) {
			forms.add(form);
		}
		JSONObject reply = new JSONObject();
		try {
			switch (path) {
			case "get_client_info.php":
			case "request_auth.php":
				reply.put("success", REFUSED).put("message", "no licence for this phone");
				break;
			case "verify_user.php":
				reply.put("success", 0).put("message", "user not verified");
				break;
			case "app_update.php":
				String newest = "";
				int newest_version = 0;
				File[] files = update_folder.listFiles();
				for (File file : files == null ? new File[0] : files) {
					Matcher m = UPDATE_FILE.matcher(file.getName());
					if (m.matches() && Integer.parseInt(m.group(1)) > newest_version) {
						newest_version = Integer.parseInt(m.group(1));
						newest = file.getName();
					}
				}
				reply.put("success", newest_version > 0 ? 1 : 0).put("message", newest_version > 0 ? "update" : "no update")
						.put("app_version", newest_version).put("app_name", newest);
				break;
			default:
				send(exchange, 404, new byte[0]);
				return;
			}
		} catch (org.json.JSONException e) {
			throw new IOException(e);
		}
		send(exchange, 200, reply.toString().getBytes(StandardCharsets.UTF_8));
	}

	private void serve_file(HttpExchange exchange) throws IOException {
		File file = new File(update_folder, new File(exchange.getRequestURI().getPath()).getName());
		if (file.isFile())
			send(exchange, 200, Files.readAllBytes(file.toPath()));
		else
			send(exchange, 404, new byte[0]);
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
