/*
 * Fills and checks PKCS #5 padding. Padding supplies the length rules, and this class adds the
 * check that every padding byte equals the count.
 */
package com.ibm.crypto.provider;

import java.util.Arrays;

/**
 * PKCS #5 padding: n bytes of the value n. The block size is 8 bytes
 * unless another is given.
 */
final class PKCS5Padding
extends Padding
{
	PKCS5Padding()
	{
		this(8);
	}

	PKCS5Padding(int blockSize)
	{
		super(blockSize);
	}

	@Override
	void padWithLen(byte[] in, int off, int len)
	{
		// Three bytes of padding are written as 03 03 03.
		Arrays.fill(in, off, off + len, (byte) len);
	}

	@Override
	int unpad(byte[] in, int off, int len)
	{
		int newLen = super.unpad(in, off, len);
		// When the base check fails, newLen is -1 and the loop is skipped, so -1 comes back.
		for (int i = off + newLen; newLen >= 0 && i < off + len; i++)
			if (in[i] != in[off + len - 1])
				return -1;
		return newLen;
	}
}
