package app.http;

import java.io.IOException;

/**
 * Reads (GET) and writes (PUT) the panel's KNX physical address at /knx/address, as text such
 * as "1.1.250". getStatusCode() sends the read, and getAddress() gives its answer.
 */
public class PhysicalAddressClient extends PanelConnection {

	public PhysicalAddressClient(String url) {
		super(url);
	}

	public final int getStatusCode() throws IOException {
		return get("/knx/address");
	}

	/**
	 * Returns null when the panel answered no address.
	 */
	public final String getAddress() {
		String address = (answer == null) ? "" : answer.trim();
		return (address.length() == 0) ? null : address;
	}

	/**
	 * Returns the panel's HTTP status: 400 when it refuses the address.
	 */
	public final int writeAddress(String address) throws IOException {
		return send("/knx/address", "PUT", "text/plain", address);
	}
}
