/*
 * Implements a stream cipher as a CipherSpi. engineInit runs a key schedule that builds a
 * 256-entry permutation and saves a copy of it. Each processBytes call advances two indexes
 * through that permutation and XORs input bytes with the bytes it selects. Update calls continue
 * the keystream, while doFinal restores the saved permutation and zeroes the indexes, so the next
 * operation starts the keystream over. Key wrapping and unwrapping use doFinal, and unwrapped
 * bytes are rebuilt into a key through ConstructKeys.
 */
package com.ibm.crypto.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

public final class RC4 extends CipherSpi {
		
		/**
		 * The working permutation holds each value 0..255 exactly once. processBytes changes it on
		 * every byte, and engineDoFinal restores it from initialSbox.
		 */
		private int [] sbox;
		private int [] initialSbox;	// the state as init set it up
		/**
		 * Both indexes stay in 0..255 and carry the keystream position across update calls.
		 */
		private short indexI;
		private short indexJ;

		private final static String[] strings;

	// the strings are kept XOR-masked and unmasked when the class is loaded
	static {
		String[] masked = {
				"",		//  0
				"",		//  1
				"",		//  2
				"",		//  3
				"",		//  4
				"",		//  5
				"",		//  6
				"",		//  7
				"",		//  8
		};
		String[] plain = new String[masked.length];
		for (int n = 0; n < masked.length; n++) {
			char[] chars = masked[n].toCharArray();
			for (int k = 0; k < chars.length; k++) {
				int mask;
				switch (k % 5) {
				case 0:  mask = 33; break;
				case 1:  mask = 18; break;
				case 2:  mask = 65; break;
				case 3:  mask = 8; break;
				default: mask = 95; break;
				}
				chars[k] = (char)(chars[k] ^ mask);
			}
			plain[n] = new String(chars).intern();
		}
		strings = plain;
	}

	public RC4() {
		 if (!IBMJCE.isVerified(this.getClass()))
			 throw new SecurityException(strings[1]);	
	}

//
// Cipher SPI methods:
//   engineSetMode
//   engineSetPadding
//   engineGetBlockSize
//   engineGetOutputSize
//	 engineGetIV
//	 engineGetParameters
//   engineInit
//	 engineUpdate
//	 engineDoFinal
//   engineGetKeySize
// 	 engineWrap
//	 engineUnwrap
//

	public void engineSetMode (String mode)
	throws NoSuchAlgorithmException {
		 // Only a null mode is accepted, and any named mode is refused.
		 if (mode != null)
		 	throw new NoSuchAlgorithmException (strings[4]);
	}

	public void engineSetPadding (String padding)
	throws NoSuchPaddingException {
		// Padding is refused for every argument, including null.
		throw new NoSuchPaddingException (strings[3]);
	}

	protected int engineGetBlockSize () {
		// Returning 0 marks this as a stream cipher with no block size.
		return 0;	
	}

	protected int engineGetOutputSize (int inputLen) {
		 // Without padding or blocks, the output is always exactly as long as the input.
		 return inputLen;
	}
	protected byte[] engineGetIV () {
		return null;
	}

	protected AlgorithmParameters engineGetParameters () {
		return null;
	}

	/**
	 * opmode and random are ignored because encryption and decryption are the same XOR. keyBytes
	 * repeats the key to fill 256 bytes; for example, a 5-byte key supplies bytes 0..4, 0..4, and
	 * so on.
	 */
	protected void engineInit (int opmode, Key key, SecureRandom random)
	throws InvalidKeyException {
		byte [] bkey;	
		byte [] keyBytes = new byte[256];
		short j = 0;
		int keyLength;

		if (key == null)
			throw new InvalidKeyException (strings[8]);

		if (!key.getAlgorithm().equals(strings[6]))
			throw new InvalidKeyException (strings[7]);

		bkey = key.getEncoded();
		keyLength = bkey.length;
		sbox = new int[256];
		
		for (short i=0; i<256; i++) {
			sbox[i] = i;	
			keyBytes[i] = bkey[i%keyLength];
		}
		
		for (short i=0; i<256; i++) {
			// The key byte is signed, so the sum can be as low as -128. positiveMod maps it into
			// 0..255. For example, j=0, sbox[i]=0 and byte 0xFF give -1, which becomes 255, the
			// same result the unsigned value 255 would give.
			j = (short)positiveMod(j + sbox[i] + keyBytes[i], 256);	
			swap(sbox, i, j);
		}
		// A copy of the scheduled permutation is kept so that engineDoFinal can restart the
		// keystream without the key.
		initialSbox = sbox.clone();

		indexI = 0;
		indexJ = 0;
	}
	
	protected void engineInit (int opmode, Key key, AlgorithmParameterSpec params,
								SecureRandom random)
	throws InvalidKeyException, InvalidAlgorithmParameterException{
		// The parameters are ignored, and this call is identical to the key-only init.
		engineInit (opmode, key, random);	
	}
	
	protected void engineInit (int opmode, Key key, AlgorithmParameters params,
								SecureRandom random)
	throws InvalidKeyException, InvalidAlgorithmParameterException {
		engineInit (opmode, key, random);	
	}
	
	protected byte[] engineUpdate (byte [] input, int inputOffset, int inputLen) {
		byte [] output = new byte[inputLen];
		
		// The output array is sized to inputLen, so the ShortBufferException path is not reached
		// here.
		try {
			engineUpdate (input, inputOffset, inputLen, output, 0);
		} catch (ShortBufferException nfe) { }

		return output;
	}

	protected int engineUpdate (byte [] input, int inputOffset, int inputLen,
								byte [] output, int outOffset)
	throws ShortBufferException {
		if (inputLen > output.length - outOffset)
			throw new ShortBufferException(strings[2]);

		// The stream position is not reset, so consecutive updates continue the same keystream.
		processBytes(input, inputOffset, inputLen, output, outOffset);	

		return inputLen;
	}
			
	protected byte[] engineDoFinal (byte[] input, int inputOffset, int inputLen)
	throws IllegalBlockSizeException, BadPaddingException {
		byte [] output = null;

		try {
			output = new byte[inputLen];
			engineDoFinal (input, inputOffset, inputLen, output, 0);
		} catch (ShortBufferException nfe) { }
		
		return output;	
	}

	protected int engineDoFinal (byte[] input, int inOffset, int inLen,
								 byte[] output, int outOffset)
	throws IllegalBlockSizeException, ShortBufferException, BadPaddingException {
	
		// A null input is treated as empty, so only the keystream reset below takes effect.
		if (input == null) inLen = 0;	
		if (output.length - outOffset < inLen)
			throw new ShortBufferException (strings[5]);

		processBytes(input, inOffset, inLen, output, outOffset);
		// The reset happens after the bytes are processed. The next update or doFinal then reuses
		// the keystream from its first byte.
		sbox = initialSbox.clone();
		indexI=0;
		indexJ=0;

		return inLen;
	}
	
	private void processBytes (byte [] input, int inputOffset, int length,
								byte [] output, int outputOffset) {
	
		for (int k=0; k < length; k++) {
			// This is one keystream step: i advances by one, j adds sbox[i], and the two entries
			// are swapped. The sum of the swapped entries, at most 510, is reduced mod 256 to pick
			// the byte XORed into the input.
			indexI = (short)((indexI+1) % 256);
			indexJ = (short)((indexJ+sbox[indexI]) % 256);
			swap(sbox, indexI, indexJ);
			output[outputOffset + k] = (byte)(input[inputOffset + k] ^
											sbox[(short)((sbox[indexI]+
											sbox[indexJ])%256)]); 
		}
	}
		
	/**
	 * For the inputs used here (-128 up to 637), the result is always in 0..n-1.
	 */
	private int positiveMod(int x, int n) {
		return (x<0) ? (x%n + n) : x % n;
	}

	private void swap(int[] a, int i, int n) {
		int t = a[i];
		a[i] = a[n];
		a[n] = t;
	}

	protected int engineGetKeySize (Key key) throws InvalidKeyException {
		// The size is given in bits; for example, a 16-byte encoded key gives 128.
		return key.getEncoded().length * 8;
	}

	protected byte[] engineWrap (Key key)
	throws IllegalBlockSizeException, InvalidKeyException {
		byte[] wrappedKey = null;
		try {
			byte [] encodedKey = key.getEncoded();
			if (encodedKey == null || encodedKey.length == 0)
				throw new InvalidKeyException(strings[0]);
					
			// Wrapping runs through doFinal, so it starts from the initial keystream and leaves
			// the cipher reset afterwards.
			wrappedKey = engineDoFinal (encodedKey, 0, encodedKey.length);
		} catch (BadPaddingException e){
		}
		return wrappedKey;
	}

	protected Key engineUnwrap (final byte[] wrappedKey,
					final String wkAlgorithm, final int wkType)
	throws InvalidKeyException, NoSuchAlgorithmException {
		byte[] encodedKey;
		Key key = null;
		
		try {
			encodedKey = engineDoFinal (wrappedKey, 0, wrappedKey.length);
		} catch (BadPaddingException badPad) {
			throw new InvalidKeyException();
		} catch (IllegalBlockSizeException e) {
			throw new InvalidKeyException();
		}
		
		// Decrypted bytes are rebuilt by key type, and an unrecognised wkType leaves the result
		// null.
		switch (wkType) {
		 case Cipher.PUBLIC_KEY:
			 key = ConstructKeys.publicKeyFrom (encodedKey, wkAlgorithm);
			 break;
		 case Cipher.PRIVATE_KEY:
			 key = ConstructKeys.privateKeyFrom (encodedKey, wkAlgorithm);
			 break;
		 case Cipher.SECRET_KEY:
			 key = ConstructKeys.secretKeyFrom (encodedKey, wkAlgorithm);
			 break;
		 default: ;
		}

		return key;
	}

}
