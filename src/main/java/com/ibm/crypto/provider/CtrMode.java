/*
 * Implements counter mode over a wrapped block cipher. A counter register that starts at the IV is
 * encrypted to make one block of key stream, whose bytes are XORed with the input one at a time;
 * the counter is then incremented for the next block. setCipher must come first to size the
 * buffers. Each setKey ends with reset, which reloads the counter and marks the key stream as used
 * up. The byte position carries over between calls, so data can arrive in pieces of any length.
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

class CtrMode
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
					key = 103;
					break;
				case 1:
					key = 114;
					break;
				case 2:
					key = 61;
					break;
				case 3:
					key = 47;
					break;
				default:
					key = 118;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}


   	private BlockCipher cipher;
	private byte[] register = null;
	private byte[] keyStream = null;
	private byte[] iv = null;
	private int blockSize = -1;
	/**
	 * Index of the next unused keyStream byte; a value of blockSize means a new block must be made
	 * first.
	 */
	private int position;


	@Override
	public String getFeedback() {
		return feedbackName;
	}

	void setCipher(BlockCipher cipher) throws NoSuchAlgorithmException
	{
	 	// blockSize is assigned inside the test, so a rejected non-null cipher still leaves its
	 	// size in the field.
	 	if (cipher == null || (blockSize = cipher.getBlockSize()) <= 0)
	 		throw new NoSuchAlgorithmException(strings[5]);
		this.cipher = cipher;
		register = new byte[blockSize];
		keyStream = new byte[blockSize];
	}

	@Override
	int getBlockSize() {
		return blockSize;
	}

	@Override
	public byte[] getIV()
	{
		return iv;
	}

	@Override
	void setKey(Key key) throws InvalidKeyException
	{
		cipher.setKey(key);
   		java.security.SecureRandom rand = null;
   		try {
   			rand = java.security.SecureRandom.getInstance(strings[4]);
   		} catch (NoSuchAlgorithmException e) {
   			rand = new java.security.SecureRandom();
   		}
   		iv = new byte[blockSize];
   		rand.nextBytes(iv);
   		// Loads the counter from the new IV and forces a fresh key-stream block.
   		reset();
	}


	@Override
	void setKey(Key key, AlgorithmParameterSpec params)
	throws InvalidKeyException, InvalidAlgorithmParameterException
	{
  		if (params != null && params instanceof IvParameterSpec) {
  			iv = ((IvParameterSpec) params).getIV();
  			// Any IV whose length equals the block size is accepted here.
  			if (iv == null || iv.length != blockSize)
  				throw new InvalidAlgorithmParameterException(strings[0] + blockSize + strings[3]);
   			cipher.setKey(key);
   		}
		else if (params != null && params instanceof RC5ParameterSpec) {
  			iv = ((RC5ParameterSpec) params).getIV();
  			if (iv == null || iv.length != 8)
  				throw new InvalidAlgorithmParameterException(strings[2]);
   			cipher.setKey(key, params);
   		}
		else if (params != null && params instanceof RC2ParameterSpec) {
  			iv = ((RC2ParameterSpec) params).getIV();
  			if (iv == null || iv.length != 8)
  				throw new InvalidAlgorithmParameterException(strings[2]);
   			cipher.setKey(key, params);
   		}
		else
  			throw new InvalidAlgorithmParameterException(strings[1]);
	  	reset();
	}


   	@Override
   	public void reset()
   	{
  		System.arraycopy(iv, 0, register, 0, blockSize);
   		position = blockSize;
	}

   	@Override
   	void encrypt(byte[] in, int inOffset, int len, byte[] out, int outOffset)
   	throws IllegalBlockSizeException
   	{
   		// Encryption and decryption are the same XOR with the same key stream, so both share one
   		// routine.
   		cryptBlocks(in, inOffset, len, out, outOffset);
    }

   	@Override
   	void decrypt(byte[] in, int inOffset, int len, byte[] out, int outOffset)
   	throws IllegalBlockSizeException
   	{
   		cryptBlocks(in, inOffset, len, out, outOffset);
   	}


    /**
     * Big-endian increment that adds one to the last byte and carries left while a byte wraps to
     * zero. For example, {00, FF} becomes {01, 00}, and an all-FF counter wraps to all zeros.
     */
    private static void incrementCounter(byte[] counter) 
	{
	    int i = counter.length;
	    // ++counter[i] is zero only when the byte was FF, so the carry stops at the first byte
	    // that does not wrap.
	    while (--i>=0 && ++counter[i]==0){}
    }

	private void cryptBlocks(byte[] in, int inOffset, int len, byte[] out, int outOffset)
	throws IllegalBlockSizeException
	{
		while (len-- > 0) {
        	if (position >= blockSize) { 
        		cipher.encrypt(register, 0, blockSize, keyStream, 0);
 				// The counter advances only after its block is encrypted, so the first block uses
 				// the IV itself. With a 16-byte block, a 20-byte call uses one full block and 4
 				// bytes of the next, leaving position at 4 for the following call.
 				incrementCounter(register);
				position = 0;
			}
			out[outOffset++] = (byte) (in[inOffset++] ^ keyStream[position++]);
		}
	}
}
