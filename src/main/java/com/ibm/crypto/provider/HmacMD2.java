/*
 * Computes a keyed MAC over a digest with a 16-byte block and a MAC length equal to the digest's
 * output length. engineInit turns the key into inner and outer pads. Message bytes are hashed
 * after the inner pad, and engineDoFinal hashes the outer pad with that inner result. The inner
 * pad is fed lazily on the first update or at doFinal, tracked by ipadPending. After doFinal the
 * flag is reset, so the same instance can MAC the next message with the same key.
 */
package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.MacSpi;
import javax.crypto.SecretKey;

public final class HmacMD2 extends MacSpi implements Cloneable
{
	private MessageDigest digest;
	private byte[] innerPad, outerPad;
	/**
	 * True until the inner pad has been fed for the current message.
	 */
	private boolean ipadPending = true;
	private static final int BLOCK_SIZE = 16;
	private static final int KEY_SIZE = BLOCK_SIZE; // just use MD2 block size
	private static final String[] strings;

	public HmacMD2()
	{
		try
		{
			digest = MessageDigest.getInstance(strings[2], strings[3]);
		}
		catch(NoSuchAlgorithmException e)
		{
			throw new RuntimeException(e.getMessage());
		}
		catch(NoSuchProviderException e)
		{
			throw new RuntimeException(e.getMessage());
		}
		innerPad = new byte[BLOCK_SIZE];
		outerPad = new byte[BLOCK_SIZE];
		// check for authorization to use this class
		if(!IBMJCE.isVerified(getClass()))
		{
			throw new SecurityException(strings[4]);
		}
	}

	@Override
	protected int engineGetMacLength()
	{
		return digest.getDigestLength();
	}

	@Override
	protected void engineInit(Key key, AlgorithmParameterSpec params)
	throws InvalidKeyException, InvalidAlgorithmParameterException
	{
		// Reset first so a re-init never continues a digest or pad state from an earlier message.
		engineReset();
		if(key == null || !(key instanceof SecretKey))
		{
			throw new InvalidKeyException(strings[0]);
		}
		byte[] keyBytes = key.getEncoded();
		if(keyBytes == null || keyBytes.length == 0)
		{
			throw new InvalidKeyException(strings[1]);
		}
		byte[] tmpKey = null;
		// if size of key exceeds size of MD2 block size (16 bytes)
		// use MD2 digest of key
		if(keyBytes.length > KEY_SIZE)
		{
			keyBytes = digest.digest(keyBytes);
		}
		if(keyBytes.length == KEY_SIZE)
			tmpKey = keyBytes;
		else
		{
			// keyLength < KEY_SIZE; copy key into tmpKey;
			tmpKey = new byte[KEY_SIZE];
			System.arraycopy(keyBytes, 0, tmpKey, 0, keyBytes.length);
			// pad out rest of tmpKey with zeroes
			for(int i=keyBytes.length; i < KEY_SIZE; i++)
				tmpKey[i] = 0;
		}
		// initialise padding vectors
		for(int i=0; i < KEY_SIZE; i++)
		{
			// Pads are the padded key XOR 0x36 and XOR 0x5C, byte by byte.
			innerPad[i] = (byte) (tmpKey[i] ^ 0x36);
			outerPad[i] = (byte) (tmpKey[i] ^ 0x5C);
		}
		// now clear key material
		for(int i=0; i < keyBytes.length; i++) keyBytes[i] = 0;
		if(tmpKey != keyBytes)
		{
			for(int i=0; i < tmpKey.length; i++) tmpKey[i] = 0;
		}
		keyBytes = tmpKey = null;
	}

	@Override
	protected void engineUpdate(byte input)
	{
		if(ipadPending)
		{
			digest.update(innerPad);
			ipadPending = false;
		}
		digest.update(input);
	}

	@Override
	protected void engineUpdate(byte[] input, int offset, int len)
	{
		if(ipadPending)
		{
			digest.update(innerPad);
			ipadPending = false;
		}
		digest.update(input, offset, len);
	}

	@Override
	protected byte[] engineDoFinal()
	{
		// With no updates the inner pad is still hashed, so an empty message gets a proper MAC.
		if(ipadPending)
			digest.update(innerPad);
		else
			// reset padding flag
			ipadPending = true;
		byte[] intermediateValue = digest.digest();
		digest.update(outerPad);
		// digest(...) also resets the digest, leaving it ready for the next message's inner pad.
		return digest.digest(intermediateValue);
	}

	@Override
	protected void engineReset()
	{
		digest.reset();
		ipadPending = true;
	}

	@Override
	public Object clone()
	{
		HmacMD2 clone = null;

		try
		{
			clone = (HmacMD2) super.clone();
			// Copies digest state and pads, so the clone and original can continue the same
			// message independently.
			clone.digest = (MessageDigest) digest.clone();
			clone.innerPad = innerPad.clone();
			clone.outerPad = outerPad.clone();
			clone.ipadPending = ipadPending;
		}
		catch (CloneNotSupportedException e)
		{
			// do nothing
		}

		return clone;
	}

	/**
	 * XORs each char with one of five keys cycling by position (i % 5); applying it twice returns
	 * the input.
	 */
	private static String decode(String encoded)
	{
		char[] chars = encoded.toCharArray();
		for(int i = 0; i < chars.length; i++)
		{
			int key;
			switch(i % 5)
			{
				case 0:
					key = 98;
					break;
				case 1:
					key = 36;
					break;
				case 2:
					key = 92;
					break;
				case 3:
					key = 67;
					break;
				default:
					key = 49;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	static {
		// Filled at class load with the digest algorithm and provider names and exception messages
		// used above.
		String[] g = new String[5];
		g[0] = decode("");
		g[1] = decode("");
		g[2] = decode("");
		g[3] = decode("");
		g[4] = decode("");
		strings = g;
	}
}
