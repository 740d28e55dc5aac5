/*
 * Fills the pad area in place within the caller's buffer, with one SecureRandom per padding
 * object.
 */
package com.ibm.crypto.provider;

import java.security.SecureRandom;

/**
 * ISO 10126 padding: random bytes, the last of them the number of bytes
 * added.
 */
final class ISO10126Padding
extends Padding
{
	private final SecureRandom random = new SecureRandom();

	ISO10126Padding(int blockSize)
	{
		super(blockSize);
	}

	@Override
	void padWithLen(byte[] in, int off, int len)
	{
		byte[] fill = new byte[len - 1];
		random.nextBytes(fill);
		System.arraycopy(fill, 0, in, off, len - 1);
		// For len 5, this writes four random bytes and then 0x05; len must be at least 1.
		in[off + len - 1] = (byte) len;
	}
}
