/*
 * Implements a password-based cipher engine that derives a 40-bit RC2 key and an 8-byte IV from a
 * password key, a salt and an iteration count, then hands all data processing to an inner RC2
 * engine. Initialisation must come first: every engineInit overload ends in the
 * AlgorithmParameterSpec variant, which sets the salt and count, derives the key material and
 * initialises the RC2 delegate. The update, final, wrap and unwrap calls then run through that
 * delegate. engineGetParameters reports the same salt and count, so the result can later be passed
 * to a decrypting instance.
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
import javax.crypto.spec.RC2ParameterSpec;

public final class PBEWithSHAAnd40BitRC2 extends CipherSpi
{
   /**
    * Length of the salt generated when no parameters are given; a supplied salt only has to be at
    * least 8 bytes.
    */
   private static final int SALT_LENGTH = 20;
   /**
    * Inner engine created in the constructor; every data call is forwarded to it once engineInit
    * has set it up.
    */
   protected RC2 cipher;
   /**
    * Stays null until engineInit runs, and engineGetParameters returns null while it is null.
    */
   protected byte[] salt;
   /**
    * Used only when no parameters are supplied; otherwise it is replaced by the count from the
    * PBEParameterSpec.
    */
   protected int iterationCount = 10;
    /**
     * Table of messages and names built by the static block, used through this class for exception
     * texts, algorithm and provider names, and the RC2 mode and padding.
     */
    private static final String[] strings;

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
  "",
  "",
  "",
  ""
  };

    // Decode the string table
    static {
	// Builds the table by XOR-ing each character of each entry in d with one of five values chosen
	// by the character's position mod 5, so position 7 uses the third value.
	java.lang.String[] strs = new java.lang.String[16];
	for (int loopcntr = 0; loopcntr < d.length; loopcntr++) {
		    char[] tmp = d[loopcntr].toCharArray();
		    int tmpLength = tmp.length;
		    for (int idx=0; idx<tmpLength; idx++) {
		        switch (idx%5) {
			    case 0: tmp[idx]^=83; break;
			    case 1: tmp[idx]^=56; break;
			    case 2: tmp[idx]^=109; break;
			    case 3: tmp[idx]^=108; break;
			    default: tmp[idx]^=94; break;
		        }
		    }
		    // Interning lets later equality checks and lookups share one instance of each string.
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

    /**
     * Always 40, whatever key is passed, matching the 5-byte (5 × 8 = 40 bit) key derived in
     * engineInit.
     */
    protected int engineGetKeySize(Key key)
        throws InvalidKeyException
    {
	return 40;
    }

    protected int engineGetOutputSize(int inputLength)
    {
	return this.cipher.engineGetOutputSize(inputLength);
    }

    protected AlgorithmParameters engineGetParameters()
    {
	AlgorithmParameters result=null;
	// No salt means engineInit has not run yet, so there are no parameters to report.
	if (this.salt==null) {
	    return result;
	}
	PBEParameterSpec spec=new PBEParameterSpec(this.salt, this.iterationCount);
	try {
	    // The same table entry is also the prefix that engineInit requires in the key's algorithm
	    // name.
	    result=AlgorithmParameters.getInstance(strings[7], strings[8]);
        } catch (NoSuchAlgorithmException nsae) {
	    // Lookup failures become unchecked exceptions because this method cannot declare checked
	    // ones.
	    throw new RuntimeException(strings[6]);
        } catch (NoSuchProviderException nspe) {
	    throw new RuntimeException(strings[6]);
	}
	try {
	    result.init(spec);
	}
	catch (InvalidParameterSpecException ipse) {
	    throw new RuntimeException(strings[9]);
        }
	return result;
    }

    protected void engineSetMode(String mode)
        throws NoSuchAlgorithmException
    {
	// Only null or the one mode the RC2 delegate was built with is accepted, ignoring case.
	if (mode!=null && !mode.equalsIgnoreCase(strings[0])) {
    	    throw new NoSuchAlgorithmException(strings[1]+mode);
        }
    }

    protected void engineSetPadding(String pad)
        throws NoSuchPaddingException
    {
	if (pad!=null && !pad.equalsIgnoreCase(strings[3])) {
	    throw new NoSuchPaddingException(strings[15]+pad);
        }
    }

    protected void engineInit(int mode, Key key, SecureRandom random)
        throws InvalidKeyException
    {
        // Decryption needs the salt and count used at encryption time, and this overload has no
        // way to receive them.
        if (mode==Cipher.DECRYPT_MODE || mode==Cipher.UNWRAP_MODE) {
	    throw new InvalidKeyException(strings[5]);
        }
	try {
	    this.engineInit(mode, key, (AlgorithmParameterSpec)null, random);
	}
	catch (InvalidAlgorithmParameterException iape) {
	    // This overload cannot declare the parameter exception, so it is rethrown unchecked.
	    throw new RuntimeException(iape.getMessage());
        }
    }

    protected void engineInit(int mode, Key key, AlgorithmParameterSpec params, SecureRandom random)
	throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        if (((mode==Cipher.DECRYPT_MODE) || (mode==Cipher.UNWRAP_MODE)) && (params==null)) {
	    throw new InvalidAlgorithmParameterException(strings[5]);
        }
	char[] passwd;
	try {
	    // The check uses the upper-cased algorithm name, so the prefix matches in any case.
	    if (key==null || !key.getAlgorithm().toUpperCase().startsWith(strings[7])) {
		throw new InvalidKeyException(strings[12]);
	    }
	    if (params==null)
	    {
		// Encrypting without parameters makes a fresh 20-byte salt from the caller's random source
		// and keeps the count at 10.
		this.salt=new byte[SALT_LENGTH];
		random.nextBytes(this.salt);
	    }
	    else
	    {
		if (!(params instanceof PBEParameterSpec)) {
		    throw new InvalidAlgorithmParameterException(strings[13]);
		}
		this.salt=((PBEParameterSpec)params).getSalt();
		// Salts shorter than 8 bytes are rejected.
		if (this.salt.length<8) {
		    throw new InvalidAlgorithmParameterException(strings[14]);
		}
		this.iterationCount=((PBEParameterSpec)params).getIterationCount();
	    }

	    // Convert the encoded password bytes back to 7-bit chars for key derivation
	    byte[] encodedKey=key.getEncoded();
	    passwd=new char[encodedKey.length];
	    for (int i=0; i<passwd.length; ++i)
	    {
		// Each encoded byte keeps only its low 7 bits, so 0xC1 becomes 0x41.
		passwd[i]=(char)(encodedKey[i] & 0x7F);
	    }
	    // Clears the array returned by getEncoded once the chars are built.
	    Arrays.fill(encodedKey, (byte)0);

	    // The first derivation gives 5 bytes of key material; the second reuses rawKey for 8 bytes
	    // of IV derived from the same password, salt and count.
	    byte[] rawKey=Pkcs12KeyDerivation.deriveKey(Pkcs12KeyDerivation.TYPE_KEY, strings[11], passwd, this.salt, this.iterationCount, 5);
            RC2SecretKey sKey=new RC2SecretKey(rawKey);
	    rawKey=Pkcs12KeyDerivation.deriveKey(Pkcs12KeyDerivation.TYPE_IV, strings[11], passwd, this.salt, this.iterationCount, 8);

	    // The password chars are overwritten only after both derivations, which each need them.
	    Arrays.fill(passwd, ' ');

    	    // The 40 here sets the RC2 effective key bits, which agrees with the 5-byte key.
    	    RC2ParameterSpec rc2ParamSpec=new RC2ParameterSpec(40, rawKey);
	    this.cipher.engineInit(mode, sKey, rc2ParamSpec, random);
	}
	catch (NoSuchAlgorithmException nsae)
	{
	    // A failed derivation algorithm lookup is reported as a key problem, keeping to the
	    // declared exceptions.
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
		throw new InvalidAlgorithmParameterException(strings[10]);
	    }
	}
	// A null pbeParams reaches the same null-parameter path as the three-argument overload.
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

	try {
	    // Now, wrap key
	    byte[] encodedKey=key.getEncoded();
	    // A key with no encoding has nothing to encrypt and is rejected.
	    if ((encodedKey==null) || (encodedKey.length==0)) {
		throw new InvalidKeyException(strings[2]);
            }

	    // The whole encoding goes through the initialised cipher in one final call.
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
            // Both padding and block-size failures are reported as an invalid key.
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
            // A wrappedKeyType other than the three Cipher key types returns null.
            default:
                break;
        }

        return key;
    }


    public PBEWithSHAAnd40BitRC2()
	throws NoSuchAlgorithmException, NoSuchPaddingException
    {
        // Verify execution rights
        if (!IBMJCE.isVerified(this.getClass()))
        {
            throw new SecurityException(strings[4]);
        }
	// The mode and padding entries given here are the same ones engineSetMode and engineSetPadding
	// accept.
	this.cipher=new RC2(strings[0], strings[3]);
    }
}
