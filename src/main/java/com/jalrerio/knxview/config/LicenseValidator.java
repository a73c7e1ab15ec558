package com.jalrerio.knxview.config;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

/**
 * Checks activation keys. A key is the Base64 text of an Ed25519 signature of
 * "productId:systemId" under the public key below; the system id is derived from the machine.
 */
public final class LicenseValidator {
	/** The X.509 encoding of the Ed25519 public key that activation keys are checked against. */
	private static final String PUBLIC_KEY = "MCowBQYDK2VwAyEA45IJLkseDu6cREUD+8EpICI9iAdbUzI/UQQ89s+LGzI=";

	private final String productId;
	private String systemId;

	public LicenseValidator(String productId) {
		this.productId = productId;
	}

	/**
	 * Returns the id of this machine: a SHA-256 hash of its host name, user name, OS and
	 * architecture, shown as five groups of four hex digits.
	 */
	public String getSystemId() {
		if (systemId == null) {
			String host;
			try {
				host = InetAddress.getLocalHost().getHostName();
			} catch (Exception ex) {
				host = "localhost";
			}
			String facts = host + "|" + System.getProperty("user.name") + "|"
					+ System.getProperty("os.name") + "|" + System.getProperty("os.arch");
			try {
				byte[] hash = MessageDigest.getInstance("SHA-256").digest(facts.getBytes(StandardCharsets.UTF_8));
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < 10; i++) {
					if (i > 0 && i % 2 == 0) sb.append('-');
					sb.append(String.format("%02X", hash[i] & 0xff));
				}
				systemId = sb.toString();
			} catch (Exception ex) {
				throw new IllegalStateException(ex);
			}
		}
		return systemId;
	}

	/** Returns true only when the key is a valid signature of the product id and the system id. */
	public boolean isValid(String key) {
		if (key == null || key.trim().length() == 0) return false;
		try {
			byte[] signature = Base64.getDecoder().decode(key.trim());
			PublicKey publicKey = KeyFactory.getInstance("Ed25519")
					.generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(PUBLIC_KEY)));
			Signature verifier = Signature.getInstance("Ed25519");
			verifier.initVerify(publicKey);
			verifier.update((productId + ":" + getSystemId()).getBytes(StandardCharsets.UTF_8));
			return verifier.verify(signature);
		} catch (Exception ex) {
			// Text that is no Base64 or no signature is no key.
			return false;
		}
	}
}
