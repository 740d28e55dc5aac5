/*
 * Converts between key specifications and the RC2SecretKey type. engineGenerateSecret builds a key
 * from either spec type. engineGetKeySpec checks a key's algorithm and format against table
 * strings and then wraps its encoded bytes in the requested spec class. engineTranslateKey applies
 * the same checks and reuses or copies the key. Each message comes from the class's string table,
 * and a lower-level InvalidKeyException is rethrown with a message chosen here.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;
import javax.crypto.spec.SecretKeySpec;

//
// protected methods:
//   engineGenerateSecret
//   engineGetKeySpec
//   engineTranslateKey
//

public final class RC2SecretKeyFactory extends SecretKeyFactorySpi {

	private final static String[] strings;

	// the strings are kept XOR-masked and unmasked when the class is loaded
	static {
		String[] masked = {
				"",		//  0
				"",		//  1
				"",		//  2
				"",		//  3
				"",		//  4
				"",		//  5
				"",		//  6
				"",		//  7
				"",		//  8
				"",		//  9
				"",		// 10
		};
		String[] plain = new String[masked.length];
		for (int n = 0; n < masked.length; n++) {
			char[] chars = masked[n].toCharArray();
			for (int k = 0; k < chars.length; k++) {
				int mask;
				switch (k % 5) {
				case 0:  mask = 64; break;
				case 1:  mask = 85; break;
				case 2:  mask = 41; break;
				case 3:  mask = 10; break;
				default: mask = 40; break;
				}
				chars[k] = (char)(chars[k] ^ mask);
			}
			plain[n] = new String(chars).intern();
		}
		strings = plain;
	}

	/**
	 * Construction fails with a SecurityException whenever IBMJCE.isVerified returns false for
	 * this class.
	 */
	public RC2SecretKeyFactory () {
		 if (!IBMJCE.isVerified(this.getClass()))
		     throw new SecurityException(strings[4]);
	}
	
	protected SecretKey engineGenerateSecret (KeySpec keySpec)
	throws InvalidKeySpecException {
		// A SecretKeySpec is accepted whatever algorithm it names, and its encoded bytes are
		// copied into the new key.
		if (keySpec == null || ((!(keySpec instanceof RC2KeySpec))
				&& (!(keySpec instanceof SecretKeySpec))))
			throw new InvalidKeySpecException(strings[5]);
		
		SecretKey secretKey;
		
		try {
			if (keySpec instanceof RC2KeySpec) {
				RC2KeySpec myRC2KeySpec = (RC2KeySpec)keySpec; 
				secretKey = new RC2SecretKey (myRC2KeySpec.getKey());
			} else {
				SecretKeySpec myKeySpec = (SecretKeySpec)keySpec;
				secretKey = new RC2SecretKey (myKeySpec.getEncoded());
			}
		} catch (InvalidKeyException e) {
			// The key's message is carried over, so an empty key array reports the text
			// RC2SecretKey uses.
			throw new InvalidKeySpecException(e.getMessage());
		}
		return secretKey;
	}

	protected KeySpec engineGetKeySpec (SecretKey key, Class cls)
	throws InvalidKeySpecException {
		KeySpec myKeySpec; 
		Class rc2KeySpecClass, secretKeySpecClass;
		
		try {
			// The InvalidKeySpecException thrown here is not an InvalidKeyException, so it passes
			// through the catch blocks below unchanged.
			if (key==null || (!(key instanceof SecretKey)) || 
					(!key.getAlgorithm().equalsIgnoreCase(strings[1]))
				|| (!key.getFormat().equalsIgnoreCase(strings[3])))
			throw new InvalidKeySpecException (strings[0]);
			
			// Both spec classes are looked up by the names in the string table, so a lookup
			// failure surfaces as an InvalidKeySpecException carrying the lookup message.
			rc2KeySpecClass = Class.forName (strings[8]);
			secretKeySpecClass = Class.forName (strings[7]);
			
			// isAssignableFrom matches the spec class itself or any subtype of it. The RC2 spec is
			// tried first, and a null cls falls through to the final rejection.
			if (cls != null && rc2KeySpecClass.isAssignableFrom(cls))
				myKeySpec = new RC2KeySpec(key.getEncoded());
			else if
				(cls != null && secretKeySpecClass.isAssignableFrom(cls))
				myKeySpec = new SecretKeySpec(key.getEncoded(),strings[1]);
			else
				throw new InvalidKeySpecException(strings[10]);
		} catch (InvalidKeyException e) {
			// Any InvalidKeyException from building the spec is reported with a fixed message
			// instead of its own.
			throw new InvalidKeySpecException(strings[6]);
		} catch (ClassNotFoundException nff) {
			throw new InvalidKeySpecException(strings[9]+nff.getMessage());
		}
		return myKeySpec;
	}
	
	protected SecretKey engineTranslateKey (SecretKey key)
	throws InvalidKeyException {
		SecretKey secretKey;
		
		try {
			if (key==null || (!key.getAlgorithm().equalsIgnoreCase(strings[1]))
				|| (!key.getFormat().equalsIgnoreCase(strings[3])))
			throw new InvalidKeyException (strings[0]);
			
			// An existing RC2SecretKey is returned as the same instance. Any other key is copied,
			// which keeps at most its first 128 bytes.
			if (key instanceof RC2SecretKey)
				secretKey = key;
			else
				secretKey = new RC2SecretKey (key.getEncoded());
				
		} catch (InvalidKeyException e) {
			// Validation failures and construction failures both end here with one fixed message,
			// replacing the message thrown above.
			throw new InvalidKeyException(strings[2]);
		}
		return secretKey;
	}
	
}
