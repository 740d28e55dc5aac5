/*
 * Implements a byte-oriented stream cipher as a JCE CipherSpi. engineInit builds a 256-entry
 * permutation from the key and saves a copy of it, and crypt walks two indices through that
 * permutation to make one keystream byte per input byte, which it XORs into the output. Update
 * calls keep advancing the shared sbox, iIndex and jIndex, so chunks must arrive in order. doFinal
 * processes its bytes, then restores the saved permutation and zeroes both indices, so the next
 * message restarts the same keystream. Encryption and decryption are the same operation, so the
 * init mode is not used.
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

public final class ARCFOUR extends CipherSpi {
  
    /**
     * Current permutation of 0..255; crypt swaps two entries for every byte it processes.
     */
    private int[] sbox;
    /**
     * engineDoFinal copies this back into sbox after each message.
     */
    private int[] initialSbox;	// the state as init set it up
    /**
     * Stream indices, kept in 0..255 by crypt's modulo and zeroed by init and doFinal.
     */
    private short iIndex;
    private short jIndex;

    public ARCFOUR()
    {
        // Construction fails with SecurityException unless IBMJCE.isVerified accepts this class.
        if(IBMJCE.isVerified(getClass())==false) 
	    throw new SecurityException(strings[0]);
    }

    /**
     * Brings a negative sum into 0..j-1: with j=256, -1 % 256 is -1, and adding 256 gives 255.
     * engineInit's sums are never below -128, so this branch never gets an exact negative multiple
     * of 256.
     */
    private int floorMod(int i, int j){
	if(i<0)
	    i= i % j + j;
	else
	    i= i % j;

	return i;
    }

    private void swap(int[] values, int i1, int i2){
	int temp=values[i1];
	values[i1]=values[i2];
	values[i2]=temp;
    }

    @Override
    public void engineSetMode(String mode)
	    throws NoSuchAlgorithmException
    {
	// Only a null mode is accepted; any named mode is rejected.
	if(mode!=null){
	    throw new NoSuchAlgorithmException(strings[4]);
	}
    }

    @Override
    public void engineSetPadding(String padding)
	    throws NoSuchPaddingException
    {
	    // Every padding name is rejected.
	    throw new NoSuchPaddingException(strings[2]);
    }


    @Override
    protected int engineGetBlockSize()
    { 
	return 0;
    }

    @Override
    protected int engineGetOutputSize(int inputLen)
    { 
	// Each input byte yields exactly one output byte and nothing is buffered.
	return inputLen;
    }

    @Override
    protected byte[] engineGetIV()
    { 
	// No IV is used; the stream depends on the key alone.
	return null;
    }

    @Override
    protected AlgorithmParameters engineGetParameters()
    { 
	return null;
    }

    @Override
    protected void engineInit(int mode, Key key, SecureRandom source) 
	    throws InvalidKeyException
    {
	byte[] rawkey= new byte[256];
	short j=(short)0;

	if(key==null)
	    throw new InvalidKeyException(strings[7]);
	if(!key.getAlgorithm().equals(strings[5])){
	    throw new InvalidKeyException(strings[6]);
	}

	byte[] byteKey= key.getEncoded();
	int keyLength= byteKey.length;
	sbox= new int[256];

	for(short i=(short)0; i<256; ++i){
	    sbox[i]=i;
	    // Repeats the key to fill 256 bytes: with a 5-byte key, rawkey[7] is byteKey[2]. An empty
	    // encoded key makes i % keyLength throw ArithmeticException.
	    rawkey[i]=byteKey[i % keyLength];
	}

	for(short i=(short)0; i<256; ++i){
	    // rawkey[i] is a signed byte, so the sum can be negative; floorMod maps it back into
	    // 0..255 before it indexes sbox.
	    j= (short) floorMod(j + sbox[i] + rawkey[i], 256);
	    swap(sbox, i, j);
	}
	// Saved after mixing so engineDoFinal can restart the stream without rerunning the key
	// schedule.
	initialSbox= sbox.clone();

	iIndex=(short)0;
	jIndex=(short)0;
    }

    @Override
    protected void engineInit(int mode, Key key, AlgorithmParameterSpec params, SecureRandom source)
	    throws InvalidKeyException, InvalidAlgorithmParameterException
    {
	// The parameter spec is ignored; only the key sets the state.
	engineInit(mode, key, source);
    }

    @Override
    protected void engineInit(int mode, Key key, AlgorithmParameters params, SecureRandom source)
	    throws InvalidKeyException, InvalidAlgorithmParameterException
    {
	engineInit(mode, key, source);
    }

    @Override
    protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen)
    {
	byte[] newInput = new byte[inputLen];
	try {
	    engineUpdate(input, inputOffset, inputLen, newInput, 0);
	}
	catch(ShortBufferException e) {} //will never happen
	return newInput;
    }

   @Override
   protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] outputBuffer, int outOffset)
	   throws ShortBufferException
   {
	// Room for all inputLen bytes is checked before crypt runs, so a failed call leaves the stream
	// state unchanged.
	if(inputLen>(outputBuffer.length-outOffset))
	    throw new ShortBufferException(strings[3]);
	crypt(input, inputOffset, inputLen, outputBuffer, outOffset);
	return inputLen;
   }

    @Override
    protected byte[] engineDoFinal(byte[] buffer, int offset, int length)
	    throws IllegalBlockSizeException, BadPaddingException {
	byte[] tempBuff=null;
	try {
	    tempBuff = new byte[length];
	    engineDoFinal(buffer, offset, length, tempBuff, 0);
	} catch (ShortBufferException e) {} //will never happen
	return tempBuff;
    }

	@Override
    protected int engineDoFinal(byte[] input, int inputOffset, int finalLength, byte[] output, int outOffset)
		throws IllegalBlockSizeException, ShortBufferException, BadPaddingException {

		// A null input counts as zero bytes: crypt does nothing, but the stream is still reset
		// below.
		if (input == null) {
			finalLength = 0;
		}

		if (output.length - outOffset < finalLength) {
			throw new ShortBufferException(strings[8]);
		}

		// crypt the data
		crypt(input, inputOffset, finalLength, output, outOffset);

		// Bytes from earlier update calls and this call form one message; the next call starts
		// over from the key's permutation.
		sbox = initialSbox.clone();
		iIndex = 0;
		jIndex = 0;

		return finalLength;
	}


	/**
	 * Per byte: advance i, add sbox[i] to j, swap those two entries, then XOR the input with the
	 * entry at (sbox[i]+sbox[j]) mod 256. Example: sbox[i]=200 and sbox[j]=100 after the swap give
	 * locator 300 % 256 = 44.
	 */
	private void crypt(byte[] input, int inputOffset, int finalLength, byte[] output, int outOffset) {
		for (int i = 0; i < finalLength; ++i) {
			iIndex = (short) ((iIndex + 1) % 256);
			jIndex = (short) ((jIndex + sbox[iIndex]) % 256);

			swap(sbox, iIndex, jIndex);

			short locator = (short) ((sbox[iIndex] + sbox[jIndex]) % 256);
			// XORing twice with the same keystream byte restores the input, so both directions use
			// this code.
			output[outOffset + i] = (byte) (input[inputOffset + i] ^ sbox[locator]);
		}
	}

    @Override
    protected int engineGetKeySize(Key key)
	    throws InvalidKeyException
    {
	// Bits from the encoded length: a 16-byte key gives 128.
	return key.getEncoded().length*8;
    }

    @Override
    protected byte[] engineWrap(Key key)
	    throws IllegalBlockSizeException, InvalidKeyException 
    {
	byte[] wrappedKey= null;
	try {
	    byte[] encodedKey = key.getEncoded();
	    // The encoded key is encrypted as one whole message through doFinal, which also resets the
	    // stream; a null or empty encoding is rejected.
	    if(encodedKey != null && encodedKey.length != 0)		
	    	wrappedKey= engineDoFinal(encodedKey, 0, encodedKey.length);
	    else
	    throw new InvalidKeyException(strings[1]);
	} catch(javax.crypto.BadPaddingException e){}
	return wrappedKey;
    }

    @Override
    protected java.security.Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType)
	    throws InvalidKeyException,  //if key cannot be unwrapped
    NoSuchAlgorithmException 
    {
	Key unWrappedKey=null;
	byte[] newKeyByte= null;

	try { 
	    // Decrypts the whole wrapped array as one message, then chooses a ConstructKeys factory by
	    // the Cipher key-type constant.
	    newKeyByte = engineDoFinal(wrappedKey, 0, wrappedKey.length);
	}
	catch(javax.crypto.BadPaddingException e) {
	    throw new InvalidKeyException(); 
	}
	catch(javax.crypto.IllegalBlockSizeException e) {
	    throw new InvalidKeyException(); 
	}

	switch(wrappedKeyType) {
	    case Cipher.PUBLIC_KEY:
		unWrappedKey= ConstructKeys.publicKeyFrom(newKeyByte, wrappedKeyAlgorithm);
		break;
	    case Cipher.PRIVATE_KEY:
		unWrappedKey= ConstructKeys.privateKeyFrom(newKeyByte, wrappedKeyAlgorithm);
		break;
	    case Cipher.SECRET_KEY:
		unWrappedKey= ConstructKeys.secretKeyFrom(newKeyByte, wrappedKeyAlgorithm);
		break; 
	}

	return unWrappedKey;
    }

	// message and algorithm strings are stored masked and unmasked at class load
	private static final String[] strings;

	static {
		// Filled once at class load, before any constructor or method reads an entry by index.
		String[] masked = new String[] { "", "", "", "", "", "", "", "", "" };
		strings = new String[masked.length];
		for (int n = 0; n < masked.length; n++) {
			strings[n] = unmask(masked[n]);
		}
	}

	/**
	 * XORs each character with one of five fixed values chosen by its position modulo 5, and
	 * interns the result so equal strings share one instance.
	 */
	private static String unmask(String text) {
		char[] chars = text.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 5) {
				case 0:
					mask = 47;
					break;
				case 1:
					mask = 120;
					break;
				case 2:
					mask = 77;
					break;
				case 3:
					mask = 21;
					break;
				default:
					mask = 48;
					break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}
}
