/*
 * Feeds a LicenseValidator each of six keys and expects isValid to be false for every one: null,
 * empty, non-Base64 text, 64 random bytes, those bytes cut to 63, and the machine's own system id.
 */
package com.jalrerio.knxview.config;

import static org.junit.Assert.assertFalse;

import java.util.Arrays;
import java.util.Base64;
import java.util.Random;

import org.junit.Test;

public class LicenseValidatorTest {

	@Test
	public void refusesEveryKeyNotSignedForThisMachine() {
		LicenseValidator validator = new LicenseValidator("knxview-config-0");
		byte[] signature = new byte[64];
		// A fixed seed makes the random key the same on every run.
		new Random(1).nextBytes(signature);
		String random = Base64.getEncoder().encodeToString(signature);
		String tampered = Base64.getEncoder().encodeToString(Arrays.copyOf(signature, 63));

		assertFalse(validator.isValid(null));
		assertFalse(validator.isValid(""));
		assertFalse(validator.isValid("not a key %%"));
		assertFalse(validator.isValid(random));
		assertFalse(validator.isValid(tampered));
		assertFalse(validator.isValid(validator.getSystemId()));
	}
}
