/*
 * Implements the key generator that creates a 48-byte RSA premaster secret, consisting of random
 * bytes whose first two bytes are replaced by the client version from the parameter spec.
 * engineInit stores the spec and an optional SecureRandom. engineGenerateKey uses these, creating
 * a random source when none was supplied. A static initializer fills the message and
 * algorithm-name strings.
 */
package com.ibm.crypto.provider;

import ibm.security.internal.spec.TlsRsaPremasterSecretParameterSpec;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class TlsRsaPremasterSecretGenerator extends KeyGeneratorSpi
{
	private final static String invalidParamMessage;
	private TlsRsaPremasterSecretParameterSpec parameterSpec;
	/**
	 * May be null after engineInit, in which case engineGenerateKey creates a source and keeps it
	 * for later calls.
	 */
	private SecureRandom random;
	private final static String strings[];
	public TlsRsaPremasterSecretGenerator()
	{
		// Construction fails with a SecurityException unless IBMJCE.isVerified accepts this class.
		if (!(IBMJCE.isVerified(getClass())))
			throw new SecurityException(strings[3]);
	}

	@Override
	protected void engineInit(SecureRandom random)
	{
		throw new InvalidParameterException(invalidParamMessage);
	}

	@Override
	protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)	throws InvalidAlgorithmParameterException
	{
		if(!(params instanceof TlsRsaPremasterSecretParameterSpec))
		{
			throw new InvalidAlgorithmParameterException(invalidParamMessage);
		} else
		{
			parameterSpec = (TlsRsaPremasterSecretParameterSpec)params;
			// The random source is stored as given, even when null, and is checked only at
			// generation time.
			this.random = random;
			return;
		}
	}

	@Override
	protected void engineInit(int keysize, SecureRandom random)
	{
		throw new InvalidParameterException(invalidParamMessage);
	}

	@Override
	protected SecretKey engineGenerateKey()
	{
		if (parameterSpec == null)
			throw new IllegalStateException( strings[0]);
		// Tries the algorithm named by strings[2] first and falls back to the default SecureRandom
		// constructor if that algorithm is unavailable.
		if (random == null)
			try
			{
				random = SecureRandom.getInstance(strings[2]);
			}
			catch (NoSuchAlgorithmException e)
			{
				random = new SecureRandom();
			}
		byte premaster[] = new byte[48];
		random.nextBytes(premaster);
		// The byte casts keep only the low 8 bits, so major 3 with minor 3 gives leading bytes
		// 0x03 and 0x03; the other 46 bytes stay random.
		premaster[0] = (byte) parameterSpec.getMajorVersion();
		premaster[1] = (byte) parameterSpec.getMinorVersion();
		return new SecretKeySpec(premaster, strings[1]);
	}

	// decodes the message table
	static 
	{
		// Uses the same decoding loop as the other generators: state 3 yields message, the default
		// state fills table[0], and states 0 to 2 fill table[1] to table[3] before strings is
		// assigned.
		String table[] = new String[4];
		String strArray[] = table;
		int idx = 0;
		int ol = 3;
		String message = null;
		String obj = "";
		while (true)
		{
			char charArray[] = obj.toCharArray();
			int cl = charArray.length;
			for (int i = 0; cl > i; i++)
			{
				int mask;
				switch (i % 5)
				{
				case 0:
					mask = 38;
					break;
				case 1:
					mask = 97;
					break;
				case 2:
					mask = 8;
					break;
				case 3:
					mask = 28;
					break;
				default:
					mask = 25;
					break;
				}
				charArray[i] = (char) (charArray[i] ^ mask);
			}

			String decoded = new String(charArray).intern();
			switch (ol)
			{
			case 0:
				strArray[idx] = decoded;
				strArray = table;
				idx = 2;
				obj = "";
				ol = 1;
				continue;

			case 1:
				strArray[idx] = decoded;
				strArray = table;
				idx = 3;
				obj = "";
				ol = 2;
				continue;

			case 2:
				strArray[idx] = decoded;
				strings = table;
				break;

			case 3:
				message = decoded;
				obj = "";
				ol = -1;
				continue;

			default:
				strArray[idx] = decoded;
				strArray = table;
				idx = 1;
				obj = "";
				ol = 0;
				continue;
			}
			break;
		}
		invalidParamMessage = message;
	}

}
