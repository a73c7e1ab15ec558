/*
 * Encodes and decodes header values in the MIME encoded-word form with the q encoding, and checks
 * the shape of an e-mail address with a regex. encodeHeader leaves plain printable text as it is
 * and otherwise produces one encoded word. When the result exceeds 75 characters, it splits the
 * source string in half, recurses on each half and joins the parts with a folded line break.
 * decodeHeader undoes that folding and decodes each piece through decodeWord, which uses
 * fromHexDigit for escape sequences.
 */
package com.jalrerio.knxview.config.util;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import logging.Log;

/**
 * This class implements MIME header encoding, giving minimal non-ASCII
 * support.
 */

public final class MimeCodec {
	private static final char[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5',
			'6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
	/**
	 * The groups capture the charset, the one-character encoding letter and the payload, and the
	 * reluctant quantifiers stop at the first question-mark separators.
	 */
	private static final Pattern ENCODED_WORD = Pattern
			.compile("=\\?(.+?)\\?(\\w)\\?(.+?)\\?=");

	public static boolean isValidEmail(String email) {
		return email != null && email.matches("^[A-Za-z0-9._%+-]+@([A-Za-z0-9-]+\\.)+[A-Za-z]{2,}$");
	}

	/**
	 * Encodes a string as a MIME header value, splitting it into folded lines
	 * if it is too long.
	 * 
	 * @throws UnsupportedEncodingException
	 */

	public static String encodeHeader(final String s)
			throws UnsupportedEncodingException {
		String out = s;
		boolean ok = true;

		// check if header is OK, i.e. only printable characters

		for (int i = 0, k = out.length(); ok && i < k; i++) {
			final char c = out.charAt(i);
			// Character codes 32 through 127 and tab count as plain, and anything else forces
			// encoding.
			ok = (c >= 32 && c <= 127) || c == '\t';
		}

		if (!ok) {
			String enc = "iso-8859-1";

			// ISO-8859-1 is preferred, and UTF-8 is used only when some character falls outside
			// it.
			if (!Charset.forName(enc).newEncoder().canEncode(out))
				enc = "utf-8";

			final StringBuffer b = new StringBuffer("=?"+enc+"?q?");

			final byte[] bytes = out.getBytes(enc);

			for (final byte byte1 : bytes) {
				final int i = byte1 & 0xff;
				final char c = (char) i;
				// Example: "Café au" in ISO-8859-1 gives Caf=E9_au, with byte 0xE9 split into the
				// hex digits E and 9 and the space written as an underscore; =, ? and _ are always
				// escaped.
				if (c > 32 && c <= 127 && "=?_".indexOf(c) == -1)
					b.append(c);
				else if (c == 32)
					b.append('_');
				else {
					b.append('=');
					b.append(HEX_DIGITS[(i & 0xf0) >> 4]);
					b.append(HEX_DIGITS[i & 0xf]);
				}
			}

			b.append("?=");

			out = b.toString();
		}

		Log.info("Enc: " + out);

		// Check if we can use a simple MIME line

		if (out.length() <= 75)
			return out;

		// nope, it's too long, split

		final String firstHalf = s.substring(0, s.length() / 2), secondHalf = s.substring(s
				.length() / 2);
		// Splitting halves the original text rather than the encoded form, so each half is
		// re-checked and re-encoded, and recursion continues while a piece exceeds 75 characters.
		return encodeHeader(firstHalf) + "\r\n " + encodeHeader(secondHalf);
	}

	/**
	 * Decodes a (possibly) MIME-encoded string.
	 * 
	 * @throws UnsupportedEncodingException
	 */

	public static String decodeHeader(final String s)
			throws UnsupportedEncodingException {
		// Splitting on CRLF followed by whitespace removes the fold that encodeHeader inserts, so
		// adjacent decoded words are concatenated directly.
		final String words[] = s.split("\r\n[ \t]+");
		String dec = "";

		for (final String element : words) {
			dec = dec + decodeWord(element);
		}

		return dec;
	}

	private static String decodeWord(String w)
			throws UnsupportedEncodingException {
		final Matcher m = ENCODED_WORD.matcher(w);

		if (!m.matches())
			return w;
		final String charset = m.group(1), encoding = m.group(2), data = m
				.group(3);

		// Only the q encoding is decoded, and for any other letter the raw payload is returned
		// undecoded.
		if (!"q".equalsIgnoreCase(encoding)) {
			Log.info("Unsupported encoding: " + encoding);
			return data;
		}

		// only support quoted-printable here

		final char[] text = data.toCharArray();
		final byte[] buf = new byte[text.length];
		int j = 0;

		for (int i = 0, k = text.length; i < k;) {
			char c = text[i++];

			if (c == '_')
				c = ' ';
			else if (c == '=') {
				// i already points past the equals sign, so two hex digits need i <= k - 2, and
				// fewer remaining characters are rejected.
				if (i > k - 2)
					throw new NumberFormatException("Short read");
				c = (char) ((fromHexDigit(text[i++]) << 4) | fromHexDigit(text[i++]));
			}

			buf[j++] = (byte) c;
		}

		// The buffer is sized to the text length because each character yields at most one byte,
		// and only the first j bytes are converted with the named charset.
		w = new String(buf, 0, j, charset);
		Log.info("Dec: " + w);

		return w;
	}

	private static int fromHexDigit(final char c) {
		if (c >= '0' && c <= '9')
			return c - '0';
		else if (c >= 'A' && c <= 'F')
			return (c - 'A') + 10;
		else if (c >= 'a' && c <= 'f')
			return (c - 'a') + 10;
		else
			throw new NumberFormatException("Invalid char: " + c);
	}
}
