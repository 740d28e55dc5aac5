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
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;

public final class AESCipher extends CipherSpi implements AESConstants
{

 // The mode object is created by the constructors and by engineSetMode. The padding
 // object defaults to PKCS5 padding and is null when no padding is used.

 private byte[]            buffer        = null;   // Buffer for the Update/Final methods
 private int               blockSize     = 0;      // Used block size
 private int               bufferedLength= 0;
 private int               lookAhead     = 0;      // Number of bytes held back, as needed by CTS mode
 private int                rem          =16;
 private Padding           padding       = null;   // Padding and Mode objects
 private BlockCipher       mode          = null;

 private int               modeId;
 private boolean decrypting=false;

 private static final int MODE_ECB = 0;
 private static final int MODE_CBC = 1;
 private static final int MODE_CFB = 2;
 private static final int MODE_OFB = 3;
 private static final int MODE_PCBC = 4;
 private static final int MODE_CTR = 5;
 private static final int MODE_CTS = 6;

 private AesKeyState keyState; 
    
 /**
  * Constructor. The default mode is ECB and the default padding is PKCS5 padding.
  * <p>
  * The buffer is allocated at a size of 2*getBlockSize(), so it doesn't have to be
  * resized. The encryption or decryption is not done at this point. <br>
  */
 public AESCipher()
 {
    if (!IBMJCE.isVerified(this.getClass())) throw new SecurityException(STRINGS[3]);
    try {
   
       initKeyState();
       blockSize = 16;
       buffer = new byte[2*16];
   
       /*Setting the blocksize. Default Mode is ECB, and the default padding type is PKCS5 padding                */
       modeId = MODE_ECB;
       EcbMode mode = new EcbMode();
       mode.setDelegate(keyState);
       this.mode=mode;
       padding    = new PKCS5Padding(16);  
    } catch (NoSuchAlgorithmException nae) {
    }    
 }


 /**
  * Constructor that takes mode and padding type as arguments.
  *
  * @exception NoSuchPaddingException when an unrecognized padding type is 
  *            requested.
  *
  * @exception NoSuchAlgorithmException when an unrecognized mode type is
  *            requested.
  * <p>
  * The buffer is allocated at a size of 2*getBlockSize(), so it doesn't have to be
  * resized. The encryption or decryption is not done at this point. <br>
  */
 public AESCipher(final String theModeType, final String thePadding) throws NoSuchAlgorithmException, NoSuchPaddingException
 {
     if (!IBMJCE.isVerified(this.getClass())) throw new SecurityException(STRINGS[3]);

     initKeyState();
     blockSize = 16; 
     buffer = new byte[2*16];

     // Setting the mode
     if (theModeType.equalsIgnoreCase(STRINGS[4])) {
    	 
        modeId = MODE_ECB;
        EcbMode mode = new EcbMode();
        mode.setDelegate(keyState);
        this.mode=mode;
      
     } else {
        engineSetMode(theModeType);
     }

     // Setting the padding type
     if (thePadding.equalsIgnoreCase(STRINGS[5])) {
        padding = new PKCS5Padding (16);  
     } else {
        engineSetPadding(thePadding);
     }
 }
 


 
 private void initKeyState() {
	keyState = new AesKeyState(); 
}

/**
  * Sets the block mode of this cipher.
  *
  * @param theModeType is the block cipher mode.
  *
  * @exception NoSuchAlgorithmException when an unrecognized mode name is
  *            requested.
  */
 @Override 
 protected void engineSetMode(final String theModeType) throws NoSuchAlgorithmException
 {
     if (theModeType == null) {
        throw new NoSuchAlgorithmException(STRINGS[34]);
     }
     final String theModeUpper = theModeType.toUpperCase(Locale.ENGLISH);

    if (theModeUpper.equals(STRINGS[4]))
	{	 
        return; // ECB is the default mode
    } 
	
	if (theModeUpper.equals(STRINGS[35]))
	{
	    modeId = MODE_CBC;
	    CBCMode mode = new CBCMode ();
	    mode.setCipher(keyState);
	    this.mode=mode;
	    return; 
 	} 
	
	if(theModeUpper.equals(STRINGS[27]))
	{ 
	    modeId = MODE_CTS;  
	    mode = new CTSMode(keyState);
	    lookAhead = 16+1;
	    padding   = null;
	    return;
 	} 
	
 	if (theModeUpper.startsWith(STRINGS[33]))
	{ 
	    modeId = MODE_CFB;
	    blockSize = parseBits(theModeType, STRINGS[33].length(), 16);
	    CfbMode mode = new CfbMode(blockSize);
	    mode.setCipher(keyState);
	    this.mode=mode;
  	    return;
 	} 
	
	if (theModeUpper.startsWith(STRINGS[38]))
	{ 
	    modeId = MODE_OFB;
	    blockSize = parseBits(theModeType, STRINGS[38].length(), 16);
	    OFBMode mode = new OFBMode(blockSize);
 	    mode.setCipher(keyState);
 	    this.mode=mode;
  	    return;
 	} 
	
	if (theModeUpper.equals(STRINGS[37]))
	{
	    modeId = MODE_PCBC;
	    PCBCMode mode = new PCBCMode();
	    mode.setCipher(keyState);
	    this.mode=mode;
	    return;
 	} 
	
	if (theModeUpper.equals(STRINGS[30]))
	{	 
	    modeId = MODE_CTR;
	    CtrMode mode = new CtrMode();
	    mode.setCipher(keyState);
	    this.mode=mode;
	    return;
 	} 

       throw new NoSuchAlgorithmException (STRINGS[32] + theModeType + STRINGS[36]);

	
}// end setMode



 private static int parseBits(String s, int length, int default_) throws NoSuchAlgorithmException
 {
     int bits = default_;
     
     if (s.length() > length) {
 	int intRep = 0;
 	try {
 	    intRep = Integer.valueOf(s.substring(length));
 	    bits = intRep >> 3; // /8
 	} catch (NumberFormatException e) {
 	    throw new NoSuchAlgorithmException(STRINGS[0] + s + STRINGS[2]);
 	}
 	if (intRep <= 0 || intRep % 8 != 0 || bits > default_) {
 	    throw new NoSuchAlgorithmException(STRINGS[1] + s);
 	}
     }

     return bits;
 }


/**
  * Sets the padding mechanism of this cipher. CTR and CTS type ciphers
  * must use no padding.
  *
  * @param thePaddingType is the padding scheme.
  *
  * @throws NoSuchPaddingException when an unrecognized padding type is
  *                                requested or if the algorithm is CTS or CTR 
  *                                and padding is requested
  *
  */
 @Override 
 protected void engineSetPadding(final String thePaddingType) throws NoSuchPaddingException
 {
    if (thePaddingType == null) {
       throw new NoSuchPaddingException(STRINGS[28]);
    }

    if (thePaddingType.equalsIgnoreCase(STRINGS[25])) {
       padding = null;
    } else if (thePaddingType.equalsIgnoreCase(STRINGS[31])) {
       padding = new ISO10126Padding (16);
    } else if (thePaddingType.equalsIgnoreCase(STRINGS[5])) {
       if (mode != null && (modeId == MODE_CTR || modeId == MODE_CTS)) {
          padding = null; 
          throw new NoSuchPaddingException((modeId == MODE_CTR ? STRINGS[30] : STRINGS[27]) + STRINGS[26]);
       }
    } else {
       throw new NoSuchPaddingException(STRINGS[29] + thePaddingType + STRINGS[2]);
    }
	
}// end setPadding

 
/**
  * Returns the block size.
  *
  * @return the block size in bytes.
  */
 @Override 
 protected int engineGetBlockSize() 
 { 
    return 16;
 }

 /**
  * Returns the length of the output for the given input length plus the
  * buffered bytes. Without padding, or when decrypting, this is the plain sum.
  * For a reduced block size the remainder is taken into account, otherwise
  * the padding length is added.
  *
  * @param bytes the number of bytes to be added to the buffer
  *
  * @return the output size.
  */
 @Override 
 protected int engineGetOutputSize(final int bytes) 
 { 
    int thelen = bufferedLength + bytes; 
   if (padding == null) { // We have no padding  

       return thelen;

   } 

	  if (decrypting) { 

	    return thelen;

	  } 

	  if (blockSize != 16) // Reduced block size (CFB or OFB with bits given)

	  {  

	    if (thelen < rem) 

	      return rem; 
	    return (thelen+16) - (thelen - rem)%16; 

    } 

    return thelen + padding.padLength(thelen);
}


 /**
  * Returns the initialization vector (IV) in a new buffer.
  *
  * @return the initialization vector in a new buffer, or NULL if the underlying
  *         algorithm does not use an IV, or if the IV has not yet been set.
  */
 @Override 
 protected byte[] engineGetIV()                       
 {
    if (modeId == MODE_ECB) {
       return null;
    }
		
    return ((FeedbackCipher)mode).getIV();
}



 /**
  * Returns the parameters used with this cipher.
  *
  * @return the parameters used with this cipher, or null if this cipher does not
  *         use any parameters.
  */
 @Override 
 protected AlgorithmParameters engineGetParameters()  
 {
    if (modeId == MODE_ECB)
       return null;

    byte[] iv = engineGetIV();

    if (iv == null)
       return null;
		
    AlgorithmParameters ap = null;
    IvParameterSpec ivSpec = null;

    ivSpec = new IvParameterSpec(iv);
    try {
       ap = AlgorithmParameters.getInstance(STRINGS[24], STRINGS[22]);
    } catch (NoSuchAlgorithmException nsae) {
       throw new RuntimeException(STRINGS[21]);
    } catch (NoSuchProviderException nape) {
       throw new RuntimeException(STRINGS[21]);
    }

    try {
       ap.init(ivSpec);
    } catch (InvalidParameterSpecException ipse) {
       throw new RuntimeException(STRINGS[23]);
    }

    return ap;
}


 /**
  * Initializes this cipher with a key and a source of randomness.
  * For modes other than ECB a random IV is generated.
  *
  * @param theOpmode  one of the following constants:
  *                   ENCRYPT_MODE, DECRYPT_MODE, WRAP_MODE, UNWRAP_MODE.
  *
  * @param theKey     the encryption/decryption key.
  *
  * @param theRandom  a source of randomness.
  *
  * @exception InvalidKeyException when a null key was specified, or when
  *            decrypting in a mode that needs an IV.
  */
 @Override 
 protected void engineInit (final int theOpmode, final Key theKey,
			    final SecureRandom theRandom) throws InvalidKeyException
 {

    if (theOpmode == Cipher.DECRYPT_MODE || theOpmode == Cipher.UNWRAP_MODE) {
       if (modeId != MODE_ECB) {
          throw new InvalidKeyException(STRINGS[12]);
       }
       decrypting =true;
    } else {
       decrypting=false;
    }
		
    if (theKey == null) {
       throw new InvalidKeyException(STRINGS[11]);
    } 
    bufferedLength =0;
    rem=16;

    if (modeId == MODE_ECB) {
       // No IV needed or created 
       mode.setKey(theKey);
       keyState.init();
       return;
    }

    if (modeId == MODE_CTR) {
       decrypting=false;
    }

    byte[] iV;
    final SecureRandom generatedRandom;

    iV = new byte[16];

    // Generate a random IV
    generatedRandom = (theRandom == null ? new SecureRandom() : theRandom);
    generatedRandom.nextBytes(iV);
    final IvParameterSpec ivSpec = new IvParameterSpec(iV);
    try {
        mode.setKey(theKey, ivSpec);
        keyState.init();
    } catch (InvalidAlgorithmParameterException e) { 
    }
	
}


/**
  * Initializes this cipher with a key, a set of algorithm parameters
  * and a source of randomness, then initialize the IV. If no IV is
  * specified and a source of randomness is given, a random IV is created.
  *
  * @param theOpmode  one of the following constants: 
  *                   ENCRYPT_MODE, DECRYPT_MODE, WRAP_MODE, UNWRAP_MODE.
  *
  * @param theKey     the encryption/decryption key.
  *
  * @param theParams  the algorithm parameter spec.
  *
  * @param theRandom  a source of randomness.
  *
  * @exception InvalidKeyException when a null key was specified. 
  *
  * @exception InvalidAlgorithmParameterException when no IV is given for
  *            decryption, or the parameters are not an IvParameterSpec.
  */
 @Override 
 protected void engineInit (final int theOpmode, final Key theKey,
			    final AlgorithmParameterSpec theParams,
			    final SecureRandom theRandom)
   throws InvalidKeyException, 
    InvalidAlgorithmParameterException
 {
    if (theOpmode == Cipher.DECRYPT_MODE || theOpmode == Cipher.UNWRAP_MODE) {
       if (modeId != MODE_ECB && theParams == null) {
          throw new InvalidAlgorithmParameterException(STRINGS[12]);
       }
       decrypting=true;
    } else {
       decrypting=false;
    }
    if (theKey == null) {
       throw new InvalidKeyException(STRINGS[11]);
    }
    bufferedLength =0;
    rem=16;

    if (modeId == MODE_ECB) {
        // No IV needed or created 
        mode.setKey(theKey);
        keyState.init();
        return;
    }

    if (modeId == MODE_CTR) {
       decrypting=false;
    }

    IvParameterSpec ivSpec;

    if (theParams != null) {
    	
	    if (theParams instanceof IvParameterSpec) {
	       ivSpec = (IvParameterSpec)theParams;
	       mode.setKey(theKey, ivSpec);
	       keyState.init();
	    } else {
	       throw new InvalidAlgorithmParameterException(STRINGS[20]);
	    }
	} else if (theRandom == null) {
	    // They didn't pass an IV, and they didn't pass a SecureRandom, so all we can do is pass a key
	    mode.setKey(theKey);
	    keyState.init();
	} else { 
	    final byte[] iV;
		
	    iV = new byte [16];

	    // Generate a random IV
	    theRandom.nextBytes(iV);
	    ivSpec = new IvParameterSpec(iV);
		
	    mode.setKey(theKey, ivSpec);
	    keyState.init();
    }

	
}

/**
  * Initializes this cipher with a key, a set of algorithm parameters
  * and a source of randomness, then initialize the IV. if IV is not
  * specified, we take it from the other args.
  *
  * @param theOpmode  one of the following constants:
  *                    ENCRYPT_MODE, DECRYPT_MODE, WRAP_MODE, UNWRAP_MODE.
  *
  * @param theKey     the encryption/decryption key.
  *
  * @param theParams  the algorithm parameters.
  *
  * @param theRandom  a source of randomness.
  *
  * @exception InvalidKeyException when a null key was specified. 
  *
  * @exception InvalidAlgorithmParameterException when the parameters
  *            hold no IvParameterSpec.
  */
 @Override 
 protected void engineInit(final int theOpmode, final Key theKey, final
			   AlgorithmParameters theParams, final SecureRandom theRandom)
   throws InvalidKeyException, 
    InvalidAlgorithmParameterException
 {
    IvParameterSpec ivSpec = null;

    if(theParams != null) {
        try {
            ivSpec = theParams.getParameterSpec(IvParameterSpec.class);
	 } catch (InvalidParameterSpecException ioe) {
	     throw new InvalidAlgorithmParameterException(STRINGS[20]);
	 }
     }

     engineInit(theOpmode, theKey, ivSpec, theRandom);
}


 /**
  * Continues a multi-part update.
  *
  * @param theInput  the input buffer.
  *
  * @param theInputOffset   the offset in input where the input starts.
  *
  * @param  theInputLength  the input length.
  *
  * @return the new buffer.
  */
 @Override 
 protected byte[] engineUpdate (final byte theInput[], final int theInputOffset, final int theInputLength)
 {
    byte[] result = null;
 	
    try {
	final byte[] temp = new byte[engineGetOutputSize (theInputLength)];
	final int tempLength = engineUpdate(theInput, theInputOffset, theInputLength, temp, 0);
			
	if (tempLength == temp.length) {
	    result = temp;
        } else {
	    result = new byte[tempLength];
	    System.arraycopy(temp, 0, result, 0, tempLength);
     	}
    } catch (ShortBufferException e) { 
    }
    return result;	
}


/**
  * Continues a multi-part update.
  *
  * @param input        Input data to be encrypted or decrypted
  *
  * @param inOffset     The offset in the input buffer where encryption or decryption
  *			is to start
  *
  * @param inLength	   The number of bytes to be processed
  *
  * @param output	   The buffer into which the processed data should be written
  *
  * @param outOffset    The offset in the output buffer where processed data should
  *			be written.
  *
  * @exception          javax.crypto.ShortBufferException Thrown if the output
  *			rounded down to a multiple of the block size is
  *			larger than the output buffer size.
  *
  * @return             Total number of bytes written into output
  */
 @Override 
 protected int engineUpdate(final byte[] input, int inOffset, int inLength,
			    final byte[] output, final int outOffset) throws ShortBufferException
 {
    final int outputLength;

    // Determine how many whole blocks will be handled this time

    final int available = inLength + bufferedLength - lookAhead - 
		     ((padding != null && decrypting) ? 16 : 0);
    outputLength = available > 0 ? available - available % blockSize : 0;


    // Will outBuf fit output data?
    if (output == null || (output.length-outOffset) < outputLength) {
	throw new ShortBufferException(STRINGS[13] +
					outputLength +
					STRINGS[14]);
    }

    if (outputLength != 0) {
	/*				 Source 		 Dest 	*/
	/*  Comments	::		 Input 	Buffer 	Output 	*/
	/* New 0-n blks	A*B -> C		A 	B 	C 	*/
	/* Old 0-n blks	B 	A->C  		- 	A+B 	C 	*/
	/* Old and new  A*B 	C->D		A 	B+C 	D 	*/
	/* mixture  (C=B+A)					*/
	/* residues in buffer are the unused(up to blocksize) left over bytes 	*/
	final int length = outputLength;
	int fromInput = outputLength - bufferedLength;
	int fromBuffer = bufferedLength;
	    	
	if (fromInput < 0) { // the buffer alone holds more than is processed
	    fromInput = 0;
	    fromBuffer = outputLength;
	}
	final byte temp[] = new byte[length];

	if (bufferedLength != 0) {
	    System.arraycopy(buffer, 0, temp, 0, fromBuffer);
	}
	if (fromInput > 0) {
	    System.arraycopy(input, inOffset, temp, fromBuffer, fromInput);
	}

	// Do it...
		    
	    try {
		if (decrypting) {
		    mode.decrypt (temp, 0, length, output, outOffset);
		} else {
		    mode.encrypt (temp, 0, length, output, outOffset);
		}
	    } catch (IllegalBlockSizeException e) { 
	    }
		

	if (blockSize != 16) {
	    if (outputLength < rem) {
		rem -= outputLength;
	    } else {
		rem=16-( outputLength- rem)%16;
	    }
	}

	// Adjust lengths and offsets
	inLength -= fromInput;
	inOffset += fromInput;

	// Adjust the size of the stored bytes            
		
	bufferedLength -= fromBuffer;
	if (bufferedLength > 0) {	
	    System.arraycopy(buffer, fromBuffer, buffer, 0, bufferedLength);
	}
    }

    // Buffer remaining bytes                            
    if (inLength > 0) {
	System.arraycopy(input, inOffset, buffer,bufferedLength,  inLength);
    }

    bufferedLength += inLength;
	
    return outputLength < 0 ? 0 : outputLength;
}


/**
  * Encrypts or decrypts data in a single-part operation, or finishes a multiple-part
  * operation. The data is encrypted or decrypted, depending on how this cipher was
  * initialized.
  *
  * @param input Data to be encrypted or decrypted
  * @param offset The offset in the input buffer where encryption or decryption is to start
  * @param length The number of bytes to be processed
  * @return Output data resulting from encryption or decryption
  *
  * @exception javax.crypto.IllegalBlockSizeException  If no padding is requested and the number
  * of bytes to be processed is not a multiple of the block size
  *
  * @exception javax.crypto.BadPaddingException If padding is requested but the input data is badly
  * padded
  */
 @Override 
 protected byte[] engineDoFinal(final byte[] input, final int offset, final int length)  
   throws IllegalBlockSizeException, BadPaddingException
 {
    byte[] result = null;
 	
    try {
	final byte temp[] = new byte [engineGetOutputSize(length)];
	final int retval = engineDoFinal(input, offset, length, temp, 0);
		
	if (retval < temp.length) {
	    result = new byte[retval];
	    if (retval != 0)
		System.arraycopy(temp, 0, result, 0, retval);
        } else {
	    result = temp;
	}
    } catch (ShortBufferException e) {
    }
    return result;	
}


 /**
  * Finishes a multi-part operation.
  *
  * <p>The third output.length - outputOffset must be large enough to
  * hold the result of the operation.
  *
  * @param input the input buffer.
  *
  * @param offset the offset in input to read in data.
  *
  * @param length the number of bytes to operate on.
  *
  * @param output the new buffer.
  *
  * @param outoff the offset in output to start putting new data.
  *
  * @exception javax.crypto.ShortBufferException when the the last parameter
  *                  is not large enough.
  *
  * @return the number of bytes copied into output.
  */
 @Override 
 protected int engineDoFinal (final byte[] input, final int offset, final int length, final byte[] output,
			      final int outoff) throws ShortBufferException, 
  IllegalBlockSizeException, BadPaddingException
 {
    final int rawlen = bufferedLength + length;
    int rawOutLen=0;
    int finalLen = rawlen;
    int blkspill = 0;

    if (blockSize != 16) // Reduced block size
    { 
       if (rawlen < rem) 
          rem -= rawlen; 
       else 
          rem=16-( rawlen - rem)%16; 
 
       blkspill = rem;	
    } else if (padding != null) {
       blkspill = padding.padLength(finalLen);
    }
 	
    if (rem > 0 && rem != 16 &&
	padding != null && decrypting) {
	throw new IllegalBlockSizeException(STRINGS[8]);
    }

    // When encrypting with padding, the output grows by the padding

    if (!decrypting && padding != null) 
       finalLen += blkspill;

    if (output == null || ((output.length-outoff < finalLen) 
			   && !(decrypting && padding != null))) {
	   throw new ShortBufferException(STRINGS[7] +
					(output.length-outoff) + STRINGS[6] +
					finalLen + STRINGS[10]);
    }

    byte[] result = output;
    int    rOff   = outoff;

    // pad the bytes only if we have something to do 
    if (padding != null && !decrypting) {
	final byte[] block = new byte[finalLen];
	if (bufferedLength != 0)
  	     System.arraycopy(buffer, 0, block, 0, bufferedLength);
	if (length != 0) {
	     System.arraycopy(input, offset, block, bufferedLength, length);
	}            
	padding.padWithLen(block, rawlen, blkspill);
	rawOutLen = processBlocks (block, 0, result, rOff, finalLen);
    } else {
	if (padding != null) {
        result = new byte[rawlen];
        rOff = 0;
	}
		
	if (bufferedLength == 0) {
	    /* Optimization: use input and ignore buffer */
	    rawOutLen = processBlocks (input, offset, result, rOff, length);
	} else {
	    final byte b[] = new byte[rawlen];
	    System.arraycopy(buffer, 0, b, 0, bufferedLength);
	    if (length != 0) {
	        System.arraycopy(input, offset, b, bufferedLength, length);
	    }
	    rawOutLen = processBlocks(b, 0, result, rOff, rawlen);
        }
    }

    if (decrypting) {
        // Unpad if there's padding                              
        if (padding != null) {
    	    final int newlen = padding.unpad(result, 0, rawOutLen);

	    if (newlen < 0)
	        throw new BadPaddingException(STRINGS[9]);

	    rawOutLen = newlen;

	    if (output.length - outoff < rawOutLen) {
	        throw new ShortBufferException(
		    STRINGS[7] +
				(output.length - outoff) + STRINGS[6] +
				rawOutLen + STRINGS[10]);
            }

	    for (int i = 0; i < rawOutLen; i++) {
	        output[outoff+i] = result[i];
	    }
	}
    }

    bufferedLength = 0;
    rem=16;
    if (modeId != MODE_ECB)  // Modes other than ECB use an IV that must be reset
    {	
    	
       // We can do this because ECB is NOT a FeedbackCipher  
       ((FeedbackCipher) mode).reset(); 

    }

    return rawOutLen;
}


 /**
  * Encrypts or decrypts the final data. Unless the mode is CFB, OFB, CTR or CTS,
  * the length must be a multiple of the block size. It is the responsibility
  * of the method that calls processBlocks to take care of the buffering.
  *
  * @param input Input data to be encrypted or decrypted
  * @param inOffset The offset in input where encryption or decryption is to start
  * @param len The number of bytes to be processed
  * @exception IllegalBlockSizeException If insufficient input is provided
  * @return The total number of bytes stored in 'output'
  *
  */
 private int processBlocks (final byte[] input, final int inOffset, final byte[] output, final int outOffset, final int len) throws IllegalBlockSizeException
 {
    int outLen = 0;

    if (input != null && len != 0) {
	if (modeId != MODE_CFB && modeId != MODE_OFB && modeId != MODE_CTR 
	    && modeId != MODE_CTS && len % blockSize != 0) {
	    if (padding != null) {
     	       throw new IllegalBlockSizeException (STRINGS[18] + blockSize +
						    STRINGS[15]);
	    } 
	    throw new IllegalBlockSizeException (STRINGS[17] + blockSize +
						    STRINGS[15]);
	}

	if (decrypting) {
	    mode.decryptFinal (input, inOffset, len, output, outOffset);
	} else {
	    mode.encryptFinal (input, inOffset, len, output, outOffset);
	}
		
	// Returns how many bytes are copied into outOffset
	outLen = len;
    }
	
    return outLen;
	

}


 /**
  * Wraps the given key.
  *
  * @param theKey the key to be wrapped.
  *
  * @exception InvalidKeyException when the key has no encoding.
  *
  * @exception IllegalBlockSizeException when no padding is requested and the
  *                                      length of the provided input is not a
  *                                      multiple of getBlockSize().
  *
  * @return the wrapped key bytes.
  */
 @Override 
 protected byte[] engineWrap(final java.security.Key theKey) throws IllegalBlockSizeException, InvalidKeyException
 {
    byte[] encoded = null;
    byte[] result  = null;

    try {
       encoded = theKey.getEncoded();
       if (encoded == null || encoded.length == 0) {
          throw new InvalidKeyException(STRINGS[19]);
       }
       result = engineDoFinal(encoded, 0, encoded.length);
    } catch (BadPaddingException e) {
    }
		
    return result;
}

/**
  *	Unwraps the key
  *
  * @param thewrappedkey, the bytes of the wrapped key
  *
  * @param thealgorithm, the algorithm used to create the wrapped key
  *		
  * @param thekeytype, the key type: PUBLIC_KEY, PRIVATE_KEY or SECRET_KEY
  *
  * @return a key of the desired type
  */
 @Override 
 protected Key engineUnwrap(final byte[] thewrappedkey, final String thealgorithm, 
			    final int thekeytype) throws InvalidKeyException, NoSuchAlgorithmException
 {
    Key result = null;
    byte[] encoded = null;

    try {
        encoded = engineDoFinal(thewrappedkey, 0, thewrappedkey.length);
    } catch (BadPaddingException e) {
       throw new java.security.InvalidKeyException();
    } catch (IllegalBlockSizeException e) {
       throw new java.security.InvalidKeyException();
    }

    switch (thekeytype) {
    case Cipher.PUBLIC_KEY:
       result = ConstructKeys.publicKeyFrom(encoded, thealgorithm);
       break;

    case Cipher.SECRET_KEY:
       result = ConstructKeys.secretKeyFrom(encoded, thealgorithm);
       break;

    case Cipher.PRIVATE_KEY:
       result = ConstructKeys.privateKeyFrom(encoded, thealgorithm);
       break;
    }

    return result;
}


/**
  * Returns the key size of the given key object in bits.
  *
  * @param  theKey the key object.
  * @return the key size of the given key object.
  */
 @Override 
 protected int engineGetKeySize(final Key theKey) throws InvalidKeyException
 {
    final byte[] encoded;
    final int keysize;

    encoded = theKey.getEncoded();

    if (AesKeyState.isValidKeyLength(encoded.length))
       keysize= encoded.length * 8;
    else
       throw new InvalidKeyException(STRINGS[16] + encoded.length +
					STRINGS[15]);

    return keysize;
}

 static {
    final String r[]=new String[39];
    for (int rIndex = 0; rIndex < r.length; rIndex++)
    {
        final char[] charArray = "".toCharArray();
        for (int pos = 0; pos < charArray.length; pos++)
        {
            final int mask;
            switch (pos % 5)
            {
            case 0: mask = 85; break;
            case 1: mask = 80; break;
            case 2: mask = 42; break;
            case 3: mask = 34; break;
            default: mask = 86; break;
            }
            charArray[pos] = (char) (charArray[pos] ^ mask);
        }
        r[rIndex] = new String(charArray).intern();
    }
    STRINGS=r;
 }

  private static final String[] STRINGS;
}
