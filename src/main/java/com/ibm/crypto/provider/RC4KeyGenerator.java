/*
 * Generates secret keys by delegating to a SymmetricKeyGenerator created in the constructor with a
 * name from the class's string table. Later init calls set the delegate's random source or key
 * size before engineGenerateKey asks it for a key. Initialisation with an AlgorithmParameterSpec
 * is always refused.
 */
package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

//
// protected methods:
//   engineInit
//   engineInit
//   engineInit
//   engineGenerateKey
//

public final class RC4KeyGenerator extends KeyGeneratorSpi {

	private SymmetricKeyGenerator generator;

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
				case 0:  mask = 80; break;
				case 1:  mask = 29; break;
				case 2:  mask = 60; break;
				case 3:  mask = 44; break;
				default: mask = 99; break;
				}
				chars[k] = (char)(chars[k] ^ mask);
			}
			plain[n] = new String(chars).intern();
		}
		strings = plain;
	}

	public RC4KeyGenerator() {
		 if (!IBMJCE.isVerified(this.getClass()))
		     throw new SecurityException(strings[1]);
		 // The delegate is created once per instance, and every later init call changes its
		 // settings rather than creating a new one.
		 generator = new SymmetricKeyGenerator (strings[0]);
	}
	
	protected void engineInit (SecureRandom random) {
		// Only the random source changes here, and any earlier key size stays with the delegate.
		generator.setRandom(random);
	}
	
	protected void engineInit (AlgorithmParameterSpec params,
							   SecureRandom random)
	throws InvalidAlgorithmParameterException {
		// This always throws, whatever params and random are passed.
		throw new InvalidAlgorithmParameterException (strings[2]);
	}
	
	protected void engineInit (int keysize, SecureRandom random) {
		// The key size is passed through unchanged, so any range check is left to
		// SymmetricKeyGenerator.
		generator.initialize (keysize, random);
	}
	
	protected SecretKey engineGenerateKey() {
		return generator.generateKey ();
	}
}
