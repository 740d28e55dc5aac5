package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.spec.KeySpec;

/**
  * This class specifies a MARS key with parameters.
  * <p>
  *
  * @see         MarsParameters
  *
  */


public class MarsKeySpec implements KeySpec {

    private byte[] key;

    private static final String[] messages;

    // the message texts are stored masked and unmasked here
    static {
        String[] encoded = { "", "", "" };
        int[] mask = { 100, 114, 54, 61, 45 };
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
	 * Creates a MarsKeySpec object using the encoding in the
	 * specified byte array.
	 *
	 * @param keyData the key byte array data.
	 *
	 * @exception InvalidKeyException if the given key material is invalid.
	 */

	public MarsKeySpec(byte[] keyData) throws InvalidKeyException {
		this(keyData, 0);		
	}

	/**
	 * Creates a MarsKeySpec object using the bytes in
	 * <code>keyData</code>, beginning at offset
	 * <code>offset</code> inclusive.
	 *
	 * <p> The specified components must be 128, 192, or 256 bits in length.
	 * The bytes that constitute the components are copied.
	 *
	 * @param keyData the buffer with the key.
	 * @param offset the offset in <code>keyData</code> where the Mars key starts.
	 *
	 * @exception InvalidKeyException if the given key material is invalid.
	 */

	public MarsKeySpec(byte[] keyData, int offset) throws InvalidKeyException {
		if (keyData == null) {
			throw new InvalidKeyException(messages[1]);
		}

		if (keyData.length == 0) {
			throw new InvalidKeyException(messages[2]);
		}

		if (keyData.length - offset < 0) {
			throw new InvalidKeyException(messages[0]);
		}
		if (keyData.length - offset == 16 ||
		    keyData.length - offset == 24 ||
		    keyData.length - offset == 32) 
		{
		    // okay
		} else {
			throw new InvalidKeyException(messages[0]);
		}
		key = new byte[keyData.length - offset];
		System.arraycopy(keyData, offset, key, 0, keyData.length - offset);
	}

	/**
	 * Returns the key for this mars key spec.
	 * 
	 * @return the Mars key. Returns a new array
	 * each time this method is called.
	 *
	 */

	public byte[] getKey() {
	     return key.clone();
	 }

}
