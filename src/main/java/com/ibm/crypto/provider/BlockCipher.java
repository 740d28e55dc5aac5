/*
 * Defines the contract shared by raw cipher engines and the modes that wrap them: a block size,
 * key setting, bulk encrypt and decrypt over whole units, and final variants for the last bytes of
 * a message. The two-argument setKey and the final methods fall back to the simpler calls. An
 * engine therefore implements only the four abstract methods, and a mode overrides what it needs.
 */
package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.IllegalBlockSizeException;

/**
 * A block cipher engine or a mode of operation running one. Engines and
 * modes are handed to each other as this one type.
 */
abstract class BlockCipher
{
	/**
	 * Returns the block size in bytes.
	 */
	abstract int getBlockSize();

	/**
	 * Sets the key. A mode that needs an IV makes a random one.
	 */
	abstract void setKey(Key key) throws InvalidKeyException;

	/**
	 * Sets the key with the given parameters; engines and ECB ignore them.
	 */
	void setKey(Key key, AlgorithmParameterSpec params)
		throws InvalidKeyException, InvalidAlgorithmParameterException
	{
		// The parameters are dropped here, so any subclass that takes an IV from them must
		// override this method.
		setKey(key);
	}

	/**
	 * Encrypts len bytes: whole blocks, or whole feedback units.
	 */
	abstract void encrypt(byte[] in, int inOffset, int len, byte[] out, int outOffset)
		throws IllegalBlockSizeException;

	/**
	 * Decrypts len bytes: whole blocks, or whole feedback units.
	 */
	abstract void decrypt(byte[] in, int inOffset, int len, byte[] out, int outOffset)
		throws IllegalBlockSizeException;

	/**
	 * Encrypts the last bytes of a message.
	 */
	void encryptFinal(byte[] in, int inOffset, int len, byte[] out, int outOffset)
		throws IllegalBlockSizeException
	{
		// By default the last bytes get no special handling, so len must still meet encrypt's
		// rules.
		encrypt(in, inOffset, len, out, outOffset);
	}

	/**
	 * Decrypts the last bytes of a message.
	 */
	void decryptFinal(byte[] in, int inOffset, int len, byte[] out, int outOffset)
		throws IllegalBlockSizeException
	{
		// As with encryption, the final call falls back to the plain decrypt, with the same length
		// rules.
		decrypt(in, inOffset, len, out, outOffset);
	}
}
