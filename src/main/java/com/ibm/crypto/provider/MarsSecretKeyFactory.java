package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;
import javax.crypto.spec.SecretKeySpec;

/**
 * This class implements a secret key factory for secret mars keys.
 *
 */


public final class MarsSecretKeyFactory extends SecretKeyFactorySpi {

	private static final String[] messages;

	// the message texts are stored masked and unmasked here
	static {
		String[] encoded = { "", "", "", "", "", "", "", "", "", "", "" };
		int[] mask = { 103, 25, 5, 94, 62 };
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
	 * Generates a <code>SecretKey</code> object from the
	 * provided key specification (key material).
	 *
	 * @param keySpec the key specification (key material).
	 *
	 * @return The secret key.
	 *
	 * @exception InvalidKeySpecException if the
	 * key specification (key material) is inappropriate for this key factory
	 * or the key material is invalid
	 *
	 */
	@Override
	protected SecretKey engineGenerateSecret(KeySpec keySpec)
	throws InvalidKeySpecException {

		SecretKey validKey = null;

		try {
			if ((keySpec != null) &&
			    ((keySpec instanceof MarsKeySpec) ||
			    (keySpec instanceof SecretKeySpec))) {

				if (keySpec instanceof MarsKeySpec) {
					validKey = new MarsSecretKey(
				        ((MarsKeySpec) keySpec).getKey());
				} else {
					validKey = new MarsSecretKey(
				        ((SecretKeySpec) keySpec).getEncoded());
				}

			} else {
				throw new InvalidKeySpecException(
				    messages[8]);
			}
		} catch (InvalidKeyException e) {
			throw new InvalidKeySpecException(
			    messages[9]);
		}
		return validKey;
	}

	/**
	 * Returns a specification (key material) of the given key
	 * object. For the given SecretKey object, it could
	 * either return a MarsKeySpec (if the key is an Mars key)
	 * or a SecretKeySpec.
	 *
	 * @param key the key.
	 *
	 * @param keySpec the requested specification.
	 *
	 * @return the requested key specification (key material).
	 *
	 * @exception InvalidKeySpecException if the
	 * requested key specification is inappropriate for the given key.
	 *
	 */
	@Override
	protected KeySpec engineGetKeySpec(SecretKey key, Class keySpec)
	throws InvalidKeySpecException {

		try {
			if ((key != null) &&
			    (key instanceof SecretKey) &&
			    (key.getAlgorithm().equalsIgnoreCase(
					messages[7]) &&
			    (key.getFormat().equalsIgnoreCase(
					messages[0])))) {

				Class MarsKSpec = Class.forName(
				    messages[5]);
				Class SecKSpec = Class.forName(
				    messages[10]);

				if ((keySpec != null) &&
				    MarsKSpec.isAssignableFrom(keySpec)) {
					return new MarsKeySpec(key.getEncoded());
				} else if ((keySpec != null) &&
				    SecKSpec.isAssignableFrom(keySpec)) {
					return new SecretKeySpec(
				    key.getEncoded(),
				    messages[2]);
				} else {
					throw new InvalidKeySpecException(
				    messages[8]);
				}
			} else {
				throw new InvalidKeySpecException(
				    messages[3]);
			}
		} catch (InvalidKeyException e) {
			throw new InvalidKeySpecException(
			    messages[9]);
		}
		catch (ClassNotFoundException cnfe) {
			throw new InvalidKeySpecException(
			    messages[6] +
			    cnfe.getMessage());
		}
	}

	/**
	 * Translates a SecretKey object, whose provider may be
	 * unknown or potentially untrusted, into a corresponding
	 * SecretKey object of this key factory.
	 *
	 * @param key the key whose provider is unknown or untrusted.
	 *
	 * @return the translated key.
	 *
	 * @exception InvalidKeyException if the given key cannot be treated
	 * as a MARS key by this factory.
	 *
	 */
	@Override
	protected SecretKey engineTranslateKey(SecretKey key)
	throws InvalidKeyException {

		try {

			if ((key != null) &&
			    (key.getAlgorithm().equalsIgnoreCase(
					messages[2])) &&
			    (key.getFormat().equalsIgnoreCase(
					messages[0]))) {

				if (key instanceof MarsSecretKey) {
					return key;
				}

				return new MarsSecretKey(key.getEncoded());
			}
			else {
				throw new InvalidKeyException(messages[3]);
			}
		} catch (InvalidKeyException e) {
			throw new InvalidKeyException(messages[1]);
		}
	}

	public MarsSecretKeyFactory() {
	if (!IBMJCE.isVerified(getClass())) throw new SecurityException(messages[4]);
	}

}
