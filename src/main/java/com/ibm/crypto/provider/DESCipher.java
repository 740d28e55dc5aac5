/*
 * Implements a DES cipher service behind the CipherSpi interface, with ECB, CBC, PCBC, CFB, OFB,
 * CTR and CTS modes and optional padding. A constructor or engineSetMode builds one mode object
 * around the shared desCore, and engineSetPadding chooses the padding. engineInit then sets the
 * key, the IV and the core direction. engineUpdate sends whole units through cipherMode.encrypt or
 * decrypt and carries the leftover bytes in inputBuffer. engineDoFinal joins those bytes with the
 * last input, pads or unpads, runs encryptFinal or decryptFinal through runCipher, and then clears
 * the buffered state.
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
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;

/**
 * All fields are unsynchronized mutable state that every engine method reads or writes, so an
 * instance holds the progress of one operation at a time.
 */
public final class DESCipher extends CipherSpi implements ModeAware {

    /*
     * Data members
     */
    private byte[] inputBuffer = null; // Partial data buffer
    /**
     * Stays 8 for the block modes but becomes the feedback size in bytes for CFB and OFB;
     * engineUpdate rounds down to this unit, while engineGetBlockSize always reports 8.
     */
    private int blockSize = 0; // block size in bytes
    /**
     * Count of carried bytes at the start of inputBuffer; every init and doFinal sets it back to
     * 0.
     */
    private int bufferedCount = 0; // number of buffered bytes
    /**
     * Set to 9 only when CTS is selected; engineUpdate subtracts it before rounding, so at least 9
     * bytes are always left for doFinal to process together.
     */
    private int holdback  = 0;     // bytes held back by engineUpdate
    /**
     * Used only for reduced feedback sizes: the bytes still needed to complete the current 8-byte
     * block, where 8 means the stream is aligned.
     */
    private int tailRemaining = 8; // bytes of unenciphered data remaining in the tail block
    private Padding padding =  null;     // null if no padding.
    private BlockCipher cipherMode = null;// active mode implementation
    /**
     * Holds one of the MODE_ constants and chooses the branches taken in engineInit, runCipher,
     * engineGetIV and the doFinal reset.
     */
    protected int modeId;
    private boolean decrypting = false; //flags this instance is decrypting or encrypting
    protected final static int MODE_ECB = 0;
    protected final static int MODE_CBC = 1;
    protected final static int MODE_CFB = 2;
    protected final static int MODE_OFB = 3;   
    protected final static int MODE_PCBC = 4;
    protected final static int MODE_CTR = 5;
    private final static int MODE_CTS = 6;
    
    // basic DES engine
	protected DesCore desCore;

    /*
     * Constructors/Finalize
     */
    public DESCipher() {
	// Construction fails unless the class passes the isVerified check; the message text is
	// STRINGS[2].
	if (!IBMJCE.isVerified (getClass ()))
	    throw new SecurityException (STRINGS [2]);
	try {
	    
		// initCore runs before any mode object is built, because each mode is handed desCore.
		initCore();
	    
		blockSize = 8;
	    // Sixteen bytes, room for two 8-byte blocks of carried input; its size does not change
	    // when a mode changes blockSize.
	    inputBuffer = new byte[2 * blockSize];
	    modeId = MODE_ECB;
	    EcbMode ecbMode = new EcbMode ();
	    ecbMode.setDelegate(desCore);
	    cipherMode = ecbMode;
	    // The no-argument form always starts as ECB with PKCS5Padding.
	    padding =  new PKCS5Padding ();
	} catch (NoSuchAlgorithmException never)
        {
	}
    }

    /**
     * The mode is set before the padding, so the CTR and CTS check in engineSetPadding sees the
     * modeId chosen here.
     */
    public DESCipher(String mode, String padding) throws NoSuchAlgorithmException, NoSuchPaddingException {
    if (!IBMJCE.isVerified (getClass ()))
        throw new SecurityException (STRINGS [2]);

    initCore();
    
	blockSize = 8;
    inputBuffer = new byte[2 * blockSize];
    // engineSetMode returns early for the STRINGS[3] name without building a mode object, so ECB
    // is built here instead.
    if (mode.equalsIgnoreCase (STRINGS[3])) {
        modeId = MODE_ECB;
        EcbMode ecbMode = new EcbMode ();
       	ecbMode.setDelegate(desCore);
        cipherMode = ecbMode;
    } else
        engineSetMode (mode);
    // engineSetPadding creates no object for the STRINGS[1] name, so that padding is built here
    // directly.
    if (padding.equalsIgnoreCase(STRINGS[1]))
        this.padding =  new PKCS5Padding ();
    else
        engineSetPadding (padding);
    }
    

	/**
	 * Creates the underlying DES engine; subclasses may override this.
     */
    protected void initCore() {
    	// Both constructors call this first; it replaces desCore with a fresh core.
    	desCore = new DesCore();
	}

	// Set the feedback mode

    /**
     * @see javax.crypto.CipherSpi#engineSetMode(java.lang.String)
     */
    @Override
    protected void engineSetMode (String _mode) throws NoSuchAlgorithmException {
	if (_mode == null)
	    throw new NoSuchAlgorithmException (STRINGS [14]);

	// Upper-casing with Locale.ENGLISH makes the comparisons below independent of the default
	// locale.
	String mode = _mode.toUpperCase (Locale.ENGLISH);
	// This name leaves modeId and cipherMode unchanged, so the mode remains whatever was already
	// built.
	if (mode.equals(STRINGS[3])) {
	    // default - no action required
	    return;
	} else if (mode.equals(STRINGS[15])) {
	    modeId = MODE_CBC;
		CBCMode cbcmode = new CBCMode();
		cbcmode.setCipher(desCore);
		cipherMode = cbcmode;
		
	} else if (mode.equals(STRINGS[11])) { 
	     // CTS keeps 9 bytes back in every update and runs without padding.
	     modeId = MODE_CTS;
		 cipherMode = new CTSMode(desCore);
		 holdback = 9;
		 // No padding in CTS
		 padding = null;
	} else if (mode.startsWith(STRINGS[13])) {
	    modeId = MODE_CFB;
	    // blockSize becomes the feedback size in bytes; for example, a suffix of 8 gives 1, and no
	    // suffix gives 8.
	    blockSize = parseFeedbackSize (_mode, STRINGS[13].length(), 8);
        CFBMode cfbMode = new CFBMode (blockSize);
        cfbMode.setBlockCipher(desCore);
        cipherMode = cfbMode;
	} else if (mode.startsWith(STRINGS[9])) {
	    modeId = MODE_OFB;
	    blockSize = parseFeedbackSize (_mode, STRINGS[9].length(), 8);
		OFBMode ofbMode = new OFBMode (blockSize);
		ofbMode.setCipher(desCore);
		cipherMode = ofbMode;
    } else if (mode.equals(STRINGS[8])) {
	    // PCBC, like ECB and CBC, later requires input lengths that are whole multiples of
	    // blockSize in runCipher.
	    modeId = MODE_PCBC;
		PCBCMode pcbcMode = new PCBCMode ();	
		pcbcMode.setCipher(desCore);
        cipherMode = pcbcMode;
    } else if (mode.equals(STRINGS[12])){
		// CTR is a counter mode, and engineInit always runs it in the encrypt direction.
		modeId = MODE_CTR;
		CtrMode ctrMode = new CtrMode();
		ctrMode.setCipher(desCore);
		cipherMode = ctrMode;
    } else
	    throw new NoSuchAlgorithmException (STRINGS [10] + _mode + STRINGS [16]);

    }

    /**
     * Parse a mode string to determine the feedback size, if any
     */
    private static int parseFeedbackSize(String mt, int offset, int blockBytes)
    throws NoSuchAlgorithmException {
        // No digits after the prefix returns blockBytes, the full 8-byte feedback.
        int length = mt.length();
        if (length <= offset)
            return blockBytes; // standard

        int x = 0;
        int fb = 0;
        try {
            x = Integer.valueOf (mt.substring (offset));
            // Bits are converted to bytes by shifting right 3; for example, 16 gives 2.
            fb = x >> 3;
        } catch (NumberFormatException e) {
            throw new NoSuchAlgorithmException (STRINGS [35] + mt + STRINGS [28]);
        }

        // Rejects sizes that are not positive, are not whole bytes, or are wider than the block:
        // 12 fails the modulo test, and 72 gives 9, which exceeds 8.
        if (x <= 0 || x % 8 != 0 || fb > blockBytes)
            throw new NoSuchAlgorithmException (STRINGS [36] + mt);

        return fb;
    }

    // Set the padding scheme
    @Override
    protected void engineSetPadding (String _padding)
    throws NoSuchPaddingException {
	if (_padding == null)
	    throw new NoSuchPaddingException (STRINGS [30]);

	// STRINGS[27] turns padding off; STRINGS[29] selects ISO10126Padding over 8-byte blocks.
	if (_padding.equalsIgnoreCase (STRINGS[27]))
	    padding = null;
	else if (_padding.equalsIgnoreCase(STRINGS[29])) {
	    padding = new ISO10126Padding (8);
	} else if (_padding.equalsIgnoreCase(STRINGS[1])) {
	    if (cipherMode != null &&
		     (modeId == MODE_CTR || modeId == MODE_CTS))
		{
		padding = null;
		throw new NoSuchPaddingException ((modeId == MODE_CTR ? STRINGS[12] : STRINGS[11]) + STRINGS[26]);
		}
	} else 
    throw new NoSuchPaddingException (STRINGS [31] + _padding + STRINGS [28]);
    }

    /**
     * @see javax.crypto.CipherSpi#engineGetBlockSize()
     */
    @Override
    protected int engineGetBlockSize () {
        // Reports 8 even when blockSize holds a smaller CFB or OFB feedback size.
        return 8;
    }

    /**
     * @see javax.crypto.CipherSpi#engineGetOutputSize(int)
     */
    @Override
    protected int engineGetOutputSize (int inputLen) {
        // Counts buffered bytes together with the new input.
        int count = bufferedCount + inputLen;

        // Without padding, or when decrypting, the plain count is returned, since unpadding can
        // only shrink the result.
        if (padding == null)
            return count;
        else if (decrypting)
            return count;
        else if (blockSize != 8) { // reduced feedback size
            // Reduced feedback pads out to the end of the current 8-byte block; with tailRemaining
            // 8 and count 10, r is 2 and the result is 16.
            if (count < tailRemaining)
                return tailRemaining;
            else {
                int r = (count - tailRemaining) % 8;
                return count + (8 - r);
            }
        } else
            return count + padding.padLength (count);
    }

    /**
     * @see javax.crypto.CipherSpi#engineGetIV()
     */
    @Override
    protected byte[] engineGetIV () {
        // ECB has no IV; every other mode object is cast to FeedbackCipher, so each one must
        // implement it.
        if (modeId == MODE_ECB)
            return null;
        else
          return ((FeedbackCipher)cipherMode).getIV ();
    }

    /**
     * @see javax.crypto.CipherSpi#engineGetParameters()
     */
    @Override
    protected AlgorithmParameters engineGetParameters () {
        if (modeId == MODE_ECB)
            return null;

        byte[] iv = engineGetIV ();
        if (iv == null)
            return null;

	IvParameterSpec spec = new IvParameterSpec(iv);
	AlgorithmParameters result;
	try {
	    // The lookup uses the algorithm name in STRINGS[6] and the provider name in STRINGS[4],
	    // and wraps the returned IV in those parameters.
	    result = AlgorithmParameters.getInstance(STRINGS[6],
						     STRINGS[4]);
	} catch (NoSuchAlgorithmException ex) {
	    // This is never supposed to happen
	    throw new RuntimeException(STRINGS[7]);
	} catch (NoSuchProviderException ex) {
	    // Not likely to happen
	    throw new RuntimeException(STRINGS[7]);
	}
	try {
	    result.init(spec);
	} catch (InvalidParameterSpecException ex) {
	    // Shouldn't happen
	    throw new RuntimeException(STRINGS[5]);
	}
	return result;
    }
    
    /**
     * @see javax.crypto.CipherSpi#engineInit(int, java.security.Key, java.security.SecureRandom)
     */
    @Override
    protected void engineInit (int _opmode, Key _key, SecureRandom _sr)
	throws InvalidKeyException {
	
	// Without parameters, decryption or unwrapping is allowed only in ECB, because no IV can be
	// supplied here.
	if (_opmode == Cipher.DECRYPT_MODE || _opmode == Cipher.UNWRAP_MODE) {
	    if (modeId != MODE_ECB)
		throw new InvalidKeyException (STRINGS [22]);
	    decrypting = true;
	} else {
	    decrypting = false; //confirms this instance is decrypting or encrypting   
	}
	if (_key == null)
	    throw new NullPointerException ();
	//reset all relevant attributes

		bufferedCount = 0;
		// Zeroing both counters discards any partial data left from an earlier operation.
		tailRemaining = 8;

		if (modeId == MODE_ECB) {
			// ECB takes the key alone; the core runs forward when encrypting and backward when
			// decrypting.
			cipherMode.setKey(_key);
			desCore.setMode(!decrypting);
		} else {
			// default behavior: set a random IV:
			if (modeId == MODE_CTR)
				// setup params for CTR mode:
				decrypting = false;
			// This branch is reached only when encrypting, so the CFB and OFB modes need no
			// forward override here, unlike the parameter form.
			byte[] iv = new byte[8];
			if (_sr == null)
				_sr = new SecureRandom(); // Don't care about the seed
			// A fresh 8-byte random IV is drawn; a new SecureRandom is used when none is given.
			_sr.nextBytes(iv);
			IvParameterSpec ivps = new IvParameterSpec(iv);
			try {
				cipherMode.setKey(_key, ivps);
				desCore.setMode(!decrypting);
			} catch (InvalidAlgorithmParameterException ignore) {
			} // won't occur
		}
    }
    
    /**
     * @see javax.crypto.CipherSpi#engineInit(int, java.security.Key, java.
     *      security.spec.AlgorithmParameterSpec, java.security.SecureRandom)
     */
    @Override
    protected void engineInit (int _opmode, Key _key,
		       AlgorithmParameterSpec _params, SecureRandom _sr)
	throws InvalidKeyException, InvalidAlgorithmParameterException {

	IvParameterSpec iv = null;
	if (_opmode == Cipher.DECRYPT_MODE || _opmode == Cipher.UNWRAP_MODE) {
	    // Non-ECB decryption cannot proceed without an IV, so params must be present.
	    if (modeId != MODE_ECB && _params == null)
		throw new InvalidAlgorithmParameterException (STRINGS [22]);
	    decrypting = true;
	} else {
	    decrypting = false;		//confirms this instance is decrypting or encrypting
	}
	if (_key == null)
	    throw new NullPointerException ();
	//reset all relevant attributes
	bufferedCount = 0;
	tailRemaining = 8;
	if (modeId == MODE_ECB) {
	    cipherMode.setKey(_key);
	    desCore.setMode(!decrypting);
	} else {
		// CTR produces its output the same way in both directions, so it is keyed as an encryptor
		// even for decryption.
		if (modeId == MODE_CTR)
			// setup params for CTR mode:
			decrypting = false;
	    if (_params != null) {
		// Only IvParameterSpec is accepted; any other spec type is rejected with the message in
		// STRINGS[0].
		if (!(_params instanceof IvParameterSpec))
		    throw new InvalidAlgorithmParameterException (STRINGS[0]);
		iv = (IvParameterSpec)_params;
		cipherMode.setKey(_key, iv);
          // CFB and OFB use only the forward DES operation in both directions, so the core is
          // forced into encrypt mode.
          if (modeId == MODE_CFB || modeId == MODE_OFB) {
              desCore.setMode(true);
          } else {
              desCore.setMode(!decrypting);
          }
	    } else { 
	        // no IV given: use a random one if a source of randomness is given
	        if (_sr == null) {
	            // With neither an IV nor a randomness source, the mode object is keyed without an
	            // IV.
	            cipherMode.setKey(_key);
                if (modeId == MODE_CFB || modeId == MODE_OFB) {
                    desCore.setMode(true);
                } else {
                    desCore.setMode(!decrypting);
                }
	        } else {
                // With a randomness source but no IV, an 8-byte random IV is generated and used.
                byte[] blankIV = new byte[8];
                _sr.nextBytes(blankIV);
                IvParameterSpec ivps = new IvParameterSpec(blankIV);
                cipherMode.setKey(_key, ivps);
                if (modeId == MODE_CFB || modeId == MODE_OFB) {
                    desCore.setMode(true);
                } else {
                    desCore.setMode(!decrypting);
                }
	        }
	    }
	}
    }

    /**
     * @see javax.crypto.CipherSpi#engineInit(int, java.security.Key,
     *      java.security.AlgorithmParameters, java.security.SecureRandom)
     */
    @Override
    protected void engineInit (int _opmode, Key _key,
		       AlgorithmParameters _aparams, SecureRandom _sr)
	throws InvalidKeyException, InvalidAlgorithmParameterException
    {
	IvParameterSpec params = null;
	if (_aparams != null) {
	    try {
		// The parameters are converted to an IvParameterSpec; a null _aparams passes null on,
		// which the spec form treats as "no IV".
		params = _aparams.getParameterSpec (IvParameterSpec.class);
	    } catch (InvalidParameterSpecException ex) {
		throw new InvalidAlgorithmParameterException (STRINGS[0]);
	    }
	}

    	engineInit (_opmode, _key, params ,_sr);
    }

    /**
     * @see javax.crypto.CipherSpi#engineUpdate(java.lang.byte[], int, int)
     */
    @Override
    protected byte[] engineUpdate (byte[] _in, int _off,int _len) {
	byte[] out = null;
	try {
	    // Sized by engineGetOutputSize and trimmed below to the bytes actually produced.
	    byte[] tmpOut = new byte[engineGetOutputSize (_len)];
	    int ol = engineUpdate (_in, _off, _len, tmpOut, 0);
	    if (ol == tmpOut.length)
		out = tmpOut;
	    else {
		out = new byte[ol];
		System.arraycopy (tmpOut, 0, out, 0, ol);
	    }

	} catch (ShortBufferException ex) {
	    // Should not occur
	}
	return out;
    }

    /**
     * @see javax.crypto.CipherSpi#engineUpdate(java.lang.byte[], int, int,
     *      java.lang.byte[], int)
     */
    @Override
    protected int engineUpdate(byte[] in, int inOff, int inLen,
			       byte[] out, int outOff)
	throws ShortBufferException {

	// Bytes available this call: buffered bytes plus new input, minus the CTS holdback.
	int remaining = bufferedCount + inLen - holdback;
	// When decrypting with padding, the last 8 bytes are kept back so that doFinal can remove the
	// padding.
	if (padding != null && decrypting)
	    remaining -= 8;

        // Rounds down to whole units; for example, 3 buffered plus 20 new gives 23 and processes
        // 16, or 0 when the total is not positive.
        int fullBlocks = (remaining > 0) ? remaining - (remaining % blockSize) : 0;

	// The size check happens before any state changes, so a too-small buffer leaves the buffered
	// data intact.
	if (out == null || out.length - outOff < fullBlocks) {
	    throw new ShortBufferException (STRINGS [34] + fullBlocks + STRINGS [33]);
	}

	if (fullBlocks != 0) {
	    byte[] block = new byte[fullBlocks];

	    // Splits the work between buffered bytes and new input; with 3 buffered and 16 to process,
	    // 3 come from inputBuffer and 13 from in.
	    int uFullBlocks = fullBlocks - bufferedCount;
	    int bBlocks = bufferedCount;
	    // When fewer bytes are processed than are buffered, only the front of inputBuffer is used
	    // and no new input is consumed.
	    if (uFullBlocks < 0) { // Use only internal buffer
		uFullBlocks = 0;
		bBlocks = fullBlocks;
	    }

	    if (bufferedCount != 0)
		System.arraycopy (inputBuffer, 0, block, 0, bBlocks);
	    if (uFullBlocks > 0)
		System.arraycopy (in, inOff, block, bBlocks, uFullBlocks);
       
	    try {
          if (decrypting) {
              cipherMode.decrypt (block, 0, fullBlocks, out, outOff);
          } else {
              cipherMode.encrypt (block, 0, fullBlocks, out, outOff);
          }
	    } catch (IllegalBlockSizeException ibse) {
            // should never happen.
	    }

	    // Update tail information for reduced feedback sizes
	    if (blockSize != 8) {
    		// Advances the position within the 8-byte block: from 8, processing 3 leaves 5; then
    		// processing 12 gives r = (12 - 5) % 8 = 7, so tailRemaining is 1.
    		if (fullBlocks < tailRemaining) 
	    	    tailRemaining -= fullBlocks;
		else {
        	    int r = (fullBlocks - tailRemaining) % 8;
		    tailRemaining = 8 - r;

		}	
	    }

	    inLen -= uFullBlocks;
	    inOff += uFullBlocks;		
	    outOff += fullBlocks;
	    // Removes the consumed buffered bytes; any that remain are shifted to the front of
	    // inputBuffer.
	    bufferedCount -= bBlocks;
	    if (bufferedCount > 0)
		System.arraycopy (inputBuffer, bBlocks, inputBuffer, 0, bufferedCount);
	}

	// Leftover new input is appended after the bytes still buffered, for example the 7 of 23 in
	// the trace above.
	if (inLen > 0) { //buffer any remaining bytes
	    	System.arraycopy (in, inOff, inputBuffer, bufferedCount, inLen);
	} 
	bufferedCount+=inLen;
	return (fullBlocks<0)?0:fullBlocks;
    }

    /**
     * @see javax.crypto.CipherSpi#engineDoFinal(java.lang.byte[], int, int)
     */
    @Override
    protected byte[] engineDoFinal(byte[] _in, int _offset, int _len)
    throws IllegalBlockSizeException, BadPaddingException {
        byte[] out = null;
        try {
            // The worst-case size is used, and the array is trimmed if doFinal produced less.
            byte[] tmpOut = new byte[engineGetOutputSize (_len)];
            int ol = engineDoFinal (_in, _offset, _len, tmpOut, 0);
            if (ol < tmpOut.length) {
                out = new byte[ol];
                if (ol != 0)
                    System.arraycopy (tmpOut, 0, out, 0, ol);
            } else
                out = tmpOut;

        } catch (ShortBufferException ex) {
            // Should not occur
        }
        return out;
    }

    /**
     * @see javax.crypto.CipherSpi#engineDoFinal(java.lang.byte[],int,int,
     *      java.lang.byte[],int)
     */
    @Override
    protected int engineDoFinal(byte[] _in, int _offset, int _len,
			byte[] _out, int _outOfs)
	throws IllegalBlockSizeException, ShortBufferException,
	BadPaddingException {
        // Everything still to process: carried bytes plus the final input.
        int rem = bufferedCount + _len; // Total remaining including 'in'
        int neededSpace = rem;
        int padLen = 0;
        // For reduced feedback, padLen fills out the 8-byte block: from 8 with rem 5,
        // tailRemaining and padLen become 3; with rem 11, r is 3 and padLen is 5.
        if (blockSize != 8) { // reduced feedback size
            if (rem < tailRemaining) {
                tailRemaining -= rem;
            } else {
                int r = (rem - tailRemaining) % 8;
                tailRemaining = 8 - r;
            }
	        padLen = tailRemaining;
        } else if (padding != null)
            padLen = padding.padLength (rem);

        // A padded decryption that ends partway through an 8-byte block cannot be unpadded, so it
        // is rejected.
        if (tailRemaining > 0 && tailRemaining != 8) {
            if (padding != null && decrypting)
                throw new IllegalBlockSizeException (STRINGS [17]);
        }

        // Only padded encryption grows the output; with rem 13 and padLength 3, 16 bytes are
        // needed.
        if (!decrypting && padding != null) 
            neededSpace += padLen; //padding appended to encrypted output

	    // For padded decryption the check is skipped here and made again after unpadding, when the
	    // true length is known.
	    if (_out == null || ((_out.length - _outOfs) < neededSpace) &&
            !(decrypting && padding != null)
	    ) {
	        throw new ShortBufferException (STRINGS [20] + (_out.length - _outOfs) + STRINGS [21] + neededSpace + STRINGS [19]);
	    }
        byte[] tmp = null;
	    byte[] dataPad = null;
        int outLen;
	    // The input is built directly in a padded array sized neededSpace, and padWithLen writes
	    // padLen bytes starting at offset rem.
	    if (padding != null && !decrypting) {
            // use the padded data array to avoid a copy in the crypto code.
            dataPad = new byte[neededSpace];
            if (bufferedCount != 0)
                System.arraycopy (inputBuffer, 0, dataPad, 0, bufferedCount);
            if (_len != 0)
                System.arraycopy (_in, _offset, dataPad, bufferedCount, _len);
            padding.padWithLen (dataPad, rem, padLen);
		    outLen = runCipher (dataPad, 0, _out, _outOfs, neededSpace);
        } else {
            // if we have padding and this is a decrypt we need to get the
            // decrypted data first and then remove the padding. In the
            // event that we dont have padding, we pass the data directly
            // to run cipher.
            byte[] target = _out;
            int targetOfs = _outOfs;
            // Padded decryption goes to a temporary array first, because the padding must be
            // stripped before anything reaches _out.
            if (padding != null) {
                tmp = new byte[rem];
                target = tmp;
                targetOfs = 0;
            }
	        // With nothing buffered, _in is passed straight through without copying.
	        if (bufferedCount == 0)
	            outLen = runCipher (_in, _offset, target, targetOfs, _len);
	        else {
	            byte[] data = new byte[rem];
	            System.arraycopy (inputBuffer, 0, data, 0, bufferedCount);
		        if (_len != 0)
        	        System.arraycopy (_in, _offset, data, bufferedCount, _len);
		        outLen = runCipher (data, 0, target, targetOfs, rem);
            }
        }

        if (decrypting && padding != null){
            int nUnpadded;
            // unpad returns the unpadded length, or a negative value for bad padding, which
            // becomes BadPaddingException.
            if ((nUnpadded = padding.unpad(tmp, 0, outLen)) < 0)
                throw new BadPaddingException (STRINGS [18]);
            outLen = nUnpadded;
	        if (_out.length - _outOfs < outLen)
	            throw new ShortBufferException (STRINGS [20] + (_out.length - _outOfs) + STRINGS [21] + outLen + STRINGS [19]);
		    for ( int i= 0 ; i< outLen; i++)
			    _out[_outOfs+i]= tmp[i];
	    }
	    // reset Cipher to state established by init. This should avoid
	    // any potential reference to an IV that failed decryption.
	    bufferedCount = 0;
	    tailRemaining = 8;
	    if (modeId != MODE_ECB)
            ((FeedbackCipher)cipherMode).reset ();

	    return outLen;
    }

    /*
     * Utility methods for running the real crypto, after any required padding
     * and buffering is done.
     */
    private int runCipher (byte[] _in, int _offset, byte[] _out, int _ofs, int _ilen)
	throws IllegalBlockSizeException {

	// Null input or zero length returns 0 without calling the mode.
	if (_in == null || _ilen == 0)
	    return 0;

	// ECB, CBC and PCBC need whole blocks; CFB, OFB, CTR and CTS accept any length.
	if (modeId != MODE_CFB && modeId != MODE_OFB && modeId != MODE_CTR
        && modeId != MODE_CTS)
        {
	    // The message differs by whether padding is set: STRINGS[23] with padding, STRINGS[24]
	    // without.
	    if (_ilen % blockSize != 0) {
		if (padding != null) {
            throw new IllegalBlockSizeException (STRINGS [23] + blockSize + STRINGS [25]);
		} else
            throw new IllegalBlockSizeException (STRINGS [24] + blockSize + STRINGS [25]);
		
	    }
	}
    if (decrypting) {
      cipherMode.decryptFinal (_in, _offset, _ilen, _out, _ofs);
    } else {
      cipherMode.encryptFinal (_in, _offset, _ilen, _out, _ofs);
    }

	 // The result is the input length; every mode path here returns as many bytes as it takes in.
	 return _ilen;
    }

    /**
     * @see javax.crypto.CipherSpi#engineGetKeySize(java.security.Key)
     */
    @Override
    protected int engineGetKeySize (Key _key) throws InvalidKeyException {
	// Only an 8-byte encoding is accepted, and the reported size is 56 bits.
	if (_key.getEncoded ().length != 8)
	    throw new InvalidKeyException (); // implementation specific
	return 56;
    }

    /**
     * @see javax.crypto.CipherSpi#engineWrap(java.security.Key)
     */
    @Override
    protected byte[] engineWrap(Key _key) throws IllegalBlockSizeException,
    InvalidKeyException {
        byte[] wrappedKey = null;
        try {
            byte[] encodedKey = _key.getEncoded ();
            // A missing or empty encoding is refused before any encryption takes place.
            if (encodedKey == null || encodedKey.length == 0)
                throw new InvalidKeyException (STRINGS [32]);
            else
                wrappedKey = engineDoFinal (encodedKey, 0, encodedKey.length);
        } catch (BadPaddingException badpe) {
            // should not happen;
        }
        return wrappedKey;
    }

    /**
     * @see javax.crypto.CipherSpi#engineUnwrap(byte[], java.lang.String, int)
     */
    @Override
    protected Key engineUnwrap(byte[] _wrappedKey, String _wrappedKeyAlgorithm,
    		int _wrappedKeyType) throws InvalidKeyException, NoSuchAlgorithmException {
        byte[] encodedKey = null;
        Key key = null;
        try {
            // Padding or length failures during decryption are both reported as
            // InvalidKeyException.
            encodedKey = engineDoFinal (_wrappedKey, 0, _wrappedKey.length);
        } catch (BadPaddingException badpe) {
            throw new InvalidKeyException ();
        } catch (IllegalBlockSizeException bsize) {
            throw new InvalidKeyException ();
        }

        // The decrypted bytes are rebuilt into a key of the requested type and algorithm; any
        // other type code returns null.
        switch (_wrappedKeyType) {
        case Cipher.SECRET_KEY:
            key = ConstructKeys.secretKeyFrom (encodedKey, _wrappedKeyAlgorithm);
            break;
        case Cipher.PRIVATE_KEY:
            key = ConstructKeys.privateKeyFrom (encodedKey, _wrappedKeyAlgorithm);
            break;
        case Cipher.PUBLIC_KEY:
            key = ConstructKeys.publicKeyFrom (encodedKey, _wrappedKeyAlgorithm);
            break;
        default: 
        }
        return key;
    }

    /**
     * Message and name table used throughout the class, filled once by the static block below.
     */
    private final static String[] STRINGS;
    static {
        // Thirty-seven slots, indexed 0 through 36.
        String[] strArray = new String [36+1];
        int index = 0;
        String str = "";
        int last = -1, mask = 63;
        decoding:
        while (true) {
            // Each pass transforms the current string str one character at a time.
            char tmpchr[] = str.toCharArray();
            int tmplen = tmpchr.length;
            for (int i=0; i<tmplen; i++) {
                // Each character is XORed with one of five masks chosen by its position modulo 5.
                switch (i%5) {
                    case 0:
                        mask = 37;
                        break;
                    case 1:
                        mask = 10;
                        break;
                    case 2:
                        mask = 27;
                        break;
                    case 3:
                        mask = 54;
                        break;
                    default:
                        mask = 7;
                }
                tmpchr[i] = (char)(tmpchr[i] ^ mask);
            }
            // The result is interned and stored at the current index.
            strArray[index] = (new String(tmpchr).intern());

            // The switch on last picks the next index and string: last starts at -1, so the
            // default case comes first and index 0 is filled before it; each case k then sets
            // index k + 2, filling 1 through 36 in order, and case 35 ends the loop.
            switch (last) {
                case 0:
                    index = 2;
                    str = "";
                    last = 1;
                    break;
                case 1:
                    index = 3;
                    str = "";
                    last = 2;
                    break;
                case 2:
                    index = 4;
                    str = "";
                    last = 3;
                    break;
                case 3:
                    index = 5;
                    str = "";
                    last = 4;
                    break;
                case 4:
                    index = 6;
                    str = "";
                    last = 5;
                    break;
                case 5:
                    index = 7;
                    str = "";
                    last = 6;
                    break;
                case 6:
                    index = 8;
                    str = "";
                    last = 7;
                    break;
                case 7:
                    index = 9;
                    str = "";
                    last = 8;
                    break;
                case 8:
                    index = 10;
                    str = "";
                    last = 9;
                    break;
                case 9:
                    index = 11;
                    str = "";
                    last = 10;
                    break;
                case 10:
                    index = 12;
                    str = "";
                    last = 11;
                    break;
                case 11:
                    index = 13;
                    str = "";
                    last = 12;
                    break;
                case 12:
                    index = 14;
                    str = "";
                    last = 13;
                    break;
                case 13:
                    index = 15;
                    str = "";
                    last = 14;
                    break;
                case 14:
                    index = 16;
                    str = "";
                    last = 15;
                    break;
                case 15:
                    index = 17;
                    str = "";
                    last = 16;
                    break;
                case 16:
                    index = 18;
                    str = "";
                    last = 17;
                    break;
                case 17:
                    index = 19;
                    str = "";
                    last = 18;
                    break;
                case 18:
                    index = 20;
                    str = "";
                    last = 19;
                    break;
                case 19:
                    index = 21;
                    str = "";
                    last = 20;
                    break;
                case 20:
                    index = 22;
                    str = "";
                    last = 21;
                    break;
                case 21:
                    index = 23;
                    str = "";
                    last = 22;
                    break;
                case 22:
                    index = 24;
                    str = "";
                    last = 23;
                    break;
                case 23:
                    index = 25;
                    str = "";
                    last = 24;
                    break;
                case 24:
                    index = 26;
                    str = "";
                    last = 25;
                    break;
                case 25:
                    index = 27;
                    str = "";
                    last = 26;
                    break;
                case 26:
                    index = 28;
                    str = "";
                    last = 27;
                    break;
                case 27:
                    index = 29;
                    str = "";
                    last = 28;
                    break;
                case 28:
                    index = 30;
                    str = "";
                    last = 29;
                    break;
                case 29:
                    index = 31;
                    str = "";
                    last = 30;
                    break;
                case 30:
                    index = 32;
                    str = "";
                    last = 31;
                    break;
                case 31:
                    index = 33;
                    str = "";
                    last = 32;
                    break;
                case 32:
                    index = 34;
                    str = "";
                    last = 33;
                    break;
                case 33:
                    index = 35;
                    str = "";
                    last = 34;
                    break;
                case 34:
                    index = 36;
                    str = "";
                    last = 35;
                    break;
                case 35:
                    break decoding;
                default:
                    index = 1;
                    str = "";
                    last = 0;
            }
        }
        // The filled array is published only after every slot has been written.
        STRINGS = strArray;
    }
}
