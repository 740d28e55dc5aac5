/*
 * Generates random secret keys as SecretKeySpec objects whose length in bytes is set by engineInit
 * and is 16 by default. The random source comes from init; if none was given, one is obtained on
 * the first generate call and kept for later keys.
 */
package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class BlowfishKeyGenerator extends KeyGeneratorSpi
{

    /**
     * Null until init supplies a source or engineGenerateKey picks one.
     */
    private java.security.SecureRandom random = null;

    /**
     * Length in bytes, not bits; 16 bytes is 128 bits.
     */
    private int keySize = 16;

    public BlowfishKeyGenerator()
    {
        if(IBMJCE.isVerified(getClass())==false) 
	    throw new SecurityException(strings[4]);
    }
    
    @Override
    protected void engineInit(SecureRandom random)
    {
	this.random = random;
    }

    @Override
    protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) 
	    throws InvalidAlgorithmParameterException
    {
	throw new InvalidAlgorithmParameterException(strings[3]);
    }

    @Override    
    protected void engineInit(int size, SecureRandom random)
    {
	// Accepts bit sizes that are multiples of 8 from 32 to 448: 128 gives a 16-byte key, while 100
	// or 456 throw and leave the previous size in place.
	if( (size % 8 == 0) && (size >= 32) && (size <= 448) ) {
	    this.keySize = size/8;
	    // This also replaces the random source, so a null here makes engineGenerateKey choose one.
	    engineInit(random); 
	} else {
	    throw new InvalidParameterException(strings[0]);
	}
    }

    @Override
    protected SecretKey engineGenerateKey()
    {
	if (random == null) {
	    try {
		// Asks for a SecureRandom by a stored algorithm name and falls back to the platform
		// default when that algorithm is unavailable.
		random = SecureRandom.getInstance(strings[1]);
	    } catch (NoSuchAlgorithmException e) {
		random = new SecureRandom();
	    }
	}

	byte[] bytes = new byte[keySize];
	random.nextBytes(bytes);

	// Wraps the random bytes under a stored algorithm name.
	return new SecretKeySpec(bytes, strings[2]);
    }

	// message and algorithm strings are stored masked and unmasked at class load
	private static final String[] strings;

	static {
		// Filled once at class load, before the constructor reads any entry.
		String[] masked = new String[] { "", "", "", "", "" };
		strings = new String[masked.length];
		for (int n = 0; n < masked.length; n++) {
			strings[n] = unmask(masked[n]);
		}
	}

	/**
	 * XORs each character with one of five fixed values chosen by its position modulo 5, then
	 * interns the result.
	 */
	private static String unmask(String text) {
		char[] chars = text.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 5) {
				case 0:
					mask = 28;
					break;
				case 1:
					mask = 14;
					break;
				case 2:
					mask = 122;
					break;
				case 3:
					mask = 6;
					break;
				default:
					mask = 110;
					break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}
}
