/*
 * Derives a triple-DES key and IV from a password, a salt and an iteration count, then passes all
 * data processing to an inner DESedeCipher. The constructor fixes the inner cipher's mode and
 * padding, and engineSetMode and engineSetPadding accept only those same values. The engineInit
 * overload taking an AlgorithmParameterSpec does the derivation; the other two convert their
 * arguments and call it, so the inner cipher gets its key and IV only through that path. The salt
 * and count used are kept in fields, which engineGetParameters returns as parameters.
 */
package com.ibm.crypto.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEParameterSpec;

public final class PBEWithSHA1AndTripleDESCipher extends CipherSpi {
	/**
	 * Salt of the last init; null until then. It may hold the rearranged bytes described in
	 * engineInit.
	 */
	protected byte[] salt;
	/**
	 * Only a supplied PBEParameterSpec changes this; an init without parameters keeps the current
	 * value.
	 */
	protected int iterationCount = 10;
	protected DESedeCipher cipher;
	private static final int SALT_LENGTH = 20;

	private static final String[] STRINGS;

	// Decodes the obfuscated string table.
	static {
		String[] encoded = { "", "", "", "", "", "", "", "", "", "", "", "",
				"", "", "", "" };
		String[] strings = new String[16];
		// Each character is XORed with one of five masks chosen by its position modulo 5, and the
		// result is interned; the class reads entries by index.
		for (int index = 0; index < encoded.length; index++) {
			char[] cs = encoded[index].toCharArray();
			for (int pos = 0; pos < cs.length; pos++) {
				int mask;
				switch (pos % 5) {
				case 0:
					mask = 84;
					break;
				case 1:
					mask = 98;
					break;
				case 2:
					mask = 125;
					break;
				case 3:
					mask = 90;
					break;
				default:
					mask = 39;
					break;
				}
				cs[pos] = (char) (cs[pos] ^ mask);
			}
			strings[index] = new String(cs).intern();
		}
		STRINGS = strings;
	}

	public PBEWithSHA1AndTripleDESCipher()
			throws NoSuchAlgorithmException, NoSuchPaddingException {
		// Construction fails with SecurityException unless IBMJCE.isVerified accepts this class.
		if (!IBMJCE.isVerified(this.getClass())) {
			throw new SecurityException(STRINGS[9]);
		}
		cipher = new DESedeCipher();
		cipher.engineSetMode(STRINGS[8]);
		cipher.engineSetPadding(STRINGS[6]);
	}

	protected void engineSetMode(String mode)
			throws NoSuchAlgorithmException {
		// Null, or the fixed mode in any letter case, is accepted; neither changes the inner
		// cipher.
		if (mode != null && !mode.equalsIgnoreCase(STRINGS[8]))
			throw new NoSuchAlgorithmException(STRINGS[15] + mode);
	}

	protected void engineSetPadding(String padding)
			throws NoSuchPaddingException {
		if (padding != null && !padding.equalsIgnoreCase(STRINGS[6]))
			throw new NoSuchPaddingException(STRINGS[5] + padding);
	}

	protected int engineGetBlockSize() {
		return cipher.engineGetBlockSize();
	}

	protected int engineGetOutputSize(int inputLen) {
		return cipher.engineGetOutputSize(inputLen);
	}

	protected byte[] engineGetIV() {
		return cipher.engineGetIV();
	}

	protected AlgorithmParameters engineGetParameters() {
		// Before any init there is no salt, so null is returned.
		if (salt == null)
			return null;
		PBEParameterSpec pbeSpec = new PBEParameterSpec(salt,
				iterationCount);
		AlgorithmParameters params;
		try {
			params = AlgorithmParameters.getInstance(STRINGS[3],
					STRINGS[4]);
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(STRINGS[2]);
		} catch (NoSuchProviderException e) {
			throw new RuntimeException(STRINGS[2]);
		}
		try {
			params.init(pbeSpec);
			return params;
		} catch (InvalidParameterSpecException e) {
			throw new RuntimeException(STRINGS[1]);
		}
	}

	protected void engineInit(int opmode, Key key, SecureRandom random)
			throws InvalidKeyException {
		// Decryption needs the encryptor's salt and count, which this overload cannot supply.
		if (opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE)
			throw new InvalidKeyException(STRINGS[0]);
		try {
			engineInit(opmode, key,
					(AlgorithmParameterSpec) null, random);
		} catch (InvalidAlgorithmParameterException e) {
			throw new RuntimeException(
					e.getMessage());
		}
	}

	protected void engineInit(int opmode, Key key,
			AlgorithmParameterSpec params,
			SecureRandom random)
			throws InvalidKeyException, InvalidAlgorithmParameterException {
		// Encrypt and wrap may run without parameters; decrypt and unwrap may not.
		if ((opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE) && params == null)
			throw new InvalidAlgorithmParameterException(STRINGS[0]);
		try {
			if (key == null
					|| !key.getAlgorithm().toUpperCase()
							.startsWith(STRINGS[3]))
				throw new InvalidKeyException(STRINGS[10]);
			byte[] password = key.getEncoded();
			if (params == null) {
				// A fresh 20-byte salt is drawn from random, which must be non-null on this path.
				salt = new byte[SALT_LENGTH];
				random.nextBytes(salt);
			} else {
				if (!(params instanceof PBEParameterSpec))
					throw new InvalidAlgorithmParameterException(
							STRINGS[11]);
				salt = ((PBEParameterSpec) params)
						.getSalt();
				// At least 8 bytes are required because the check below reads salt[0] to salt[7].
				if (salt.length < 8)
					throw new InvalidAlgorithmParameterException(
							STRINGS[12]);
				iterationCount = ((PBEParameterSpec) params)
						.getIterationCount();
			}
			MessageDigest digest = MessageDigest.getInstance(
					STRINGS[13], STRINGS[4]);
			byte[] keyBytes = null;
			IvParameterSpec ivSpec = null;
			int pos = 0;
			// pos ends at 4 only when salt[0..3] equals salt[4..7] byte for byte.
			for (/**/; pos < 4; pos++) {
				if (salt[pos] != salt[pos + 4])
					break;
			}
			// The first salt bytes are rearranged when the two salt halves start alike
			if (pos == 4) {
				// Swapping 0 with 3 and 1 with 2 reverses the first four bytes: 1,2,3,4,1,2,3,4
				// becomes 4,3,2,1,1,2,3,4. The field is changed in place, so engineGetParameters
				// reports the rearranged salt.
				for (int swap = 0; swap < 2; swap++) {
					byte b = salt[swap];
					salt[swap] = salt[3 - swap];
					salt[3 - swap] = b;
				}
			}
			// Each salt half is hashed with the password; the first gives 16 key bytes,
			// the second the last 8 key bytes and the IV
			for (int half = 0; half < 2; half++) {
				// Each half has salt.length / 2 bytes: 10 and 10 for a 20-byte salt. A 9-byte salt
				// gives halves at offsets 0 and 4 with 4 bytes each, so its last byte is unused.
				byte[] block = new byte[salt.length / 2];
				System.arraycopy(salt, half * (salt.length / 2), block, 0,
						block.length);
				for (int round = 0; round < iterationCount; round++) {
					digest.update(block);
					digest.update(password);
					// digest() resets the digest, so each round hashes only the previous block
					// followed by the password.
					block = digest.digest();
				}
				if (half == 0) {
					keyBytes = new byte[24];
					// These copies need block to hold at least 16 bytes, so with a salt under 32
					// bytes at least one round must have replaced the half with a digest.
					System.arraycopy(block, 0, keyBytes, 0, 16);
					continue;
				}
				System.arraycopy(block, 0, keyBytes, 16, 8);
				// Bytes 8 to 15 of the second digest become the IV; its bytes 0 to 7 filled key
				// bytes 16 to 23.
				ivSpec = new IvParameterSpec(block, 8, 8);
			}
			// The encoded password is cleared once both halves are hashed.
			Arrays.fill(password, (byte) 0);
			key = new DESedeKey(keyBytes);
			cipher.engineInit(opmode, key, ivSpec,
					random);
		} catch (NoSuchAlgorithmException e) {
			// A missing digest algorithm or provider surfaces as an unchecked exception.
			throw new RuntimeException(e.getMessage());
		} catch (NoSuchProviderException e) {
			throw new RuntimeException(e.getMessage());
		}
	}

	protected void engineInit(int opmode, Key key, AlgorithmParameters params,
			SecureRandom random)
			throws InvalidKeyException, InvalidAlgorithmParameterException {
		PBEParameterSpec pbeSpec = null;
		if (params != null)
			try {
				// Parameters that cannot yield a PBEParameterSpec are rejected; null params pass
				// on as a null spec.
				pbeSpec = params.getParameterSpec(PBEParameterSpec.class);
			} catch (InvalidParameterSpecException e) {
				throw new InvalidAlgorithmParameterException(STRINGS[7]);
			}
		engineInit(opmode, key, pbeSpec, random);
	}

	protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
		// Data calls go straight to the inner cipher, which holds the key and IV set by
		// engineInit.
		return cipher.engineUpdate(input, inputOffset, inputLen);
	}

	protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
			throws ShortBufferException {
		return cipher.engineUpdate(input, inputOffset, inputLen, output, outputOffset);
	}

	protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
			throws IllegalBlockSizeException, BadPaddingException {
		return cipher.engineDoFinal(input, inputOffset, inputLen);
	}

	protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
			throws ShortBufferException, IllegalBlockSizeException,
			BadPaddingException {
		return cipher.engineDoFinal(input, inputOffset, inputLen, output, outputOffset);
	}

	protected int engineGetKeySize(Key key) throws InvalidKeyException {
		// The same value is returned for any key, without inspecting it.
		return 168;
	}

	protected byte[] engineWrap(Key key)
			throws IllegalBlockSizeException, InvalidKeyException
	{
		byte[] wrapped = null;
		try
		{
			byte[] encoded = key.getEncoded();
			// A key with no encoding cannot be wrapped.
			if ((encoded == null) || (encoded.length == 0)) {
				throw new InvalidKeyException(STRINGS[14]);
			}
			wrapped = engineDoFinal(encoded, 0, encoded.length);
		}
		catch (BadPaddingException e) {}
		// If doFinal throws BadPaddingException, wrapped stays null and null is returned.
		return wrapped;
	}

	protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType)
			throws InvalidKeyException, NoSuchAlgorithmException
	{
		Key key = null;
		byte[] unwrapped;
		try
		{
			unwrapped = engineDoFinal(wrappedKey, 0, wrappedKey.length);
		} catch (BadPaddingException e) {
			// Decryption failures are reported as InvalidKeyException with no message.
			throw new InvalidKeyException();
		} catch (IllegalBlockSizeException e) {
			throw new InvalidKeyException();
		}
		// A key type other than the three listed leaves key null.
		switch (wrappedKeyType)
		{
		case Cipher.PUBLIC_KEY:
			key = ConstructKeys.publicKeyFrom(unwrapped, wrappedKeyAlgorithm);
			break;
		case Cipher.PRIVATE_KEY:
			key = ConstructKeys.privateKeyFrom(unwrapped, wrappedKeyAlgorithm);
			break;
		case Cipher.SECRET_KEY:
			key = ConstructKeys.secretKeyFrom(unwrapped, wrappedKeyAlgorithm);
		}
		return key;
	}
}
