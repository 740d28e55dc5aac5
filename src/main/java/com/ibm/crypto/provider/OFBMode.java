/*
 * Runs output feedback on the register, blockSize and embeddedCipher that CBCMode holds. Each step
 * encrypts the whole register, XORs up to feedbackSize output bytes into the data and feeds those
 * bytes back into the register, so the key stream carries over from call to call.
 */
package com.ibm.crypto.provider;

import javax.crypto.IllegalBlockSizeException;

/**
 * Output feedback (OFB) with a feedback of 1 to blockSize bytes: the
 * register is shifted by the feedback size and takes in as many bytes of
 * the cipher output. Encryption and decryption are the same.
 */
final class OFBMode
extends CBCMode
{
	private final int feedbackSize;	// in bytes

	OFBMode(int feedbackSize)
	{
		this.feedbackSize = feedbackSize;
	}

	@Override
	public String getFeedback()
	{
		return "OFB";
	}

	@Override
	void encrypt(byte[] in, int inOffset, int len, byte[] out, int outOffset)
	throws IllegalBlockSizeException
	{
		byte[] keyStream = new byte[blockSize];
		int shiftSize = blockSize - feedbackSize;
		for (int done = 0; done < len; done += feedbackSize) {
			embeddedCipher.encrypt(register, 0, blockSize, keyStream, 0);
			// With a 16-byte block and 8-byte feedback, register bytes 8..15 move to 0..7 and the
			// new output fills 8..15; at full feedback the register is wholly replaced.
			System.arraycopy(register, feedbackSize, register, 0, shiftSize);
			System.arraycopy(keyStream, 0, register, shiftSize, feedbackSize);
			for (int i = 0; i < feedbackSize && done + i < len; i++)
				out[outOffset + done + i] = (byte) (in[inOffset + done + i] ^ keyStream[i]);
		}
	}

	@Override
	void decrypt(byte[] in, int inOffset, int len, byte[] out, int outOffset)
	throws IllegalBlockSizeException
	{
		encrypt(in, inOffset, len, out, outOffset);
	}
}
