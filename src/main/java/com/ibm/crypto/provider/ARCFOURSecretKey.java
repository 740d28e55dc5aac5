/*
 * Holds raw key bytes for the stream cipher as a SecretKey, and getEncoded hands out copies rather
 * than the held array.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;

import javax.crypto.SecretKey;

final class ARCFOURSecretKey implements SecretKey { 

    /**
     * Fixed value, so serialized keys keep matching this class.
     */
    static final long serialVersionUID = -5823718662294584643L;

    private byte[] key;

    public ARCFOURSecretKey(byte[] k, int keyOffset) throws InvalidKeyException
    {
        // Copies k from keyOffset to the end, and that length must be 1 to 256: 10 bytes with
        // offset 2 give an 8-byte key, while offset 10 is rejected.
        if((k==null) || (((k.length)-keyOffset)<1)){ 
	    throw new InvalidKeyException(strings[0]);
        }
        if((k.length-keyOffset)<=256)
	    {
	    	int keyLength= k.length-keyOffset;
	    	key= new byte[keyLength];
	    	System.arraycopy(k, keyOffset, key, 0, keyLength);
	    }
    	else{
            throw new InvalidKeyException(strings[1]);
        }
    }

    public ARCFOURSecretKey(byte[] k)  throws InvalidKeyException
    {
	if(k==null){ 
	    throw new InvalidKeyException(strings[3]);
        }
        // Keeps the caller's array itself, with no length check, so later writes to that array
        // change this key.
        key= k;
    }

    @Override
    public String getAlgorithm()
    {
        // Builds a new String from the stored name on each call.
        return new String(strings[2]);
    }

    @Override
    public String getFormat()
    {
	return new String(strings[4]);
    }
    
    @Override
    public byte[] getEncoded()
    {
	// A new copy is returned on each call, so changing it leaves the key unchanged.
	return key.clone();
    }

	// message and algorithm strings are stored masked and unmasked at class load
	private static final String[] strings;

	static {
		// Filled once at class load, before any constructor reads an entry.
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
					mask = 61;
					break;
				case 1:
					mask = 16;
					break;
				case 2:
					mask = 92;
					break;
				case 3:
					mask = 15;
					break;
				default:
					mask = 69;
					break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}
}
