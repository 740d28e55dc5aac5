/*
 * Holds the block size, computes how much padding data of a given length needs and reads the count
 * back from the last byte. Writing the padding bytes is left to subclasses.
 */
package com.ibm.crypto.provider;

/**
 * A padding scheme for block ciphers: fills the last block up to the block
 * size, its last byte giving the number of bytes added.
 */
abstract class Padding
{
	private final int blockSize;

	Padding(int blockSize)
	{
		this.blockSize = blockSize;
	}

	/**
	 * Returns the number of padding bytes for data of the given length.
	 */
	int padLength(int len)
	{
		// The result is always 1 to blockSize: with 8-byte blocks, 5 bytes need 3, and 16 bytes
		// need a whole block of 8.
		return blockSize - len % blockSize;
	}

	/**
	 * Writes len padding bytes at off.
	 */
	abstract void padWithLen(byte[] in, int off, int len);

	/**
	 * Returns the length of the data without its padding, or -1 when the
	 * padding is bad.
	 */
	int unpad(byte[] in, int off, int len)
	{
		// The mask reads the count as 0 to 255, so a byte of 0x80 means 128; empty input counts as
		// 0 and is rejected.
		int padLen = len > 0 ? in[off + len - 1] & 0xff : 0;
		if (padLen == 0 || padLen > blockSize || padLen > len)
			return -1;
		return len - padLen;
	}
}
