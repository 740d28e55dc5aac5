/*
 * Implements the key generator that turns a TLS premaster secret into the 48-byte master secret,
 * for protocol versions 0x0300 to 0x0303. engineInit is the only accepted setup call: it stores
 * the parameter spec, checks the premaster format and records the packed protocol version.
 * engineGenerateKey reads that stored state and picks one of three pseudo-random functions: the
 * SSLv3 digest construction, legacyPrf or prfExpand. It wraps the result in TlsMasterSecretKey
 * together with any version bytes taken from the premaster. Both static initializers fill string
 * tables that serve as exception messages, algorithm names and format names.
 */
package com.ibm.crypto.provider;

import com.ibm.crypto.pkcs11impl.provider.PKCS11SecretKey;

import ibm.security.internal.interfaces.TlsMasterSecret;
import ibm.security.internal.spec.TlsMasterSecretParameterSpec;

import java.security.DigestException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class TlsMasterSecretGenerator extends KeyGeneratorSpi
{
	/**
	 * Filled by the static initializer and used as the message for every rejected init overload.
	 */
	private final static String invalidParamMessage;

	private TlsMasterSecretParameterSpec parameterSpec;
	private int protocolVersion;
	/**
	 * Set when engineInit had to re-wrap a PKCS #11 premaster, so that engineGenerateKey repeats
	 * the same re-wrapping before it reads the key bytes.
	 */
	private boolean premasterConverted;

	private final static String strings[];

	public TlsMasterSecretGenerator()
	{
		this.premasterConverted = false;
		// Construction fails with a SecurityException unless IBMJCE.isVerified accepts this class.
		if (!(IBMJCE.isVerified(getClass())))
			throw new SecurityException(strings[9]);
	}

	@Override
	protected void engineInit(SecureRandom random)
	{
		// Only the spec-based overload can initialise this generator, so this overload always
		// throws.
		throw new InvalidParameterException(invalidParamMessage);
	}

	@Override
	protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException
	{
		if (!(params instanceof TlsMasterSecretParameterSpec))
		{
			throw new InvalidAlgorithmParameterException(invalidParamMessage);
		} else
		{
			parameterSpec = (TlsMasterSecretParameterSpec) params;
			
			// a premaster secret in another format is only accepted as a
			// PKCS #11 key that can be converted into an encoded key
			if (!strings[1].equals(parameterSpec.getPremasterSecret().getFormat())) {
				SecretKey premasterKey = parameterSpec.getPremasterSecret();
				// Only PKCS #11 keys get a second chance, by having their bytes copied into a
				// SecretKeySpec.
				if (premasterKey instanceof PKCS11SecretKey) {
					try {	
						// convert the PKCS #11 secret into a SecretKeySpec
						premasterKey = new SecretKeySpec(
							premasterKey.getEncoded(), premasterKey.getAlgorithm());
						// The re-wrapped key must also report the strings[1] format; otherwise it
						// is rejected with the same message as a key that is not PKCS #11.
						if (!strings[1].equals(premasterKey.getFormat())) {
							throw new InvalidAlgorithmParameterException( strings[0]);
						}
						premasterConverted = true;
					} catch (Exception e) {
						// Any failure during conversion, including getEncoded failing, is reported
						// as the same parameter error.
						throw new InvalidAlgorithmParameterException( strings[0]);
					}
				} else {
					// not PKCS #11 premaster	
					throw new InvalidAlgorithmParameterException( strings[0]);
				}
			}
			// Packs the major version into the high byte, so major 3 with minor 1 gives 0x0301.
			protocolVersion = (parameterSpec.getMajorVersion() << 8)| parameterSpec.getMinorVersion();
			// Accepts 0x0300 up to 0x0303; anything else, such as 0x0304 or 0x0200, is rejected
			// after parameterSpec has already been stored.
			if (protocolVersion >= 0x0300
					&& protocolVersion <= 0x0303) {
				return;
			} else {
				throw new InvalidAlgorithmParameterException( strings[2]);
			}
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
		// engineInit must have succeeded at least once before a key can be generated.
		if (parameterSpec == null)
			throw new IllegalStateException(strings[5]);
		SecretKey prem = parameterSpec.getPremasterSecret();
		// Repeats the conversion from engineInit, because the spec still holds the original PKCS
		// #11 key.
		if (premasterConverted && prem instanceof PKCS11SecretKey) {
			try {	
				// convert the PKCS #11 secret into a SecretKeySpec
				prem = new SecretKeySpec(
						prem.getEncoded(), prem.getAlgorithm());
			} catch (Exception e) {
				// ignore and fall back to the original key
			}
		}
		
		byte[] premaster = prem.getEncoded();
		int premasterMajor = -1;
		int premasterMinor = -1;
		// Version bytes are read only when the premaster's algorithm equals strings[7], and that
		// premaster must have at least two bytes; for any other algorithm both values stay -1.
		if (prem.getAlgorithm().equals(strings[7])) {
			premasterMajor = premaster[0] & 0xFF;
			premasterMinor = premaster[1] & 0xFF;
		}

		try
		{
			byte clientRandom[] = parameterSpec.getClientRandom();
			byte serverRandom[] = parameterSpec.getServerRandom();
			String cipherName = parameterSpec.getCipherName();
			byte masterSecret[];
			// The SSLv3 path runs only for 0x0300, and only when the cipher name matches neither
			// strings[3] nor strings[6]; those two names use the TLS function even at 0x0300.
			if(protocolVersion < 0x0301 && !cipherName
					.equals(strings[3]) && !(cipherName
					.equals(strings[6]))) {
				// use legacy SSLv3 pseudo-random function
				masterSecret = new byte[48];
				MessageDigest outerDigest = MessageDigest.getInstance(strings[8]);
				MessageDigest innerDigest = MessageDigest.getInstance(strings[4]);
				byte tmp[] = new byte[20];
				// Each of the three rounds takes the 20-byte inner digest of prefix, premaster and
				// randoms, then writes 16 bytes of outer digest at offset i<<4, that is 0, 16 and
				// 32, which fills all 48 bytes.
				for (int i = 0; i < 3; i++) {
					innerDigest.update(TlsPrf.sslRoundPrefixes[i]);
					innerDigest.update(premaster);
					innerDigest.update(clientRandom);
					innerDigest.update(serverRandom);
					innerDigest.digest(tmp, 0, tmp.length);
					outerDigest.update(premaster);
					outerDigest.update(tmp);
					outerDigest.digest(masterSecret, i << 4, 16);
				}
			} else {
				// use TLS pseudo-random function
				byte[] seed = TlsPrf.concatRandoms(clientRandom, serverRandom);
	            // For 0x0303, prfExpand uses the hash algorithm, hash length and block size taken
	            // from the spec; 0x0301 and 0x0302 go through legacyPrf.
	            if (protocolVersion >= 0x0303) {
	                // use TLS v1.2 pseudo random function		
					masterSecret = TlsPrf.prfExpand(premaster, TlsPrf.masterSecretLabel, 
							seed, 48, 
							parameterSpec.getPRFHashAlg(), 
							parameterSpec.getPRFHashLength(), 
							parameterSpec.getPRFBlockSize());
	
	            } else {
					masterSecret = TlsPrf.legacyPrf(premaster, TlsPrf.masterSecretLabel, 
							seed, 48);
	            }
			}
			// The version bytes from the premaster travel with the key, or -1 when none were read.
			return new TlsMasterSecretKey(masterSecret, premasterMajor,
					premasterMinor);
		}
		catch(NoSuchAlgorithmException e)
		{
			// A missing digest algorithm or a digest failure surfaces as an unchecked
			// ProviderException.
			throw new ProviderException(e);
		}
		catch(DigestException e)
		{
			throw new ProviderException(e);
		}
	}

	// decodes the message table
	static 
	{
		// Each loop pass XORs the characters of obj and stores the interned result into a slot
		// chosen by the state variable ol.
		String table[] = new String[10];
		String strArray[] = table;
		int idx = 0;
		// Starting at ol 9, the first result goes to message, the default case fills table[0], and
		// then states 0 through 8 fill table[1] through table[9].
		int ol = 9;
		String message = null;
		String obj = "";
		while (true)
		{
			char charArray[] = obj.toCharArray();
			int cl = charArray.length;
			for (int i = 0; cl > i; i++)
			{
				int mask;
				// The mask repeats every five characters according to position modulo 5.
				switch (i % 5)
				{
				case 0:
					mask = 88;
					break;
				case 1:
					mask = 61;
					break;
				case 2:
					mask = 22;
					break;
				case 3:
					mask = 71;
					break;
				default:
					mask = 11;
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
				strArray = table;
				idx = 4;
				obj = "";
				ol = 3;
				continue;

			case 3:
				strArray[idx] = decoded;
				strArray = table;
				idx = 5;
				obj = "";
				ol = 4;
				continue;

			case 4:
				strArray[idx] = decoded;
				strArray = table;
				idx = 6;
				obj = "";
				ol = 5;
				continue;

			case 5:
				strArray[idx] = decoded;
				strArray = table;
				idx = 7;
				obj = "";
				ol = 6;
				continue;

			case 6:
				strArray[idx] = decoded;
				strArray = table;
				idx = 8;
				obj = "";
				ol = 7;
				continue;

			case 7:
				strArray[idx] = decoded;
				strArray = table;
				idx = 9;
				obj = "";
				ol = 8;
				continue;

			case 8:
				strArray[idx] = decoded;
				// Assigns the table to strings only after the last slot has been filled.
				strings = table;
				break;

			case 9:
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

	/**
	 * The key object returned by engineGenerateKey, carrying the derived bytes together with the
	 * premaster version bytes.
	 */
	static final class TlsMasterSecretKey implements TlsMasterSecret
	{

		public int getMajorVersion() {
			return majorVersion;
		}

		public int getMinorVersion() {
			return minorVersion;
		}


		TlsMasterSecretKey(byte key[],
				int majorVersion, int minorVersion)
		{
			this.key = key;
			this.majorVersion = majorVersion;
			this.minorVersion = minorVersion;
		}

		@Override
		public String getAlgorithm()
		{
			// Refers to this nested class's own strings table, which hides the outer table of the
			// same name.
			return strings[1];
		}

		@Override
		public String getFormat()
		{
			return strings[0];
		}

		@Override
		public byte[] getEncoded()
		{
			// Returns a fresh copy on every call, so changes made by a caller do not reach the
			// stored key.
			return key.clone();
		}

		private byte key[];
		private final int majorVersion;
		private final int minorVersion;
		private static final String strings[];

		// decodes the message table
		static 
		{
			// Runs the same decoding loop with its own masks: the default state fills table[0],
			// then state 0 fills table[1] and assigns the table to strings.
			String table[] = new String[2];
			String strArray[] = table;
			int idx = 0;
			int ol = -1;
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
						mask = 92;
						break;
					case 1:
						mask = 90;
						break;
					case 2:
						mask = 27;
						break;
					case 3:
						mask = 18;
						break;
					default:
						mask = 4;
						break;
					}
					charArray[i] = (char) (charArray[i] ^ mask);
				}

				String decoded = new String(charArray).intern();
				switch (ol)
				{
				case 0:
					strArray[idx] = decoded;
					strings = table;
					break;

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
		}

	}
}
