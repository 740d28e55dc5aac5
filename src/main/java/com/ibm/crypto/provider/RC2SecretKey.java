/*
 * Holds a secret key as a private copy of the caller's bytes from an offset onward, keeping at
 * most 128 bytes. It hands out a fresh copy on each getEncoded call and takes the algorithm and
 * format names from the class's string table.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;

import javax.crypto.SecretKey;

//
// public methods:
//    getEncoded
//    getAlgorithm
//    getFormat
//

final class RC2SecretKey implements SecretKey {

	private byte[] key;
	
	private final static String[] strings;

	// the strings are kept XOR-masked and unmasked when the class is loaded
	static {
		String[] masked = {
				"",		//  0
				"",		//  1
				"",		//  2
		};
		String[] plain = new String[masked.length];
		for (int n = 0; n < masked.length; n++) {
			char[] chars = masked[n].toCharArray();
			for (int k = 0; k < chars.length; k++) {
				int mask;
				switch (k % 5) {
				case 0:  mask = 65; break;
				case 1:  mask = 96; break;
				case 2:  mask = 7; break;
				case 3:  mask = 77; break;
				default: mask = 112; break;
				}
				chars[k] = (char)(chars[k] ^ mask);
			}
			plain[n] = new String(chars).intern();
		}
		strings = plain;
	}

	public RC2SecretKey(byte[] key) throws InvalidKeyException {
		this (key, 0);
	} 
	
	public RC2SecretKey(byte[] key, int offset) throws InvalidKeyException {
		if (key == null || key.length - offset < 1)
			throw new InvalidKeyException (strings[0]);
		
		// Longer input is cut down rather than rejected. For example, a 200-byte array with offset
		// 10 leaves 190 bytes, and only the first 128 of them are kept.
		int length = ((key.length - offset) > 128) ? 128 : (key.length - offset);
		this.key = new byte[length];
		System.arraycopy (key, offset, this.key, 0, length);
	}
	
	public byte[] getEncoded() {
		// A clone is returned so that callers cannot change the stored key bytes.
		return key.clone();
	}
	
	public String getAlgorithm() {
		return strings[2];
	}
	
	public String getFormat() {
		return strings[1];
	}

	static final long serialVersionUID = 6747031219036560126L;

}
