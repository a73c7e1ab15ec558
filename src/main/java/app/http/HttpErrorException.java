package app.http;

/**
 * A request to the panel that did not answer 200: the HTTP status, or -1 when no answer came.
 */
public class HttpErrorException extends Exception {

	private final int statusCode;

	public HttpErrorException(int statusCode) {
		super("HTTP status " + statusCode);
		this.statusCode = statusCode;
	}

	public final int getStatusCode() {
		return statusCode;
	}
}
