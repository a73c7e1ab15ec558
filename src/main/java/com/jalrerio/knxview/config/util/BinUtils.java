/*
 * Encrypts and decrypts stored files through CipherStream, with a CRC guarding the plaintext.
 * Encoding puts a CrcOutputStream in front of the cipher wrapper, so plaintext feeds the CRC
 * before it is enciphered, and the CRC is written last. Decoding runs the reverse chain. It
 * deciphers all but the final four bytes into a CrcOutputStream, then compares that stream's
 * result with those four deciphered bytes. main offers both directions with a fixed key.
 */
package com.jalrerio.knxview.config.util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import app.config.CrcOutputStream;
import cipher.CipherStream;

/**
 * Utility class for encryption/decryption, ONLY for storing files.
 */

public class BinUtils {
	/**
	 * Wraps (encrypts) an OutputStream.
	 * 
	 * @param out
	 *            the output stream to wrap
	 */

	public static CipherStream wrapStream(final OutputStream out,
			final byte[] key) {
		// The third argument true selects the encoding direction, and decodeFile passes false for
		// the reverse.
		return new CipherStream(new BufferedOutputStream(out), key, true);
	}

	/**
	 * Decodes a file. Both streams are closed afterwards.
	 * 
	 * @throws IOException
	 *             if the data is too short or the CRC does not match
	 */

	public static void decodeFile(final File in, final OutputStream out,
			final byte[] key) throws IOException {
		InputStream fin = new FileInputStream( in );
		// The file length splits the data: everything except the last four bytes is the enciphered
		// payload, and the last four hold the CRC.
		final int len = (int) in.length();

		try {
			if (len < 4)
				throw new IOException("Invalid data format");

			// The CRC stream sits behind the cipher, so it sees deciphered bytes and can be
			// compared with a CRC taken over plaintext at encode time.
			final CrcOutputStream crcOut = new CrcOutputStream(out);
			final CipherStream cipher = new CipherStream(new BufferedOutputStream(crcOut),
					key, false);

			copyLimited(fin, cipher, len - 4);
			// Flushing pushes buffered plaintext through to crcOut before its CRC is read below.
			cipher.flush();

			// mandatory CRC is always appended to encoded data

			final byte[] crc_data = new byte[4];
			crc_data[0] = (byte) cipher.transform(fin.read());
			crc_data[1] = (byte) cipher.transform(fin.read());
			crc_data[2] = (byte) cipher.transform(fin.read());
			crc_data[3] = (byte) cipher.transform(fin.read());

			// The CRC is assembled little-endian: deciphered bytes 0x78, 0x56, 0x34, 0x12 give
			// 0x12345678.
			final int save_crc = (crc_data[0] & 0xff) | ((crc_data[1] & 0xff) << 8)
					| ((crc_data[2] & 0xff) << 16) | ((crc_data[3] & 0xff) << 24);

			if (save_crc != crcOut.getCrc())
				throw new IOException("Invalid CRC");
		} finally {
			if (fin != null)
				try {
					fin.close();
				} catch (IOException e1) {
				}
			if (out != null)
				try {
					out.close();
				} catch (IOException e1) {
				}
		}
	}

	/*
	 * Method copies input -> output limit bytes.
	 */

	private static void copyLimited(InputStream in, OutputStream out, int limit)
			throws IOException {
		byte[] buf = new byte[8192];
		int len;

		// Capping each read at the remaining limit keeps the copy from consuming the trailing CRC
		// bytes, and reaching end of stream ends the loop early.
		while (limit > 0 && (len = in.read(buf, 0, Math.min(limit, buf.length))) >= 0) {
			out.write(buf, 0, len);
			limit -= len;
		}
	}

	public static void main(String[] args) throws IOException {
		if (args.length != 3
				|| !(args[0].equals("encode") || args[0].equals("decode"))) {
			System.out.println("usage: BinUtils <encode|decode> infile outfile");
			System.exit(1);
		}

		if (args[0].equals("encode")) {
			final InputStream in = new FileInputStream(args[1]);
			OutputStream out = new FileOutputStream(args[2]);
			final byte[] key = "knxview config".getBytes();

			try {
				// out is reassigned so that the finally block closes the cipher wrapper rather
				// than only the raw file stream.
				out = BinUtils.wrapStream(out, key);
				final CrcOutputStream crcOut = new CrcOutputStream(out);
				final byte[] buf = new byte[8192];
				int len;

				while ((len = in.read(buf)) >= 0)
					crcOut.write(buf, 0, len);

				crcOut.writeCrc();
			} finally {
				if (in != null)
					try {
						in.close();
					} catch (IOException e) {
					}
				if (out != null)
					try {
						out.close();
					} catch (IOException e) {
					}
			}
		} else
			decodeFile(new File(args[1]), new FileOutputStream(args[2]),
					"knxview config".getBytes());
	}
}
