package app.http;

import java.io.IOException;

/**
 * Asks the panel for its info: GET /info. getStatusCode() sends the request, and getDeviceInfo()
 * reads the answer of a 200.
 */
public class DeviceInfoFetcher extends PanelConnection {

	public DeviceInfoFetcher(String url) {
		super(url);
	}

	public final int getStatusCode() throws IOException {
		return get("/info");
	}

	public final DeviceInfo getDeviceInfo() throws IOException {
		return new DeviceInfo(answer);
	}
}
