package com.jalrerio.knxview.config.util;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.imageio.ImageIO;

/**
 * A buffered image with an optional name, backed by a temporary file holding
 * the raw image data.
 */

public final class ImageEntry {
	private BufferedImage image;
	private String name = "Unnamed";
	/**
	 * Every instance creates its own temp file; the constructor marks it for deletion at JVM exit.
	 */
	private File tempFile = File.createTempFile("imgdata", null);

	/**
	 * Loads an image. The supplied InputStream will be closed.
	 * 
	 * @throws IOException
	 */

	public static ImageEntry load(InputStream in) throws IOException {
		try {
			return new ImageEntry(in);
		} finally {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Sets the image and image data.
	 * 
	 * @throws IOException
	 */

	public final void setImage(BufferedImage image, byte[] imageData)
			throws IOException {
		// The temp file is rewritten before the image is replaced, so writeTo() returns bytes that
		// match the new image. The old image is flushed to release its resources.
		writeTempFile(new ByteArrayInputStream(imageData));
		if (this.image != null)
			this.image.flush();
		this.image = image;
	}

	/**
	 * Writes the image binary data to an OutputStream.
	 * 
	 * @throws IOException
	 */

	public final void writeTo(OutputStream out) throws IOException {
		InputStream in = new FileInputStream(tempFile);
		try {
			copyStream(in, out);
		} finally {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
	}

	public final BufferedImage getImage() {
		return image;
	}

	public final void setName(String name) {
		this.name = name;
	}

	public final String getName() {
		return name;
	}

	private ImageEntry(InputStream in) throws IOException {
		tempFile.deleteOnExit();

		// The stream is read once into the temp file and the image is decoded from that file, so
		// the raw bytes remain available for writeTo().
		writeTempFile(in);

		in = new FileInputStream(tempFile);
		try {
			// ImageIO.read returns null when no reader accepts the data, leaving image null.
			image = ImageIO.read(in);
		} finally {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
	}

	private void writeTempFile(InputStream in) throws IOException {
		FileOutputStream out = new FileOutputStream(tempFile);
		try {
			copyStream(in, out);
		} finally {
			try {
				out.close();
			} catch (IOException e) {
			}
		}
	}

	private static void copyStream(InputStream in, OutputStream out)
			throws IOException {
		byte[] buf = new byte[8132];
		int len;

		while ((len = in.read(buf)) >= 0)
			out.write(buf, 0, len);
		out.flush();
	}

	@Override
	protected final void finalize() {
		// Frees image resources only; the temp file remains until JVM exit.
		if (image != null)
			image.flush();
	}
}
