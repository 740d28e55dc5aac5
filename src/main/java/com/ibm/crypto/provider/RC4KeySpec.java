/*
 * Holds a key as a private copy of the bytes from an offset to the end of the given array. Length
 * limits are checked before copying, and getKey returns a fresh copy each time.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.spec.KeySpec;

//
// public methods:
//    getKey
//

public class RC4KeySpec implements KeySpec {
	
	private byte[] key;

	private final static String[] strings;

	// the strings are kept XOR-masked and unmasked when the class is loaded
	static {
		String[] masked = {
				"",		// 0
				"",		// 1
				"",		// 2
				"",		// 3
		};
		String[] plain = new String[masked.length];
		for (int n = 0; n < masked.length; n++) {
			char[] chars = masked[n].toCharArray();
			for (int k = 0; k < chars.length; k++) {
				int mask;
				switch (k % 5) {
				case 0:  mask = 35; break;
				case 1:  mask = 109; break;
				case 2:  mask = 81; break;
				case 3:  mask = 114; break;
				default: mask = 58; break;
				}
				chars[k] = (char)(chars[k] ^ mask);
			}
			plain[n] = new String(chars).intern();
		}
		strings = plain;
	}

	public RC4KeySpec (byte[] key) throws InvalidKeyException {
		this (key, 0);
	}
	public RC4KeySpec (byte[] key, int offset)
	throws InvalidKeyException {
		if (key == null)
			throw new InvalidKeyException (strings[1]);
		// An empty array is rejected before the offset is considered.
		if (key.length == 0)
			throw new InvalidKeyException (strings[3]);
		// An offset equal to the array length passes this check and yields an empty key, while a
		// larger offset is rejected.
		if (key.length - offset < 0)
			throw new InvalidKeyException (strings[0]);
		// Unlike RC2SecretKey, which truncates, this rejects long input. For example, a 300-byte
		// array with offset 44 leaves 256 bytes and is accepted, but offset 43 leaves 257 and is
		// refused.
		if (key.length - offset > 256)
			throw new InvalidKeyException (strings[2]);

		// Every byte from offset to the end is copied.
		this.key = new byte[key.length - offset];
		System.arraycopy (key, offset, this.key, 0, key.length-offset);	
	}

	/**
     * Returns the RC4 key in a byte array.
     *
     * @return the RC4 key.
     */
	public byte[] getKey () {
		return this.key.clone();
	}

}
