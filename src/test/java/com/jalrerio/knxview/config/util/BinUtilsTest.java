/*
 * Runs BinUtils.main with "encode" and "decode" on files in a temporary folder. A round trip must
 * give the bytes back, and one flipped bit in the coded file must make decode throw IOException
 * "Invalid CRC".
 */
package com.jalrerio.knxview.config.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BinUtilsTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	/**
	 * Values vary along the array; for example i = 301 gives 2107 + 1 = 2108, stored as byte 60.
	 * An encoding that left the bytes unchanged would therefore show.
	 */
	private byte[] plain() {
		byte[] data = new byte[20000];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) (i * 7 + i / 300);
		}
		return data;
	}

	private File encode(byte[] data) throws IOException {
		// newFile throws if the name already exists, so encode can run only once per test.
		File in = dir.newFile("plain.bin");
		Files.write(in.toPath(), data);
		File out = new File(dir.getRoot(), "coded.bin");
		BinUtils.main(new String[] { "encode", in.getPath(), out.getPath() });
		return out;
	}

	@Test
	public void encodeThenDecodeGivesTheFileBack() throws IOException {
		byte[] data = plain();
		File coded = encode(data);
		byte[] codedBytes = Files.readAllBytes(coded.toPath());
		// The cipher text carries the 4-byte CRC and is not the plain text.
		assertEquals(data.length + 4, codedBytes.length);
		assertFalse(Arrays.equals(data, Arrays.copyOf(codedBytes, data.length)));

		File back = new File(dir.getRoot(), "back.bin");
		BinUtils.main(new String[] { "decode", coded.getPath(), back.getPath() });
		assertArrayEquals(data, Files.readAllBytes(back.toPath()));
	}

	@Test
	public void aChangedByteIsRefused() throws IOException {
		File coded = encode(plain());
		byte[] codedBytes = Files.readAllBytes(coded.toPath());
		// Flips bit 0x10 of byte 12345. That byte lies in the 20000 coded data bytes, not in the 4
		// trailing CRC bytes.
		codedBytes[12345] ^= 0x10;
		Files.write(coded.toPath(), codedBytes);
		try {
			BinUtils.main(new String[] { "decode", coded.getPath(), new File(dir.getRoot(), "back.bin").getPath() });
			fail("a changed file was decoded");
		} catch (IOException e) {
			assertEquals("Invalid CRC", e.getMessage());
		}
	}
}
