/*
 * Stand-in for the secret key class of the maker's PKCS #11 provider, which can't be had:
 * a key held by a PKCS #11 token (a device). This one is a plain extractable key that
 * gives out the value it was made with.
 */
package com.ibm.crypto.pkcs11impl.provider;

import javax.crypto.SecretKey;

public class PKCS11SecretKey implements SecretKey {
	private static final long serialVersionUID = 1L;

	private final String algorithm;
	private final byte[] value;

	public PKCS11SecretKey(String algorithm, byte[] value) {
		this.algorithm = algorithm;
		this.value = value.clone();
	}

	public String getAlgorithm() {
		return algorithm;
	}

	public String getFormat() {
		return "RAW";
	}

	public byte[] getEncoded() {
		return value.clone();
	}
}
