package app.http;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Writes the panel's installer login: POST /install/login with "login=...&password=...".
 */
public class InstallLoginClient extends PanelConnection {

	public InstallLoginClient(String url) {
		super(url);
	}

	/**
	 * Returns the panel's HTTP status.
	 */
	public final int writeLogin(String login, String password) throws IOException {
		return send("/install/login", "POST", "application/x-www-form-urlencoded",
				"login=" + URLEncoder.encode(login, StandardCharsets.UTF_8)
				+ "&password=" + URLEncoder.encode(password, StandardCharsets.UTF_8));
	}
}
