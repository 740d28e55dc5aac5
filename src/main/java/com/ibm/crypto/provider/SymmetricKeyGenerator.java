/*
 * Generates random secret keys for one of two accepted algorithm names. The constructor fixes the
 * name, initialize sets the key size in bits and the random source, and generateKey fills keySize
 * / 8 random bytes and wraps them in ARCFOURSecretKey or RC4SecretKey, depending on the name.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.SecretKey;

final class SymmetricKeyGenerator {
	// the default keysize
	private int keySize = 128;

	// the secure random
	private java.security.SecureRandom random = null;

	// the requested algorithm name
	private String algorithm = null;

	// Strings are stored XOR-encoded with a five-byte repeating key.
	private static final String[] strings = { decode(""), decode(""), decode(""), decode(""), decode("") };

	/**
	 * Each character is XORed with a key picked by its position modulo 5, and the result is
	 * interned.
	 */
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 9;
				break;
			case 1:
				key = 72;
				break;
			case 2:
				key = 20;
				break;
			case 3:
				key = 6;
				break;
			default:
				key = 86;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	SymmetricKeyGenerator(String algorithm) {
		// Only names equal to strings[2] or strings[1] are accepted; any other name throws
		// InvalidParameterException with strings[0] placed before it.
		if ((!algorithm.equals(strings[2])) && (!algorithm.equals(strings[1])))
			throw new java.security.InvalidParameterException(strings[0] + algorithm);
		this.algorithm = algorithm;
	}

	protected void setRandom(java.security.SecureRandom random) {
		this.random = random;
	}

	protected void initialize(int keySize, java.security.SecureRandom random) {
		// make sure we have a sane keySize
		if (keySize < 8)
			throw new InvalidParameterException(strings[3]);
		this.keySize = keySize;
		setRandom(random);
	}

	protected SecretKey generateKey() {
		// If no random source was set, one is created on first use and kept; if the named
		// SecureRandom algorithm is missing, the default SecureRandom is used.
		if (random == null) {
			try {
				random = java.security.SecureRandom.getInstance(strings[4]);
			} catch (NoSuchAlgorithmException nsae) {
				random = new java.security.SecureRandom();
			}
		}
		// Bits round down to whole bytes: 128 gives 16 bytes, and 12 gives 1.
		byte[] keyBytes = new byte[keySize / 8];
		random.nextBytes(keyBytes);
		SecretKey key = null;
		try {
			if (algorithm.equals(strings[1]))
				key = new ARCFOURSecretKey(keyBytes);
			else {
				key = new RC4SecretKey(keyBytes);
			}
		} catch (InvalidKeyException ike) {
		}
		return key;
	}
}
