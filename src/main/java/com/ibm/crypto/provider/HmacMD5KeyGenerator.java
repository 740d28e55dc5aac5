package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 *
 * This class generates a secret key for HmacMD5.
 *
 */

public final class HmacMD5KeyGenerator
extends KeyGeneratorSpi {
	// The source of random bits
	private java.security.SecureRandom random = null;

	// The size of the key to generate
	private int keySize = 64;

/**
 * Initializes this key generator with the source of randomness.
 * @param src		the source of randomness for this generator
 * @see java.security.SecureRandom
 */
protected void engineInit(java.security.SecureRandom src) {
	random = src;
}


/**
* Initializes this key generator with the source of randomness and key generation parameters.
 * @param params	the key generation parameters
 * @param src		the source of randomness for this generator
 * @exception InvalidAlgorithmParameterException		always, since
 * this key generator takes no parameters
 * @see java.security.SecureRandom
 */
protected void engineInit(AlgorithmParameterSpec params, java.security.SecureRandom src)
throws InvalidAlgorithmParameterException {
	throw new InvalidAlgorithmParameterException(strings[1]);
}

/**
 * Initializes this key generator to produce a key with the given
 * strength (expressed as the desired size in bits) and the source of randomness .
 * @param keysize	the strength (size in bits) of the key
 * @param src		the source of randomness for this generator
 * @see java.security.SecureRandom
 */
protected void engineInit(int keysize, java.security.SecureRandom src) {
	keySize = (keysize + 7) / 8;	// convert size in bits to size in bytes
	engineInit(src);
}

/**
 * Generates a secret key.
 * @return SecretKey 	a secret key
 */
protected SecretKey engineGenerateKey() {
	if (random == null) {
		try {
			random = java.security.SecureRandom.getInstance(strings[2]);
		} catch (NoSuchAlgorithmException e) {
			random = new java.security.SecureRandom();
		}
	}
    byte[] keyBits=new byte[keySize];
    random.nextBytes(keyBits);
    return new SecretKeySpec(keyBits, strings[3]);
}


private static final String[] strings;

// Decodes the obfuscated string table
static {
	String[] strs = new String[4];
	String[] tmps = strs;
	int i = 0, state = -1;
	String tmp = "";
	for (;;) {
		char ctmp, ctmps[] = tmp.toCharArray();
		for (int j = 0; j < ctmps.length; j++) {
			ctmp = ctmps[j];
			switch (j % 5) {
				case 0: ctmp ^= 0x59; break;
				case 1: ctmp ^= 0x7f; break;
				case 2: ctmp ^= 0x4d; break;
				case 3: ctmp ^= 0x21; break;
				default: ctmp ^= 0x32;
			}
			ctmps[j] = ctmp;
		}

		tmp = new String(ctmps).intern();

		switch (state) {
			case 0: tmps[i] = tmp; tmps = strs; i = 2; tmp = ""; state = 1; continue;
			case 1: tmps[i] = tmp; tmps = strs; i = 3; tmp = ""; state = 2; continue;
			case 2: tmps[i] = tmp; break;
			default: tmps[i] = tmp; tmps = strs; i = 1; tmp = ""; state = 0; continue;
		}

		break;
	}

	strings = strs;
}

public HmacMD5KeyGenerator() {
	if (!IBMJCE.isVerified(getClass()))
		throw new SecurityException(strings[0]);
}
}
