/*
 * Computes an HMAC as a JCE MacSpi over a MessageDigest looked up in the constructor, using a
 * 64-byte block. engineInit turns the key into innerPad and outerPad. The update methods feed
 * innerPad lazily, once, before the first message byte. engineDoFinal closes the inner hash, then
 * hashes outerPad followed by that result, and leaves the digest reset with innerPending set so
 * the same key can serve the next message. All methods share the digest, the flag and the two
 * pads, and engineInit must run before any update.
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

public final class HmacSHA224
	extends MacSpi
	implements java.lang.Cloneable
{

	private MessageDigest digest;
	/**
	 * True while innerPad has not yet been fed for the current message; each update clears it, and
	 * engineDoFinal and engineReset set it again.
	 */
	private boolean innerPending;
	private byte innerPad[];
	private byte outerPad[];
	/**
	 * Length of both pads: a longer key is hashed and a shorter one is zero-filled to reach it.
	 */
	private static final int blockLength = 64;

	public HmacSHA224()
		throws NoSuchAlgorithmException
	{
		innerPending = true;
		try{
			digest = MessageDigest.getInstance(strings[4], strings[2]);
		} catch(NoSuchAlgorithmException ex) {
			throw new RuntimeException(ex.getMessage());
		} catch(NoSuchProviderException ex) {
			throw new RuntimeException(ex.getMessage());
		}
		innerPad = new byte[blockLength];
		outerPad = new byte[blockLength];
		// Construction fails with a SecurityException when IBMJCE.isVerified returns false for
		// this class.
		if(!IBMJCE.isVerified(getClass()))
		{
			throw new SecurityException(strings[3]);
		}
	}

	@Override
	protected int engineGetMacLength()
	{
		// The MAC is the output of the outer hash, so its length is the digest's length.
		return digest.getDigestLength();
	}

	@Override
	protected void engineInit(Key key, AlgorithmParameterSpec algorithmparameterspec)
		throws InvalidKeyException, InvalidAlgorithmParameterException
	{
		// Resetting first drops any message half-hashed under an earlier key; the parameter spec
		// is not used.
		engineReset();
		byte paddedKey[] = null;
		byte keyarray[] = null;
		int i;
		if(key == null || !(key instanceof SecretKey))
		{
			throw new InvalidKeyException(strings[1]);
		}
		keyarray = key.getEncoded();
		if(keyarray == null || keyarray.length == 0)
		{
			throw new InvalidKeyException(strings[0]);
		}
		// Example: a 100-byte key is replaced by its hash, which is one digest length long, and is
		// then padded like any other short key.
		if(keyarray.length > blockLength)
		{
			keyarray = digest.digest(keyarray);
		}
		if(keyarray.length == blockLength)
		{
			paddedKey = keyarray;
		} else
		{
			// A 20-byte key fills bytes 0 to 19 and leaves bytes 20 to 63 zero, so innerPad[20]
			// becomes 0x36 and outerPad[20] becomes 0x5C.
			paddedKey = new byte[blockLength];
			System.arraycopy(keyarray, 0, paddedKey, 0, keyarray.length);
			for(i = keyarray.length; i < blockLength; i++)
			{
				paddedKey[i] = 0;
			}
		}
		for(i = 0; i < blockLength; i++)
		{
			innerPad[i] = (byte)((paddedKey[i] ^ 0x36));
			outerPad[i] = (byte)((paddedKey[i] ^ 0x5C));
		}

		// Wipes the key bytes once the pads hold their derived form; when the key was exactly 64
		// bytes, paddedKey is the same array, so the second wipe is skipped.
		for (i = 0; i < keyarray.length; ++i)
		{
			keyarray[i] = 0;
		}
		if (keyarray != paddedKey)
		{
			for (i = 0; i < paddedKey.length; ++i)
			{
				paddedKey[i] = 0;
			}
		}
		keyarray = paddedKey = null;

	}

	@Override
	protected void engineUpdate(byte input)
	{
		if(innerPending)
		{
			digest.update(innerPad);
			innerPending = false;
		}
		digest.update(input);
	}

	@Override
	protected void engineUpdate(byte input[], int offset, int len)
	{
		if(innerPending)
		{
			digest.update(innerPad);
			innerPending = false;
		}
		digest.update(input, offset, len);
	}

	@Override
	protected byte[] engineDoFinal()
	{
		// With no update since the last finish, innerPad is fed here so an empty message still
		// gets a MAC; otherwise the flag is re-armed for the next message.
		if(innerPending)
		{
			digest.update(innerPad);
		} else
		{
			innerPending = true;
		}
		// digest() also resets the digest, so the outer pass starts fresh with outerPad and then
		// the inner result, and the digest is empty again on return.
		byte digestarray[] = digest.digest();
		digest.update(outerPad);
		return digest.digest(digestarray);
	}

	@Override
	protected void engineReset()
	{
		digest.reset();
		innerPending = true;
	}

	@Override
	public Object clone()
	{
		HmacSHA224 hmacsha224 = null;
		try
		{
			hmacsha224 = (HmacSHA224)super.clone();
			// The digest and both pads are copied so a clone can go on with the same message
			// without sharing state with this instance.
			hmacsha224.digest = (MessageDigest)digest.clone();
			hmacsha224.innerPad = innerPad.clone();
			hmacsha224.outerPad = outerPad.clone();
			hmacsha224.innerPending = innerPending;
			return hmacsha224;
		}
		catch (CloneNotSupportedException e)
		{
			return hmacsha224;
		}
	}

	private static final String[] strings;

	/**
	 * Fills strings once at class load. Each pass XORs every char of strings0 with one of five
	 * fixed values, picked by its position modulo 5, and interns the result at decoded[index]. It
	 * then loads the next source string, and at index 4 the labelled break ends the loop.
	 */
	static
	{
		String [] decoded =
			new String [5];

		int index =
			-1;

		String strings0 =
			"" ;

		decode:
		while (true)
		{

			index ++;

			char [] charArray =
				strings0 .toCharArray ();

			for (int i = 0 ; i < charArray .length ;i ++)
			{
				switch (i % 5)
				{
					case 0 :
					{
						charArray [i] = (char) (charArray [i] ^ 55);
						break;
					}
					case 1 :
					{
						charArray [i] = (char) (charArray [i] ^ 111);
						break;
					}
					case 2 :
					{
						charArray [i] = (char) (charArray [i] ^ 50);
						break;
					}
					case 3 :
					{
						charArray [i] = (char) (charArray [i] ^ 101);
						break;
					}
					default :
					{
						charArray [i] = (char) (charArray [i] ^ 119);
						break;
					}
				}
			}

			decoded [index] = new String (charArray) .intern ();

			switch (index)
			{
				case 0 :
					strings0 =
						"" ;
				break ;
				case 1 :
					strings0 =
						"" ;
				break ;
				case 2 :
					strings0 =
						"" ;
				break ;
				case 3 :
					strings0 =
						"" ;
				break ;
				case 4 :
				break decode ;
			}
		}

		strings = decoded;
	}

}
