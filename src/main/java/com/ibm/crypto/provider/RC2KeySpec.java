/*
 * Wraps RC2 key bytes, rejecting a null or empty key and copying the array both when it is stored
 * and when it is returned, so the spec can't be changed from outside.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.spec.KeySpec;

//
// public methods:
//    getKey
//

public class RC2KeySpec implements KeySpec {

	private byte[] key;

	public RC2KeySpec (byte[] key) throws InvalidKeyException {
		if (key == null || key.length == 0)
			throw new InvalidKeyException ("The RC2 key is empty");

		this.key = key.clone();
	}

	/**
     * Returns the RC2 key in a byte array.
     *
     * @return the RC2 key.
     */
	public byte[] getKey () {
		return this.key.clone();
	}

}
