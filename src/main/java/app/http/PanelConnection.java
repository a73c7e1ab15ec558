package app.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Base of the panel's HTTP clients: the panel's URL as the user gives it, and the user and
 * password sent with every request as Basic authorization.
 */
abstract class PanelConnection {

	private String url;
	private String username;
	private String password;

	PanelConnection(String url) {
		// "http://panel/" and "http://panel" name the same panel; the paths below start with "/".
		this.url = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
	}

	public final void setCredentials(String username, String password) {
		this.username = username;
		this.password = password;
	}

	/**
	 * Opens a request to path on the panel, with the credentials when a user is set.
	 */
	final HttpURLConnection open(String path, String method) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url + path).openConnection();
		connection.setRequestMethod(method);
		if (username != null) {
			String token = username + ":" + (password == null ? "" : password);
			connection.setRequestProperty("Authorization",
					"Basic " + Base64.getEncoder().encodeToString(token.getBytes(StandardCharsets.UTF_8)));
		}
		return connection;
	}

	/**
	 * Sends body, of the given content type, in UTF-8 and returns the status.
	 */
	final int send(String path, String method, String contentType, String body) throws IOException {
		HttpURLConnection connection = open(path, method);
		try {
			byte[] data = body.getBytes(StandardCharsets.UTF_8);
			connection.setDoOutput(true);
			connection.setFixedLengthStreamingMode(data.length);
			connection.setRequestProperty("Content-Type", contentType + "; charset=UTF-8");
			connection.getOutputStream().write(data);
			connection.getOutputStream().close();
			return connection.getResponseCode();
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * Reads the answer of a request as UTF-8 text.
	 */
	static String readText(HttpURLConnection connection) throws IOException {
		InputStream in = connection.getInputStream();
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int len;
			while ((len = in.read(buf)) >= 0)
				out.write(buf, 0, len);
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		} finally {
			in.close();
		}
	}
}
