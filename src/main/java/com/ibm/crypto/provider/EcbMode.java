package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.IllegalBlockSizeException;

class EcbMode extends BlockCipher
{
	private BlockCipher delegate = null;
	private int blockSize = -1;

	void setDelegate(BlockCipher impl) throws NoSuchAlgorithmException
	{
		if ((impl == null) || ((blockSize = impl.getBlockSize()) <= 0))
			throw new NoSuchAlgorithmException(errorMessage);
		delegate = impl;
	}

	@Override
	int getBlockSize()
	{
		return (delegate == null ? -1 : delegate.getBlockSize());
	}

	@Override
	void setKey(Key key) throws InvalidKeyException
	{
		delegate.setKey(key);
	}

	@Override
	void setKey(Key key, AlgorithmParameterSpec params)
		throws InvalidKeyException, InvalidAlgorithmParameterException
	{
		setKey(key);
	}

	@Override
	void encrypt(byte[] plain, int plain_offset, int plain_length, byte cipher[], int cipher_offset)
		throws IllegalBlockSizeException
	{
		int end_offset = plain_offset + plain_length;
		while (plain_offset < end_offset)
		{
			delegate.encrypt(plain, plain_offset, blockSize, cipher, cipher_offset);
			plain_offset += blockSize;
			cipher_offset += blockSize;
		}
	}

	@Override
	void decrypt(byte[] cipher, int cipher_offset, int cipher_length, byte[] plain, int plain_offset)
		throws IllegalBlockSizeException
	{

		int end_offset = cipher_offset + cipher_length;
		while (cipher_offset < end_offset)
		{
			delegate.decrypt(cipher, cipher_offset, blockSize, plain, plain_offset);
			cipher_offset += blockSize;
			plain_offset += blockSize;
		}
	}

	private final static String errorMessage;

	static
	{
		char[] toDecrypt = "".toCharArray();
		for (int j = 0; j < toDecrypt.length; j++) {
			toDecrypt[j] ^= "\u007f\u0011#$\u0007".charAt(j % 5);
		}
		errorMessage = new String(toDecrypt).intern();
	}
}
