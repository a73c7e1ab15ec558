package app.http;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Reads (GET) and writes (PUT) the panel's KNX physical address at /knx/address, as text such
 * as "1.1.250". getStatusCode() sends the read, and getAddress() gives its answer.
 */
public class PhysicalAddressClient extends PanelConnection {

	private String address;

	public PhysicalAddressClient(String url) {
		super(url);
	}

	public final int getStatusCode() throws IOException {
		HttpURLConnection connection = open("/knx/address", "GET");
		try {
			int code = connection.getResponseCode();
			if (code == 200)
				address = readText(connection).trim();
			return code;
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * Returns null when the panel answered no address.
	 */
	public final String getAddress() {
		return (address == null || address.length() == 0) ? null : address;
	}

	/**
	 * Returns the panel's HTTP status: 400 when it refuses the address.
	 */
	public final int writeAddress(String address) throws IOException {
		return send("/knx/address", "PUT", "text/plain", address);
	}
}
