/*
 * Implements a password-based cipher engine that derives a 40-bit RC4 key from a password key, a
 * salt and an iteration count, then hands all data processing to an inner RC4 stream engine. The
 * AlgorithmParameterSpec form of engineInit does the real set-up, and the other two overloads
 * funnel into it. Unlike the RC2 variant, no IV is derived and neither mode nor padding can be
 * set. Salt and count are kept, so engineGetParameters can report them for a later decrypting
 * instance.
 */
package com.ibm.crypto.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.PBEParameterSpec;

public final class PBEWithSHAAnd40BitRC4 extends CipherSpi
{
   /**
    * Inner stream engine, created in the constructor and initialised with the derived key.
    */
   protected RC4 cipher;
   /**
    * Null until engineInit runs; engineGetParameters returns null while it is.
    */
   protected byte[] salt;
   /**
    * Default count, replaced by the one from a supplied PBEParameterSpec.
    */
   protected int iterationCount = 10;
    private static final String[] strings;

   /**
    * Source entries that the static block turns into strings.
    */
   private static final String[] d={
  "",
  "",
  "",
  "",
  "",
  "",
  "",
  "",
  "",
  "",
  "",
  "",
  ""
  };

    // Decode the string table
    static {
	// Each character is XOR-ed with one of five values picked by its position mod 5, and the
	// result is interned.
	java.lang.String[] strs = new java.lang.String[13];
	for (int loopcntr = 0; loopcntr < d.length; loopcntr++) {
		    char[] tmp = d[loopcntr].toCharArray();
		    int tmpLength = tmp.length;
		    for (int idx=0; idx<tmpLength; idx++) {
		        switch (idx%5) {
			    case 0: tmp[idx]^=47; break;
			    case 1: tmp[idx]^=21; break;
			    case 2: tmp[idx]^=125; break;
			    case 3: tmp[idx]^=86; break;
			    default: tmp[idx]^=117; break;
		        }
		    }
		    strs[loopcntr] = new java.lang.String(tmp).intern();
	}
	strings = strs;
    }

    protected int engineGetBlockSize()
    {
	return this.cipher.engineGetBlockSize();
    }

    protected byte[] engineGetIV()
    {
	return this.cipher.engineGetIV();
    }

    protected int engineGetKeySize(Key key)
        throws InvalidKeyException
    {
	// Always 40, matching the 5-byte key derived in engineInit.
	return 40;
    }

    protected int engineGetOutputSize(int inputLength)
    {
	return this.cipher.engineGetOutputSize(inputLength);
    }

    protected AlgorithmParameters engineGetParameters()
    {
	AlgorithmParameters result=null;
	if (this.salt==null) {
	    return result;
	}
	PBEParameterSpec spec=new PBEParameterSpec(this.salt, this.iterationCount);
	try {
	    // The algorithm entry used here is also the prefix required of the key's algorithm name.
	    result=AlgorithmParameters.getInstance(strings[4], strings[12]);
        } catch (NoSuchAlgorithmException nsae) {
	    throw new RuntimeException(strings[10]);
        } catch (NoSuchProviderException nspe) {
	    throw new RuntimeException(strings[10]);
	}
	try {
	    result.init(spec);
	}
	catch (InvalidParameterSpecException ipse){
	    throw new RuntimeException(strings[11]);
        }
	return result;
    }

    protected void engineSetMode(String mode)
        throws NoSuchAlgorithmException
    {
       	// Any call fails, including a null mode, because the stream cipher offers no mode choice.
       	throw new NoSuchAlgorithmException(strings[1]);
    }

    protected void engineSetPadding(String pad)
        throws NoSuchPaddingException
    {
	// Any padding request fails, null included.
	throw new NoSuchPaddingException(strings[0]);
    }

    protected void engineInit(int mode, Key key, SecureRandom random)
        throws InvalidKeyException
    {
        // Without parameters there is no way to know the salt and count used for encryption.
        if ((mode==Cipher.DECRYPT_MODE) || (mode==Cipher.UNWRAP_MODE)) {
	    throw new InvalidKeyException(strings[6]);
        }
	try {
	    this.engineInit(mode, key, (AlgorithmParameterSpec)null, random);
	}
	catch (InvalidAlgorithmParameterException iape) {
	    // Rethrown unchecked because this overload cannot declare the parameter exception.
	    throw new RuntimeException(iape.getMessage());
        }
    }

    protected void engineInit(int mode, Key key, AlgorithmParameterSpec params, SecureRandom random)
	throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        if ((mode==Cipher.DECRYPT_MODE || mode==Cipher.UNWRAP_MODE) && (params==null)) {
	    throw new InvalidAlgorithmParameterException(strings[6]);
        }
	char[] passwd;
	try {
	    // Uses the upper-cased algorithm name, so the prefix matches in any case.
	    if (key==null || !key.getAlgorithm().toUpperCase().startsWith(strings[4])) {
		throw new InvalidKeyException(strings[7]);
	    }
	    if (params==null)
	    {
		// A generated salt here is 8 bytes, and a supplied salt has no minimum length check.
		this.salt=new byte[8];
		random.nextBytes(this.salt);
	    }
	    else
	    {
		if (!(params instanceof PBEParameterSpec)) {
		    throw new InvalidAlgorithmParameterException(strings[8]);
		}
		this.salt=((PBEParameterSpec)params).getSalt();
		this.iterationCount=((PBEParameterSpec)params).getIterationCount();
	    }

	    // Convert the encoded password bytes back to 7-bit chars for key derivation
	    byte[] encodedKey=key.getEncoded();
	    passwd=new char[encodedKey.length];
	    for (int i=0; i<passwd.length; ++i)
	    {
		// Keeps the low 7 bits of each byte, so 0xE1 becomes 0x61.
		passwd[i]=(char)(encodedKey[i] & 0x7F);
	    }
	    // Wipes the copy returned by getEncoded once the chars are built.
	    Arrays.fill(encodedKey, (byte)0);

	    // 5 derived bytes give the 40-bit key; unlike the RC2 variant, no IV is derived.
	    byte[] rawKey=Pkcs12KeyDerivation.deriveKey(Pkcs12KeyDerivation.TYPE_KEY, strings[5], passwd, this.salt, this.iterationCount, 5);

	    // Cleared once the single derivation is done.
	    Arrays.fill(passwd, ' ');

            RC4SecretKey sKey=new RC4SecretKey(rawKey);
	    // The key alone goes to the delegate, with no parameter spec.
	    this.cipher.engineInit(mode, sKey, random);
	}
	catch (NoSuchAlgorithmException nsae){
	    // Derivation lookup failures surface as key errors.
	    throw new InvalidKeyException(nsae.toString());
        }
    }

    protected void engineInit(int mode, Key key, AlgorithmParameters params, SecureRandom random)
	throws InvalidKeyException, InvalidAlgorithmParameterException
    {
	PBEParameterSpec pbeParams=null;
	if (params!=null)
	{
	    try { pbeParams=params.getParameterSpec(PBEParameterSpec.class); }
	    catch (InvalidParameterSpecException ipse) {
		throw new InvalidAlgorithmParameterException(strings[3]);
	    }
	}
	// A null pbeParams means a random salt when encrypting, and rejection when decrypting.
	this.engineInit(mode, key, pbeParams, random);
    }

    protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLength)
    {
	return this.cipher.engineUpdate(input, inputOffset, inputLength);
    }

    protected int engineUpdate(byte[] input, int inputOffset, int inputLength, byte[] output, int outputOffset)
        throws ShortBufferException
    {
	return this.cipher.engineUpdate(input, inputOffset, inputLength, output, outputOffset);
    }

    protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLength)
        throws IllegalBlockSizeException, BadPaddingException
    {
	return this.cipher.engineDoFinal(input, inputOffset, inputLength);
    }

    protected int engineDoFinal(byte[] input, int inputOffset, int inputLength, byte[] output, int outputOffset)
        throws ShortBufferException, IllegalBlockSizeException, BadPaddingException
    {
	return this.cipher.engineDoFinal(input, inputOffset, inputLength, output, outputOffset);
    }

    protected byte[] engineWrap(Key key)
        throws IllegalBlockSizeException, InvalidKeyException
    {
	byte[] keyEncoding=null;

	try
	{
	    // Now, wrap key
	    byte[] encodedKey=key.getEncoded();
	    // A key without an encoding cannot be wrapped.
	    if ((encodedKey==null) || (encodedKey.length==0)) {
		throw new InvalidKeyException(strings[9]);
            }

	    // Encrypts the encoding in one final call through the initialised stream engine.
	    keyEncoding=this.engineDoFinal(encodedKey, 0, encodedKey.length);
        }
	catch (javax.crypto.BadPaddingException bpe) {}

	return keyEncoding;
    }


    protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType)
        throws InvalidKeyException, NoSuchAlgorithmException
    {
        // Construct key according to wrapped key type specified
        Key key=null;
        byte[] encodedKey;
        try
        {
            encodedKey = this.engineDoFinal(wrappedKey, 0, wrappedKey.length);
        }
        catch (BadPaddingException bpe)
        {
            // Decryption failures of either kind are reported as an invalid key.
            throw new InvalidKeyException();
        }
        catch (IllegalBlockSizeException ibse)
        {
            throw new InvalidKeyException();
        }

        switch (wrappedKeyType)
        {
            case Cipher.PUBLIC_KEY:
                key = ConstructKeys.publicKeyFrom(encodedKey, wrappedKeyAlgorithm);
                break;
            case Cipher.PRIVATE_KEY:
                key = ConstructKeys.privateKeyFrom(encodedKey, wrappedKeyAlgorithm);
                break;
            case Cipher.SECRET_KEY:
                key = ConstructKeys.secretKeyFrom(encodedKey, wrappedKeyAlgorithm);
                break;
            // Unknown key types return null.
            default:
                break;
        }

        return key;
    }


    public PBEWithSHAAnd40BitRC4()
	throws NoSuchAlgorithmException, NoSuchPaddingException
    {
        // Verify execution rights
        if (!IBMJCE.isVerified(this.getClass()))
        {
            throw new SecurityException(strings[2]);
        }
	// The RC4 delegate is created here but stays unusable until engineInit gives it a key.
	this.cipher=new RC4();
    }
}
