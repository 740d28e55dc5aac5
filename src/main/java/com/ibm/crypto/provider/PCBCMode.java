/*
 * Runs PCBC on top of CBCMode by calling its encrypt and decrypt one block at a time. After each
 * block it XORs that block's plaintext into the register the CBC step left, so the next block is
 * chained with both texts.
 */
package com.ibm.crypto.provider;

import javax.crypto.IllegalBlockSizeException;

/**
 * Propagating cipher block chaining (PCBC): each block is chained with the
 * plaintext and the ciphertext of the block before it. Whole blocks only.
 */
final class PCBCMode
extends CBCMode
{
	@Override
	public String getFeedback()
	{
		return "PCBC";
	}

	// CBC on each block, then the plaintext joins the chaining value.
	@Override
	void encrypt(byte[] in, int inOffset, int len, byte[] out, int outOffset)
	throws IllegalBlockSizeException
	{
		byte[] plain = new byte[blockSize];
		for (int end = inOffset + len; inOffset < end; inOffset += blockSize, outOffset += blockSize) {
			// The plaintext is saved before the CBC step because in and out may be the same array,
			// and that step overwrites it.
			System.arraycopy(in, inOffset, plain, 0, blockSize);
			super.encrypt(in, inOffset, blockSize, out, outOffset);
			for (int i = 0; i < blockSize; i++)
				register[i] ^= plain[i];
		}
	}

	@Override
	void decrypt(byte[] in, int inOffset, int len, byte[] out, int outOffset)
	throws IllegalBlockSizeException
	{
		for (int end = inOffset + len; inOffset < end; inOffset += blockSize, outOffset += blockSize) {
			super.decrypt(in, inOffset, blockSize, out, outOffset);
			for (int i = 0; i < blockSize; i++)
				register[i] ^= out[outOffset + i];
		}
	}
}
