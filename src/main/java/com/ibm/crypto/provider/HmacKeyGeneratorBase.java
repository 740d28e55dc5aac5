/*
 * Fills a byte array of the current size from a SecureRandom and wraps it as a SecretKeySpec under
 * the algorithm name that the subclass passes in.
 */
package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/*
 * Generates secret keys for an Hmac algorithm: by default as long as the
 * digest's block, else of the asked size in bits.
 */
abstract class HmacKeyGeneratorBase extends KeyGeneratorSpi {

	private final String algorithm;

	private java.security.SecureRandom random = null;

	/**
	 * Length in bytes. The constructor's value is used as given, while engineInit(int, ...)
	 * converts from bits.
	 */
	private int keySize;

	HmacKeyGeneratorBase(String algorithm, int keySize) {
		this.algorithm = algorithm;
		this.keySize = keySize;
	}

	protected void engineInit(java.security.SecureRandom src) {
		random = src;
	}

	protected void engineInit(AlgorithmParameterSpec params, java.security.SecureRandom src)
			throws InvalidAlgorithmParameterException {
		throw new InvalidAlgorithmParameterException("Hmac key generation does not take any parameters");
	}

	protected void engineInit(int keysize, java.security.SecureRandom src) {
		// Rounds up, so 100 bits gives (100 + 7) / 8 = 13 bytes.
		keySize = (keysize + 7) / 8; // convert size in bits to size in bytes
		random = src;
	}

	protected SecretKey engineGenerateKey() {
		// If no source was given, or null was given, a default SecureRandom is made once and kept
		// for later keys.
		if (random == null)
			random = new java.security.SecureRandom();
		byte[] keyBits = new byte[keySize];
		random.nextBytes(keyBits);
		return new SecretKeySpec(keyBits, algorithm);
	}
}
