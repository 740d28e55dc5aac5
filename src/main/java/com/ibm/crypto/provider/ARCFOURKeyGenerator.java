/*
 * Provides key generation for the stream cipher through the JCE KeyGeneratorSpi by forwarding each
 * call to one SymmetricKeyGenerator, which the constructor builds with a stored algorithm name.
 * The random source and key size go to that helper, and engineGenerateKey returns whatever it
 * produces.
 */
package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

public final class ARCFOURKeyGenerator extends KeyGeneratorSpi
{

    private SymmetricKeyGenerator keyGen;

    public ARCFOURKeyGenerator()
    {
        // Fails with SecurityException unless IBMJCE.isVerified accepts this class; the helper is
        // created only after this check passes.
        if(IBMJCE.isVerified(getClass())==false) 
	    throw new SecurityException(strings[1]);
	keyGen= new SymmetricKeyGenerator(strings[2]);
    }

    @Override
    protected void engineInit(SecureRandom source)
    {
	keyGen.setRandom(source);
    }

    @Override
    protected void engineInit(AlgorithmParameterSpec params, SecureRandom source) 
	    throws InvalidAlgorithmParameterException
    {
	// Parameter specs are never accepted; callers must pass a key size or a random source.
	throw new InvalidAlgorithmParameterException(strings[0]);
    }

    @Override    
    protected void engineInit(int keySize, SecureRandom source)
    {
	// No size check is made here; the value goes straight to SymmetricKeyGenerator.
	keyGen.initialize(keySize, source);
    }

    @Override
    protected SecretKey engineGenerateKey()
    { 	
	return keyGen.generateKey();
    }

	// message and algorithm strings are stored masked and unmasked at class load
	private static final String[] strings;

	static {
		// Filled once at class load, before the constructor reads any entry.
		String[] masked = new String[] { "", "", "" };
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
					mask = 111;
					break;
				case 1:
					mask = 107;
					break;
				case 2:
					mask = 88;
					break;
				case 3:
					mask = 85;
					break;
				default:
					mask = 25;
					break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}

}
