package app.http;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import app.util.Base64;

/**
 * Base of the panel's HTTP clients: the panel's URL as the user gives it, and the user and
 * password sent with every request as Basic authorization.
 */
abstract class PanelConnection {

	private String url;
	private String username;
	private String password;
	// The text of the last GET that the panel answered with 200.
	String answer;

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
			connection.setRequestProperty("Authorization", "Basic " + Base64.encode(token));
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
	 * Sends a GET to path and returns the status; the text of a 200 answer is kept in answer.
	 */
	final int get(String path) throws IOException {
		HttpURLConnection connection = open(path, "GET");
		try {
			int code = connection.getResponseCode();
			if (code == HttpURLConnection.HTTP_OK) {
				try (InputStream in = connection.getInputStream()) {
					answer = new String(in.readAllBytes(), StandardCharsets.UTF_8);
				}
			}
			return code;
		} finally {
			connection.disconnect();
		}
	}
}
