package com.ibm.crypto.provider;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.security.InvalidKeyException;
import java.util.Arrays;

import javax.crypto.SecretKey;

/**
  * This class implements a MARS secret key for this
  * provider (Mars is a block cipher algorithm).
  *
  */


final class MarsSecretKey implements SecretKey {

	static final long serialVersionUID = 7035674341296138699L;


    private byte[] key;

	private static final String[] messages;

	// the message texts are stored masked and unmasked here
	static {
		String[] encoded = { "", "", "", "", "" };
		int[] mask = { 41, 91, 59, 110, 107 };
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
	 * The constructor of this class which takes as its sole
	 * parameter a byte array containing the Mars key. Once this
	 * array is passed to the constructor, the content of the
	 * array will be copied into the newly constructed SecretKey
	 * object. That way, changes to the <code>key</code> argument
     * after the SecretKey object has been constructed won't affect
     * the SecretKey object.
	 * <p>
	 *
	 * @param key the Mars key for this mars key
	 *
	 * @exception InvalidKeyException if <code>key</code> does not represent
	 * a Mars key or the given key material is invalid.
	 *
	 */

	MarsSecretKey(byte[] key) throws InvalidKeyException {
		this(key, 0);
	}

	MarsSecretKey(byte[] key, int keyOffset) throws InvalidKeyException {

		if ((key != null) &&
		    ((key.length - keyOffset == 16) ||
		     (key.length - keyOffset == 24) ||
		     (key.length - keyOffset == 32))) {
			int keyLen = key.length - keyOffset;
			this.key = new byte [keyLen];
			System.arraycopy(key, keyOffset, this.key, 0, keyLen);
		} else {
			throw new InvalidKeyException(
			    messages[1]); 
		}
	}

	/**
	 * Returns the Mars key material.
	 *
	 * @return a copy of the key material.
	 *
	 */
	@Override
	public byte[] getEncoded() {
		return this.key.clone();
	}

	/**
	 * Returns the standard algorithm name for this key.
	 *
	 * @return the algorithm name of this secret key.
	 *
	 */
	@Override
	public String getAlgorithm() {
		return messages[0];
	}

	/**
	 * Returns the name of the format of this secret key.
	 *
	 * @return The primary encoding format name.
	 *
	 */
	@Override
	public String getFormat() {
		return messages[3];
	}

	/**
	 * Calculates a hash code value for the object.
	 * Since Mars keys satisfy additional restrictions not enforced by
	 * this class, their own implementation for hash code must be used.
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
		String algo = messages[4];
		hashVal ^= algo.hashCode(); // combine with a fixed string's hash
		return hashVal;
	}

	/**
	 * See java.lang.Object.equals(Object object)
	 *
	 * @return true if and only if the Object parameter is a
	 * SecretKey with the expected algorithm and identical key material.
	 *
	 */
	@Override
	public boolean equals(Object object) {
		
		if (this == object) {
			return true;
		}

		if (! (object instanceof SecretKey)) {
			return false;
		}

		String thatAlgorithm = ((SecretKey) object).getAlgorithm();
		if (! thatAlgorithm.equalsIgnoreCase(
		    messages[2])) {
			return false;
		}

		byte[] thatKey = ((SecretKey) object).getEncoded();
		boolean ret = Arrays.equals(this.key, thatKey);
		Arrays.fill(thatKey, (byte) 0x00);
		return ret;
	}

	/**
	 * readObject is called to restore the state of this
	 * key from a stream.
	 */
	private void readObject(ObjectInputStream s)
	throws IOException, ClassNotFoundException {
		s.defaultReadObject();
		this.key = this.key.clone();
	}

	/**
	 * Zero the keys for this object.
	 */
	@Override
	protected void finalize() {
	    if (this.key != null) {
		Arrays.fill(this.key, (byte) 0x00);
		this.key = null;
	    }
	}
}
