import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the visualisation panel's HTTP interface (the panel is a device and is not
 * rebuilt here). It listens on 127.0.0.1 and answers what the program's app.http clients send,
 * each request with Basic credentials (401 otherwise):
 *   POST /config/upload?name=N  stores the body as N in the upload folder and prints it
 *   GET  /info                  "codeName=..", "part=..", "version=.." lines
 *   GET  /knx/address           the physical address; PUT sets it (400 unless area.line.device)
 *   POST /install/login         login=..&password=.. : keeps and prints the installer login
 * It announces itself as _http._tcp.local. through JmDNS on 127.0.0.1 when it can.
 *
 * usage: PanelStandIn port platformId version user password [uploadFolder]
 *   e.g. PanelStandIn 8080 hc2-l 1.20 admin secret panel-uploads
 */
public class PanelStandIn {

	static String user, password, platform, version;
	static File folder;
	static String address = "15.15.255";
	static String installLogin;

	public static void main(String[] args) throws Exception {
		if (args.length < 5) {
			System.out.println("usage: PanelStandIn port platformId version user password [uploadFolder]");
			System.exit(1);
		}
		int port = Integer.parseInt(args[0]);
		platform = args[1];
		version = args[2];
		user = args[3];
		password = args[4];
		folder = new File(args.length > 5 ? args[5] : "panel-uploads");
		folder.mkdirs();

		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		server.createContext("/config/upload", checked(PanelStandIn::upload));
		server.createContext("/info", checked(PanelStandIn::info));
		server.createContext("/knx/address", checked(PanelStandIn::address));
		server.createContext("/install/login", checked(PanelStandIn::login));
		server.start();
		port = server.getAddress().getPort();
		System.out.println("panel " + platform + " " + version + " on http://127.0.0.1:" + port
				+ ", uploads in " + folder.getAbsolutePath());

		try {
			final JmDNS jmdns = JmDNS.create(InetAddress.getByName("127.0.0.1"), "panel");
			jmdns.registerService(ServiceInfo.create("_http._tcp.local.", "Panel " + platform + " " + port, port, ""));
			Runtime.getRuntime().addShutdownHook(new Thread(() -> {
				try {
					jmdns.close();
				} catch (IOException e) {
				}
			}));
			System.out.println("announced as _http._tcp.local.");
		} catch (Throwable t) {
			System.out.println("no mDNS announcement: " + t);
		}
	}

	/** Answers 401 unless the request carries the right Basic credentials. */
	static HttpHandler checked(HttpHandler handler) {
		return exchange -> {
			String expected = "Basic " + Base64.getEncoder().encodeToString(
					(user + ":" + password).getBytes(StandardCharsets.UTF_8));
			try {
				if (!expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
					System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + ": 401");
					readBody(exchange);
					exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"panel\"");
					reply(exchange, 401, "");
				} else {
					handler.handle(exchange);
				}
			} finally {
				exchange.close();
			}
		};
	}

	static void upload(HttpExchange exchange) throws IOException {
		String query = exchange.getRequestURI().getRawQuery();
		String name = query != null && query.startsWith("name=")
				? URLDecoder.decode(query.substring(5), StandardCharsets.UTF_8) : "upload.bin";
		File file = new File(folder, new File(name).getName());
		byte[] data = readBody(exchange);
		try (OutputStream out = new FileOutputStream(file)) {
			out.write(data);
		}
		System.out.println("stored " + file.getAbsolutePath() + " (" + data.length + " bytes)");
		reply(exchange, 200, "");
	}

	static void info(HttpExchange exchange) throws IOException {
		int dash = platform.indexOf('-');
		String codeName = dash < 0 ? platform : platform.substring(0, dash);
		String part = dash < 0 ? "" : platform.substring(dash + 1);
		reply(exchange, 200, "codeName=" + codeName + "\npart=" + part + "\nversion=" + version + "\n");
	}

	static void address(HttpExchange exchange) throws IOException {
		if (exchange.getRequestMethod().equals("GET")) {
			reply(exchange, 200, address);
			return;
		}
		String value = new String(readBody(exchange), StandardCharsets.UTF_8).trim();
		Matcher m = Pattern.compile("(\\d{1,2})\\.(\\d{1,2})\\.(\\d{1,3})").matcher(value);
		if (!m.matches() || Integer.parseInt(m.group(1)) > 15 || Integer.parseInt(m.group(2)) > 15
				|| Integer.parseInt(m.group(3)) > 255) {
			System.out.println("refused physical address \"" + value + "\"");
			reply(exchange, 400, "");
			return;
		}
		address = value;
		System.out.println("physical address " + address);
		reply(exchange, 200, "");
	}

	static void login(HttpExchange exchange) throws IOException {
		String login = null, pass = null;
		for (String pair : new String(readBody(exchange), StandardCharsets.UTF_8).split("&")) {
			int eq = pair.indexOf('=');
			if (eq < 0)
				continue;
			String value = URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
			if (pair.startsWith("login="))
				login = value;
			else if (pair.startsWith("password="))
				pass = value;
		}
		installLogin = login;
		System.out.println("installer login " + login + " / " + pass);
		reply(exchange, 200, "");
	}

	static byte[] readBody(HttpExchange exchange) throws IOException {
		return exchange.getRequestBody().readAllBytes();
	}

	static void reply(HttpExchange exchange, int code, String text) throws IOException {
		byte[] data = text.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
		if (data.length > 0)
			exchange.getResponseBody().write(data);
	}
}
