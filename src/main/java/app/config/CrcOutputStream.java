/*
 * Passes bytes through to a wrapped stream while counting them and keeping a running CRC32, so a
 * caller can append the checksum and read the total size.
 */
package app.config;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.CRC32;

public final class CrcOutputStream extends FilterOutputStream {

	private int byteCount = 0;
	private CRC32 crc;

	public CrcOutputStream(OutputStream os) {
		super(os);
		crc = new CRC32();
	}

	public final void write(int oneByte) throws IOException {
		out.write(oneByte);
		crc.update(oneByte);
		++this.byteCount;
	}

	public final void write(byte[] buffer, int offset, int length) throws IOException {
		out.write(buffer, offset, length);
		crc.update(buffer, offset, length);
		this.byteCount += length;
	}

	public final void writeCrc() throws IOException {
		int i = (int) crc.getValue();
		// Written low byte first, e.g. CRC 0x12345678 gives 78 56 34 12; the four bytes add to the
		// count but not to the CRC.
		out.write(i & 0xFF);
		out.write((i >> 8) & 0xFF);
		out.write((i >> 16) & 0xFF);
		out.write(i >>> 24);
		this.byteCount += 4;
	}

	/**
	 * Closing an outer stream therefore leaves the wrapped stream open for its owner.
	 */
	public final void close() {
		// deliberately left empty: don't close the stream
	}

	public final int getByteCount() {
		return this.byteCount;
	}

	public final int getCrc() {
		return (int) crc.getValue();
	}
}
