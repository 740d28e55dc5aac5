package com.ibm.crypto.provider;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.UnsupportedEncodingException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Arrays;

import javax.crypto.SecretKey;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * This class represents the the Password-Based Encryption keys.
 *
 * @see         javax.crypto.spec.PBEKeySpec
 *
 */


class PBEKey implements SecretKey {

	static final long serialVersionUID = 6550714301310581595L;


	private byte[] key;
	private String type;

	private static final String[] messages;

	// the message texts are stored masked and unmasked here
	static {
		String[] encoded = { "", "", "", "", "", "", "", "" };
		int[] mask = { 19, 107, 89, 15, 84 };
		messages = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++) {
			char[] chars = encoded[i].toCharArray();
			for (int j = 0; j < chars.length; j++) {
				chars[j] = (char) (chars[j] ^ mask[j % 5]);
			}
			messages[i] = new String(chars).intern();
		}
	}

	/**
	 * Creates a password-based encryption key from the
	 * given key string.  Only ASCII characters between
	 * 0x20 (inclusive) and 0x7E(inclusive) are allowed.
	 * The ASCII characters are converted to raw bytes by taking the lower
	 * byte (the second element of the Unicode pair) of each Unicode
	 * character.
	 *
	 * @param keySpec the key material for this key.
	 * @param algo the name of the algorithm.
	 *
     * @exception InvalidKeySpecException if the key string contains
     * characters that are out of the specified range above.
	 */

    public PBEKey(final KeySpec keySpec, String algo) throws InvalidKeySpecException {
	char[] pwd = null;

	if (keySpec instanceof PBEKeySpec ||
	    keySpec instanceof PKCS5DerivedKeySpec ||
	    keySpec instanceof SecretKeySpec) { }
	else {
	    throw new InvalidKeySpecException(
		messages[3]);
	}

	if (keySpec instanceof PBEKeySpec) {
	    pwd = ((javax.crypto.spec.PBEKeySpec)keySpec).getPassword();
	}
	if (keySpec instanceof PKCS5DerivedKeySpec) {
	    pwd = ((PKCS5DerivedKeySpec)keySpec).getPassword();
	}

	if (keySpec instanceof SecretKeySpec) {
	    byte[] pkey = ((SecretKeySpec)keySpec).getEncoded();
	    String str;
	    try {
	       str = new String(pkey, messages[1]);
	    } catch (UnsupportedEncodingException ex) {
	       str = new String(pkey);
	    }
	    pwd = str.toCharArray();
	}

	if (pwd == null) {
	    throw new InvalidKeySpecException(
				messages[0]);
	}

	int i;
	for (i = 0; i < pwd.length; i++) {
	    if ((pwd[i] < 0x20) || (pwd[i] > 0x7E)) {
		throw new InvalidKeySpecException(
				messages[2]);
	    }
	}
	key = new byte[pwd.length];
	for (i = 0; i < pwd.length; i++) {
	    key[i] = (byte)(pwd[i] & 0x7F);
	}
	Arrays.fill(pwd, (char)0x20);
	type = algo;
	}

	/**
	 * Returns the key material.
	 *
	 * @return a copy of the key material.
	 *
	 */
	@Override
	public byte[] getEncoded() {
		return key.clone();
	}

	/**
	 * Returns the standard algorithm name for this key. For example,
     * "PBEWithMD5AndDES" would indicate that this key uses the DES  algorithm
     * with an MD5 message digest for password-based encryption.
	 *
	 * @return the algorithm name of this secret key.
	 *
	 */
	@Override
	public String getAlgorithm() {
		return type;
	}

	/**
	 * Returns the name of the format of this secret key.
	 *
	 * @return The primary encoding format name.
	 *
	 */
	@Override
	public String getFormat() {
		return messages[7];
	}

	/**
	 * Calculates a hash code value for the object.
	 * Since password-based encryption keys satisfy additional
	 * restrictions not enforced by this class, their own implementation
	 * for hash code must be used.
	 * See java.lang.Object.hashCode()
	 *
	 * @return a hash code value for this Key object.
	 *
	 */
	@Override
	public int hashCode() {
		int hashVal = 0;
		// calculate hashCode value based on the key content.
		for (int i = 1; i < this.key.length; i++) {
			hashVal += (this.key[i] * i);
		}
		hashVal = hashVal ^ getAlgorithm().toLowerCase().hashCode();
		return hashVal;
	}


	/**
	 * Tests for equality of the specified object and this object.
	 * See java.lang.Object.equals(Object)
	 *
	 * @param object The object to test for equality with this object.
	 *
	 *
	 * @return true if the objects are equal, false otherwise.
	 *
	 */

	@Override
	public boolean equals(Object object) {

		if (object == this) {
			return true;
		}

		if (! (object instanceof SecretKey)) {
			return false;
		}


		SecretKey that = (SecretKey) object;

		if (!(that.getAlgorithm().equalsIgnoreCase(this.type)
		|| that.getAlgorithm().toUpperCase().equals(messages[4])
		|| (this.type.equals(messages[4]) &&
		that.getAlgorithm().toUpperCase().startsWith(
			messages[4]))))
	    return false;

		byte[] thatKey = that.getEncoded();
		boolean ret = Arrays.equals(this.key, thatKey);
		Arrays.fill(thatKey, (byte) 0x00);
		return ret;
	}

	/**
	 * readObject is called to restore the state of the PBEKey from
	 * a stream.
	 */
	private void readObject(ObjectInputStream is)
	throws IOException, ClassNotFoundException {
	    ObjectInputStream.GetField fields = is.readFields();
	     key = (byte[])fields.get(messages[6], null);
	     key = key.clone();
	     type = (String)fields.get(messages[5], null);
	     if (type == null) type = messages[4];
	}

	/**
	 * Zero the keys for this object.
	 */
	@Override
	protected void finalize() {
	    if (key != null) {
		Arrays.fill(key, (byte) 0x00);
		key = null;
	    }
	}
}
