package app.http;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Asks the panel for its info: GET /info. getStatusCode() sends the request, and getDeviceInfo()
 * reads the answer of a 200.
 */
public class DeviceInfoFetcher extends PanelConnection {

	private String answer;

	public DeviceInfoFetcher(String url) {
		super(url);
	}

	public final int getStatusCode() throws IOException {
		HttpURLConnection connection = open("/info", "GET");
		try {
			int code = connection.getResponseCode();
			if (code == 200)
				answer = readText(connection);
			return code;
		} finally {
			connection.disconnect();
		}
	}

	public final DeviceInfo getDeviceInfo() throws IOException {
		return new DeviceInfo(answer);
	}
}
