package cipher;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The project file's stream cipher. Each byte written is transformed and passed on. The keystream
 * comes from a 256-byte table mixed with the key; after every byte the cipher-text byte is fed
 * back into the table's index, so a stream made to encrypt and one made to decrypt differ only in
 * which side of the transform is the cipher text. write and transform share the one running
 * state, so bytes may be decrypted by transform alone after a run of writes.
 */
public class CipherStream extends OutputStream {

	private final OutputStream out;
	private final boolean encrypt;
	private final int[] table = new int[256];
	private int i;
	private int j;

	public CipherStream(OutputStream out, byte[] key, boolean encrypt) {
		this.out = out;
		this.encrypt = encrypt;
		for (int n = 0; n < 256; n++) {
			table[n] = n;
		}
		// The table is shuffled by the key bytes, as many rounds as the table has entries.
		for (int n = 0, m = 0; n < 256; n++) {
			m = (m + table[n] + (key[n % key.length] & 0xff)) & 0xff;
			swap(n, m);
		}
	}

	private void swap(int a, int b) {
		int t = table[a];
		table[a] = table[b];
		table[b] = t;
	}

	/**
	 * Encrypts or decrypts one byte (its low eight bits) and advances the state. Returns the
	 * result as 0 to 255.
	 */
	public int transform(int b) {
		i = (i + 1) & 0xff;
		j = (j + table[i]) & 0xff;
		swap(i, j);
		int k = table[(table[i] + table[j]) & 0xff];
		int in = b & 0xff;
		int result = in ^ k;
		// The cipher text feeds back: the result when encrypting, the input when decrypting.
		int cipherText = encrypt ? result : in;
		j = (j + cipherText) & 0xff;
		return result;
	}

	@Override
	public void write(int b) throws IOException {
		out.write(transform(b));
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		byte[] buf = new byte[len];
		for (int n = 0; n < len; n++) {
			buf[n] = (byte) transform(b[off + n]);
		}
		out.write(buf, 0, len);
	}

	@Override
	public void flush() throws IOException {
		out.flush();
	}

	@Override
	public void close() throws IOException {
		out.flush();
		out.close();
	}
}
