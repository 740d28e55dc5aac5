/*
 * Chains blocks of an embedded engine in CBC mode. setCipher must come first, because it fixes
 * blockSize and allocates register. A setKey call then keys the engine, picks or checks the IV and
 * resets register to it. encrypt and decrypt carry register across calls, so successive calls
 * continue one message until reset runs. The final calls go through encryptCts and decryptCts,
 * which here process whole blocks only.
 */
package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;

/**
 * Cipher block chaining (CBC) over an embedded cipher, and the base of the
 * other modes that start from an IV. The final calls go through
 * encryptCts and decryptCts, which a subclass may override.
 */
class CBCMode
extends BlockCipher
implements FeedbackCipher
{
	BlockCipher embeddedCipher;
	/**
	 * This stays -1 until setCipher reads the engine's size.
	 */
	int blockSize = -1;
	/**
	 * Holds the IV right after reset, and afterwards the last ciphertext block produced or
	 * consumed.
	 */
	byte[] register = null;	// the chaining value
	private byte[] iv = null;

	void setCipher(BlockCipher cipher) throws NoSuchAlgorithmException
	{
		// A null cipher or a non-positive block size is refused before register is allocated.
		if (cipher == null || (blockSize = cipher.getBlockSize()) <= 0)
			throw new NoSuchAlgorithmException("No block cipher given");
		embeddedCipher = cipher;
		register = new byte[blockSize];
	}

	@Override
	int getBlockSize()
	{
		return blockSize;
	}

	@Override
	public String getFeedback()
	{
		return "CBC";
	}

	@Override
	public byte[] getIV()
	{
		// A copy is returned so callers cannot change what reset restores; the result is null
		// before any setKey.
		return iv == null ? null : iv.clone();
	}

	@Override
	void setKey(Key key) throws InvalidKeyException
	{
		embeddedCipher.setKey(key);
		// Without parameters, a fresh random IV is drawn for every key, and the caller must fetch
		// it with getIV to decrypt later.
		iv = new byte[blockSize];
		new SecureRandom().nextBytes(iv);
		reset();
	}

	@Override
	void setKey(Key key, AlgorithmParameterSpec params)
	throws InvalidKeyException, InvalidAlgorithmParameterException
	{
		byte[] newIv = null;
		// RC2ParameterSpec is accepted too because it can carry an IV. Any other spec, or an IV of
		// the wrong length, is refused before the engine is keyed, so the previous key and IV stay
		// in place.
		if (params instanceof IvParameterSpec)
			newIv = ((IvParameterSpec) params).getIV();
		else if (params instanceof RC2ParameterSpec)
			newIv = ((RC2ParameterSpec) params).getIV();
		if (newIv == null || newIv.length != blockSize)
			throw new InvalidAlgorithmParameterException("The IV must be " + blockSize + " bytes long");
		embeddedCipher.setKey(key, params);
		iv = newIv;
		reset();
	}

	@Override
	public void reset()
	{
		// Before any setKey, iv is null and arraycopy throws NullPointerException.
		System.arraycopy(iv, 0, register, 0, blockSize);
	}

	@Override
	void encrypt(byte[] in, int inOffset, int len, byte[] out, int outOffset)
	throws IllegalBlockSizeException
	{
		// len must be whole blocks. Each plaintext block is XORed into register and encrypted in
		// place, so register ends as the ciphertext that chains into the next block; 32 bytes with
		// a 16-byte engine make two passes.
		for (int end = inOffset + len; inOffset < end; inOffset += blockSize, outOffset += blockSize) {
			for (int i = 0; i < blockSize; i++)
				register[i] ^= in[inOffset + i];
			// This relies on the engine accepting the same array as both input and output.
			embeddedCipher.encrypt(register, 0, blockSize, register, 0);
			System.arraycopy(register, 0, out, outOffset, blockSize);
		}
	}

	@Override
	void decrypt(byte[] in, int inOffset, int len, byte[] out, int outOffset)
	throws IllegalBlockSizeException
	{
		// block is a separate buffer so that register still holds the previous ciphertext when it
		// is XORed in.
		byte[] block = new byte[blockSize];
		for (int end = inOffset + len; inOffset < end; inOffset += blockSize, outOffset += blockSize) {
			embeddedCipher.decrypt(in, inOffset, blockSize, block, 0);
			for (int i = 0; i < blockSize; i++) {
				block[i] ^= register[i];
				// register takes this ciphertext block only after using the old one. out is
				// written afterwards, so decrypting in place with in and out the same array still
				// works.
				register[i] = in[inOffset + i];
			}
			System.arraycopy(block, 0, out, outOffset, blockSize);
		}
	}

	@Override
	void encryptFinal(byte[] in, int inOffset, int len, byte[] out, int outOffset)
	throws IllegalBlockSizeException
	{
		// The message ends through the CTS hook, so a subclass can change how the last blocks are
		// handled without touching encrypt.
		encryptCts(in, inOffset, len, out, outOffset);
	}

	@Override
	void decryptFinal(byte[] in, int inOffset, int len, byte[] out, int outOffset)
	throws IllegalBlockSizeException
	{
		decryptCts(in, inOffset, len, out, outOffset);
	}

	/**
	 * Encrypts the last bytes of a message; CBC needs whole blocks.
	 */
	void encryptCts(byte[] in, int inOffset, int len, byte[] out, int outOffset)
	throws IllegalBlockSizeException
	{
		encrypt(in, inOffset, len, out, outOffset);
	}

	/**
	 * Decrypts the last bytes of a message; CBC needs whole blocks.
	 */
	void decryptCts(byte[] in, int inOffset, int len, byte[] out, int outOffset)
	throws IllegalBlockSizeException
	{
		decrypt(in, inOffset, len, out, outOffset);
	}
}
