/*
 * Implements cipher feedback mode over a wrapped block cipher. Each step runs the wrapped cipher's
 * encrypt direction on a shift register, XORs up to feedbackSize bytes of that key stream with the
 * input, and shifts the resulting ciphertext bytes into the register. setCipher must come first,
 * since it sizes the register and key-stream buffers and clamps the feedback size. A setKey call
 * then keys the wrapped cipher and loads an IV into the register, and reset reloads it. The
 * register state carries over from one encrypt or decrypt call to the next.
 */
package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.RC5ParameterSpec;

class CfbMode
extends BlockCipher
implements FeedbackCipher
{
	private static final String[] strings;
	private static final String feedbackName;



   	static
	{
    	feedbackName = decode("");

    	String[] _tmp = new String[6];
    	_tmp[0] = decode("");
    	_tmp[1] = decode("");
    	_tmp[2] = decode("");
    	_tmp[3] = decode("");
    	_tmp[4] = decode("");
    	_tmp[5] = decode("");

    	strings = _tmp;
    }

	// Strings are kept XOR-masked in the class file and unmasked on class load.
	private static String decode(String s)
	{
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 97;
					break;
				case 1:
					key = 18;
					break;
				case 2:
					key = 21;
					break;
				case 3:
					key = 91;
					break;
				default:
					key = 98;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}


	/**
	 * Wrapped cipher; only its encrypt direction is used, for both encryption and decryption in
	 * this mode.
	 */
	private BlockCipher cipher;
	/**
	 * Register fed to the wrapped cipher; it equals the IV after setKey or reset and afterwards
	 * holds the most recent ciphertext bytes.
	 */
	private byte[] register = null;
	private byte[] keyStream;
	private byte[] iv = null;
	/**
	 * Stays -1 until setCipher reads the wrapped cipher's block size.
	 */
	private int blockSize = -1;
	/**
	 * Bytes handled per step; it must be positive, since encrypt and decrypt divide by it.
	 */
	private int feedbackSize = 8;

	CfbMode() {
	}

	// feedback size in bytes
	CfbMode(int feedbackSize) {
		this.feedbackSize = feedbackSize;
	}


	@Override
	public String getFeedback() {
		return feedbackName;
	}


	@Override
	public byte[] getIV()
	{
		return iv;
	}

	void setCipher(BlockCipher cipher) throws NoSuchAlgorithmException
	{
		// blockSize is assigned inside the test, so a rejected non-null cipher still leaves its
		// non-positive size in the field.
		if (cipher == null || (blockSize = cipher.getBlockSize()) <= 0)
			throw new NoSuchAlgorithmException(strings[5]);
		this.cipher = cipher;
		keyStream = new byte[blockSize];
		register = new byte[blockSize];
		// Clamping keeps the shift in encrypt and decrypt from going negative: requesting 16 bytes
		// over an 8-byte block gives 8, which is full-block feedback.
		if (feedbackSize > blockSize)
			feedbackSize = blockSize;
	}

	@Override
	int getBlockSize()
	{
		return blockSize;
	}

	int getFeedbackBits()
	{
		return feedbackSize * 8;
	}

	@Override
	void setKey(Key key) throws InvalidKeyException
   	{
   		cipher.setKey(key);
   		java.security.SecureRandom rand = null;
   		try {
   			// Prefers the generator named in strings[4] and falls back to the platform default
   			// when that algorithm is unavailable.
   			rand = java.security.SecureRandom.getInstance(strings[4]);
   		} catch (NoSuchAlgorithmException e) {
   			rand = new java.security.SecureRandom();
   		}
   		// A fresh random one-block IV; a caller needs it from getIV to decrypt later, and getIV
   		// hands back this same array.
   		iv = new byte[blockSize];
   		rand.nextBytes(iv);
   		System.arraycopy(iv, 0, register, 0, blockSize);
   	}


   	@Override
   	void setKey(Key key, AlgorithmParameterSpec params)
    throws InvalidKeyException, InvalidAlgorithmParameterException
   	{
   		// An IvParameterSpec must match the block size and be 8 or 16 bytes long; the wrapped
   		// cipher is then keyed without parameters.
   		if (params != null && params instanceof IvParameterSpec) {
   			iv = ((IvParameterSpec) params).getIV();
   			if (iv == null || (iv.length != 8 && iv.length != 16) || iv.length != blockSize)
  				throw new InvalidAlgorithmParameterException(strings[3] + blockSize + strings[2]);
   			System.arraycopy(iv, 0, register, 0, blockSize);
   			cipher.setKey(key);
   		}
		else if (params != null && params instanceof RC5ParameterSpec) {
   			iv = ((RC5ParameterSpec) params).getIV();
   			if (iv == null || iv.length != 8)
  				throw new InvalidAlgorithmParameterException(strings[1]);
   			System.arraycopy(iv, 0, register, 0, blockSize);
   			cipher.setKey(key, params);
   		}
		else if (params != null && params instanceof RC2ParameterSpec) {
   			iv = ((RC2ParameterSpec) params).getIV();
   			if (iv == null || iv.length != 8)
  				throw new InvalidAlgorithmParameterException(strings[1]);
   			System.arraycopy(iv, 0, register, 0, blockSize);
   			cipher.setKey(key, params);
   		}
		else
   			throw new InvalidAlgorithmParameterException(strings[0]);
   	}


   	@Override
   	public void reset()
   	{
   		// Needs a prior setKey to set iv; restoring the register makes the next call start the
   		// stream over.
   		System.arraycopy(iv, 0, register, 0, blockSize);
   	}

	@Override
	void encrypt(byte[] in, int startIn, int len, byte[] out, int startOut)
	throws IllegalBlockSizeException
	{
		// Example: a 16-byte block, 8-byte feedback and len 20 give shiftSize 8, two whole steps
		// and a 4-byte tail.
		int shiftSize = blockSize - feedbackSize;
		int numWholeBlocks = len / feedbackSize;
		int lastBlockLen = len % feedbackSize;
		// Full-block feedback replaces the whole register with each step's ciphertext, with no
		// shifting.
		if (shiftSize == 0) {
			while (numWholeBlocks > 0) {
				cipher.encrypt(register, 0, blockSize, keyStream, 0);
				for (int i = 0; i < blockSize; i++)
					register[i] = out[i + startOut] = (byte) (keyStream[i] ^ in[i + startIn]);
				--numWholeBlocks;
				startIn += feedbackSize;
				startOut += feedbackSize;
			}
			// A tail overwrites only the first lastBlockLen register bytes; the rest keep the
			// previous ciphertext.
			if (lastBlockLen > 0) {
				cipher.encrypt(register, 0, blockSize, keyStream, 0);
				for (int i = 0; i < lastBlockLen; i++)
					register[i] = out[i + startOut] = (byte) (keyStream[i] ^ in[i + startIn]);
			}
		}
		else {
			while (numWholeBlocks > 0) {
				cipher.encrypt(register, 0, blockSize, keyStream, 0);
				// The shift happens after the key stream is made from the old register; it drops
				// the oldest feedbackSize bytes, and the new ciphertext fills the freed end.
				System.arraycopy(register, feedbackSize, register, 0, shiftSize);
				for (int i = 0; i < feedbackSize; i++)
					register[i + shiftSize] = out[i + startOut] = (byte) (keyStream[i] ^ in[i + startIn]);
				--numWholeBlocks;
				startIn += feedbackSize;
				startOut += feedbackSize;
			}
			if (lastBlockLen != 0) {
				// The tail still shifts by a full feedbackSize, so the register's last
				// feedbackSize - lastBlockLen bytes keep what was there after the shift.
				cipher.encrypt(register, 0, blockSize, keyStream, 0);
				System.arraycopy(register, feedbackSize, register, 0, shiftSize);
				for (int i = 0; i < lastBlockLen; i++)
					register[i + shiftSize] = out[i + startOut] = (byte) (keyStream[i] ^ in[i + startIn]);
			}
		}
	}


	@Override
	void decrypt(byte[] in, int startIn, int len, byte[] out, int startOut)
	throws IllegalBlockSizeException
	{
		// Mirrors encrypt, but the register takes the incoming ciphertext rather than the output,
		// so both sides build the same key stream.
		int shiftSize = blockSize - feedbackSize;
		int numWholeBlocks = len / feedbackSize;
		int lastBlockLen = len % feedbackSize;
		if (shiftSize == 0) {
			while (numWholeBlocks > 0) {
				cipher.encrypt(register, 0, blockSize, keyStream, 0);					
				for (int i = 0; i < blockSize; i++) {
					// The input byte enters the register before out is written, so decrypting in
					// place at equal offsets still feeds back ciphertext.
					register[i] = in[i + startIn];
					out[i + startOut] = (byte) (in[i + startIn] ^ keyStream[i]); 
				}
				--numWholeBlocks;
				startOut += feedbackSize;
				startIn += feedbackSize;
			}
			if (lastBlockLen > 0) {
				cipher.encrypt(register, 0, blockSize, keyStream, 0);
				for (int i = 0; i < lastBlockLen; i++) {
					register[i] = in[i + startIn];
					out[i + startOut] = (byte) (in[i + startIn] ^ keyStream[i]);
				}					
			}
		}
		else {
			while (numWholeBlocks > 0) {
				cipher.encrypt(register, 0, blockSize, keyStream, 0);
				System.arraycopy(register, feedbackSize, register, 0, shiftSize);
				for (int i = 0; i < feedbackSize; i++) {
					register[i + shiftSize] = in[i + startIn];
					out[i + startOut] = (byte) (in[i + startIn] ^ keyStream[i]);
				}
				--numWholeBlocks;
				startOut += feedbackSize;
				startIn += feedbackSize;
			}
			if (lastBlockLen != 0) {
				cipher.encrypt(register, 0, blockSize, keyStream, 0);
				System.arraycopy(register, feedbackSize, register, 0, shiftSize);
				for (int i = 0; i < lastBlockLen; i++) {
					register[i + shiftSize] = in[i + startIn];
					out[i + startOut] = (byte) (in[i + startIn] ^ keyStream[i]);
				}
			}
		}
	}
}
