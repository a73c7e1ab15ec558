package app.http;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import app.task.ProgressListener;

/**
 * Sends a project file to the panel: POST /config/upload?name=..., the file's bytes as the body.
 */
public class ProjectUploader extends PanelConnection {

	private ProgressListener listener;

	public ProjectUploader(String url) {
		super(url);
	}

	public final void setProgressListener(ProgressListener listener) {
		this.listener = listener;
	}

	/**
	 * Returns the panel's HTTP status.
	 */
	public final int uploadBytes(String name, byte[] data) throws IOException {
		return upload(name, new ByteArrayInputStream(data), data.length);
	}

	/**
	 * Returns the panel's HTTP status.
	 */
	public final int uploadFile(File file) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			return upload(file.getName(), in, file.length());
		} finally {
			in.close();
		}
	}

	private int upload(String name, InputStream in, long length) throws IOException {
		HttpURLConnection connection = open("/config/upload?name="
				+ URLEncoder.encode(name, StandardCharsets.UTF_8), "POST");
		try {
			connection.setDoOutput(true);
			// A fixed length sends each write at once instead of buffering the whole body, so
			// the progress follows the bytes that go out.
			connection.setFixedLengthStreamingMode(length);
			connection.setRequestProperty("Content-Type", "application/octet-stream");
			OutputStream out = connection.getOutputStream();
			byte[] buf = new byte[8192];
			long done = 0;
			int len;
			while ((len = in.read(buf)) >= 0) {
				out.write(buf, 0, len);
				done += len;
				if (listener != null)
					listener.progress(done, length);
			}
			out.close();
			return connection.getResponseCode();
		} finally {
			connection.disconnect();
		}
	}
}
