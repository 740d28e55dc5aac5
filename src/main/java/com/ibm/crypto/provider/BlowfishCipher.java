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
 * Blowfish cipher implementation. The cipher runs the Blowfish engine
 * through a selectable mode engine and an optional padding mechanism.
 */
public final class BlowfishCipher extends CipherSpi implements KeyAgreementMarker {

/**
 * Constructs a blowfish cipher object.
 */

	public BlowfishCipher() {
	
		if (!IBMJCE.isVerified(getClass())) {
			throw new SecurityException(strings[0]);
		}
		try {
			initCore();
			blockSize = 8;
			buffer = new byte[blockSize + blockSize];
			modeIndex = MODE_ECB;
			EcbMode mode = new EcbMode();
			mode.setDelegate(core);
			modeEngine = mode;
			padding = new PKCS5Padding();
		} catch (NoSuchAlgorithmException ex) {
			// ignored
		}
	}

/**
 * Constructs a blowfish cipher object using the mode and padding
 * arguments.
 * @param modeName Cipher mode for this cipher
 * @param paddingName Padding mechanism used in this cipher
 * @exception NoSuchAlgorithmException If the mode name is not a valid
 *       algorithm name.
 * @exception NoSuchPaddingException If a padding scheme is requested that
 *       isn't recognized by the Cipher.
 */
	public BlowfishCipher(String modeName, String paddingName) 
		throws NoSuchAlgorithmException, NoSuchPaddingException  {
		if (!IBMJCE.isVerified(getClass())) {
			throw new SecurityException(strings[0]);
		}
		initCore();
		blockSize = 8;
		buffer = new byte[blockSize + blockSize];
		// in/out pad buffer
		if(modeName.equalsIgnoreCase(strings[15])) {
			modeIndex = MODE_ECB;
			EcbMode mode = new EcbMode();
			mode.setDelegate(core);
			modeEngine = mode;
		}
		else {
			engineSetMode(modeName);
		}
		if(paddingName.equalsIgnoreCase(strings[9]))
			padding = new PKCS5Padding();
		else
			engineSetPadding(paddingName);
	}

/**
 * Creates the underlying Blowfish engine.
 */
	private void initCore() {
		core = new BlowfishEngine();
	}

	/**
	 * Sets the mode and creates the matching mode engine.
	 * @param m A Cipher mode name
	 * @exception NoSuchAlgorithmException if the mode isn't known
	 *	by the Cipher implementation.
	 */
	@Override
	protected void engineSetMode(String m)
		throws NoSuchAlgorithmException {
		if(m == null) 
			throw new NoSuchAlgorithmException(strings[18]);
		String mode = m.toUpperCase(Locale.ENGLISH);
		if (mode.equals(strings[15])) {
			return;
		}
		else if (mode.equals(strings[19])) {
			modeIndex = MODE_CBC;
			CBCMode cbc = new CBCMode();
			cbc.setCipher(core);
			modeEngine = cbc;
		}
		else if (mode.equals(strings[3])) {
			modeIndex = MODE_CTS;
			modeEngine = new CTSMode(core);
			// cts save last block bytes
			tailSize = 9;
			padding = null; // Set padding to null
		}
		else if (mode.startsWith(strings[17])) {
			modeIndex = MODE_CFB;
			// CFB mode handles n-bit (N of CFBN) feedback
			blockSize = parseModeBits(m, strings[17].length(), 8);

			CFBMode cfb = new CFBMode(blockSize);
			cfb.setBlockCipher(core);
			modeEngine = cfb;
		}
		else if (mode.startsWith(strings[14])) {
			modeIndex = MODE_OFB;
			// OFB mode handles n-bit (N of OFBN) feedback
			blockSize = parseModeBits(m, strings[14].length(), 8);

			OFBMode ofb = new OFBMode(blockSize);
			ofb.setCipher(core);
			modeEngine = ofb;
		}
		else if (mode.equals(strings[13])) {
			modeIndex = MODE_PCBC;
			PCBCMode pcbc = new PCBCMode();
			pcbc.setCipher(core);
			modeEngine = pcbc;
		}
		else if (mode.equals(strings[4])) {
			modeIndex = MODE_CTR;
			CtrMode ctr = new CtrMode();
			ctr.setCipher(core);
			modeEngine = ctr;
		} else {
			// Throw an exception if the mode value is not recognized
			throw new NoSuchAlgorithmException(strings[16] + m + strings[12]);
		}
	}
	
	// Parses the bit count after the mode prefix and returns it in bytes
	private static int parseModeBits(String m, int prefixLen, int defaultBytes)
		throws NoSuchAlgorithmException {
		int nbits = defaultBytes;
		if(m.length() > prefixLen) {
			try {
				nbits = Integer.valueOf(m.substring(prefixLen));
			}
			catch (NumberFormatException e) {
				throw new NoSuchAlgorithmException(strings[34] + m + strings[6]);
			}
			if(nbits <= 0 || nbits % 8 != 0 || (nbits >> 3) > defaultBytes) {
				throw new NoSuchAlgorithmException(strings[35] + m);
			}
			nbits >>= 3;
		}
		return nbits;
	}

/**
 * Sets the padding mechanism used in this cipher.
 * @param padName Registered name of the padding mechanism
 * @exception NoSuchPaddingException If a padding scheme is requested that
 *      isn't recognized by the Cipher.
 */
	@Override
	protected void engineSetPadding(String padName) throws NoSuchPaddingException {
		if(padName == null)
			throw new NoSuchPaddingException(strings[5]);
		if(padName.equalsIgnoreCase(strings[1])){
			padding = null;
		}
		else
		if(padName.equalsIgnoreCase(strings[8]))
			padding = new ISO10126Padding(8);
		else
		if(padName.equalsIgnoreCase(strings[9])){
			// Padding is not accepted in CTR or CTS mode
			if ( (modeEngine != null) && 
				 ( (modeIndex == MODE_CTR) || (modeIndex == MODE_CTS) ) ) {
				padding = null;
				throw new NoSuchPaddingException( ( (modeIndex == MODE_CTR) ? 
								strings[4] : strings[3])
								+ strings[2]);
			}
		}
		else
			throw new NoSuchPaddingException(strings[7] + padName + strings[6]);
	}
 
/**
 * Return the block size of the cipher.
 */
	@Override
	protected int engineGetBlockSize(){
		return 8;
	}

/**
 * Return the max output size for the given input size.
 * Include pad byte count in padded encryptions. During
 * decryption no pad byte count is added.
 */
	@Override
	protected int engineGetOutputSize(int inputLen) {
		int size = bufferedCount + inputLen;
		if(padding == null)
			return size;
		if(decrypting)
			return size;
		if (blockSize != 8) {
			// Special case for block ciphers that allow byte-oriented
			// encryption (ie, CFB, OFB, and CTR)
			if (size < padRemaining) {
				return padRemaining;
			} else {
				return size + 8 - ((size - padRemaining) % 8);
			}
		} else {
			return size + padding.padLength(size);
		}
	}
	
/**
 * Returns the initialization vector of the mode engine, or null
 * in ECB mode.
 * @return the initialization vector for this cipher
 */
	@Override
	protected byte[] engineGetIV(){
		if(modeIndex == MODE_ECB)
			return null;
		return ((FeedbackCipher)modeEngine).getIV();
	}
	
/**
 * Returns the parameters used with this cipher, built from the IV.
 * Returns null in ECB mode or when no IV is available.
 */
	@Override
	protected AlgorithmParameters engineGetParameters(){
		AlgorithmParameters ap = null;
		if(modeIndex == MODE_ECB)
			return ap;
		byte[] iv = engineGetIV();
		if(iv == null)
			return ap;
		IvParameterSpec ivParams = new IvParameterSpec(iv);
		try	{
			ap = AlgorithmParameters.getInstance(strings[21],strings[20]);
		}
		catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(strings[23]);
		}
		catch (NoSuchProviderException e) {
			throw new RuntimeException(strings[23]);
		}
		try
		{
			ap.init(ivParams);
		}
		catch (InvalidParameterSpecException e) {
			throw new RuntimeException(strings[22]);
		}
		return ap;
	}
	
/**
 * Initialize the cipher object prior to performing a cipher operation.
 * @param opmode The operation mode (encrypt, decrypt, wrap or unwrap).
 * @param key The Key for use in the cipher operation.
 * @param random A source of randomness
 */          
	@Override
	protected void engineInit(int opmode, Key key, SecureRandom random)
		throws InvalidKeyException {

		if ((opmode == Cipher.DECRYPT_MODE) || (opmode == Cipher.UNWRAP_MODE)) {
			if( modeIndex != MODE_ECB ) {
				// Do not allow use without algorithm parameters
				throw new InvalidKeyException(strings[33]);
			}
			decrypting = true;
		} else {
			decrypting = false;
		}
		if( key == null) {
			throw new InvalidKeyException(strings[32]);
		}
		bufferedCount = 0;
		padRemaining = 8;			
		if(modeIndex == MODE_ECB) {
			modeEngine.setKey(key);
		}
		else {
			// CTR mode always runs the engine in the encrypt direction
			if( modeIndex == MODE_CTR) {
				decrypting = false;
			}
			byte[] iv = new byte[8];
			if(random == null)
				random = new SecureRandom();
			random.nextBytes(iv);
			IvParameterSpec ivp = new IvParameterSpec(iv);
			try {
				modeEngine.setKey(key, ivp);
			}
			catch (InvalidAlgorithmParameterException ex) {
				// ignored
			}
		}
	}

/**
 * Initialize the cipher object prior to performing a cipher operation.
 * @param opmode The operation mode (encrypt, decrypt, wrap or unwrap).
 * @param key The Key for use in the cipher operation.
 * @param params Optional AlgorithmParameterSpec used to initialize
 * 		the cipher mode engine and cipher.
 * @param random A source of randomness.
 * @exception InvalidKeyException If the key is not supported
 *		by the cipher.
 * @exception InvalidAlgorithmParameterException If the params are
 *		not supported by the cipher.
 */
	@Override
	protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
		throws InvalidKeyException, InvalidAlgorithmParameterException {

		if ((opmode == Cipher.DECRYPT_MODE) || (opmode == Cipher.UNWRAP_MODE)) {
			if((modeIndex != MODE_ECB) && (params == null)) {
				// Do not allow use without algorithm parameters
				throw new InvalidAlgorithmParameterException(strings[33]);
			}
			decrypting = true;
		}
		else
			decrypting = false;
		
		if( key == null) {
			throw new InvalidKeyException(strings[32]);
		}
		bufferedCount = 0;
		padRemaining = 8;			
		if(modeIndex == MODE_ECB) {
			modeEngine.setKey(key);
		}
		else {
			// CTR mode always runs the engine in the encrypt direction
			if( modeIndex == MODE_CTR) {
				decrypting = false;
			}
			if(params != null){
				if(!(params instanceof IvParameterSpec))
					throw new InvalidAlgorithmParameterException(strings[10]);
				modeEngine.setKey(key, params);
			}
			else {
				if (random == null) {
					modeEngine.setKey(key);
				}
				else {
					byte[] iv = new byte[8];
					random.nextBytes(iv);
					IvParameterSpec ivp = new IvParameterSpec(iv);
					modeEngine.setKey(key, ivp);
				}
			}
		}
	}

/**
 * Initialize the cipher object prior to performing a cipher operation.
 * @param opmode The operation mode (encrypt, decrypt, wrap or unwrap).
 * @param key The Key for use in the cipher operation.
 * @param params Optional AlgorithmParameters used to initialize
 *		the cipher mode engine and cipher.
 * @param random A source of randomness.
 * @exception InvalidKeyException If the key is not supported
 *		by the cipher.
 * @exception InvalidAlgorithmParameterException If the params are
 *		not supported by the cipher.
 */
	@Override
	protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
		throws InvalidKeyException, InvalidAlgorithmParameterException {
		AlgorithmParameterSpec pSpec = null;
		if(params != null)	{
			try {
				pSpec = params.getParameterSpec(IvParameterSpec.class);
			}
			catch (InvalidParameterSpecException e1) {
				throw new InvalidAlgorithmParameterException(strings[10]);
			}
		}
		engineInit(opmode, key, pSpec, random);
	}
	
/**
 * Continue a cipher operation with more data and return the output
 * produced so far.
 * @param dataIn A byte[] containing the data to process.
 * @param offset The offset into dataIn where the data begins.
 * @param len The length of the data to process.
 * @return the processed bytes, or null if the output buffer was too short
 */
	@Override
	protected byte[] engineUpdate(byte[] dataIn, int offset, int len)
	{
		byte[] tempOut = null;
		try
		{
			tempOut = new byte[engineGetOutputSize(len)];
			int updatedLen = engineUpdate(dataIn, offset, len, tempOut, 0);
			if(updatedLen == tempOut.length)
				return tempOut;
			byte[] returnOut = new byte[updatedLen];
			System.arraycopy(tempOut, 0, returnOut, 0, updatedLen);
			return returnOut;
		}
		catch(ShortBufferException e){
			return null;
		}
	}
	
/**
 * Continue a cipher operation with more data.
 * @param dataIn The data to process.
 * @param offset The offset into dataIn where the data begins.
 * @param len The length of the data to process.
 * @param dataOut The buffer receiving the output.
 * @param outOffset The offset into dataOut where the output is to begin.
 * @exception ShortBufferException If the output doesn't fit into
 *      the output buffer.
 */
	@Override
	protected int engineUpdate(byte[] dataIn, int offset, int len, byte dataOut[], int outOffset)
		throws ShortBufferException {

		int totalLen = bufferedCount + len;
		// Keep at least tailSize bytes buffered (9 in CTS mode, else 0).
		// Padded decryption also holds back one more block.
		totalLen -= tailSize;
		if (padding != null && decrypting) {
			totalLen -= 8;
		}
		// Keep data whole blocks
		int cipherableLen = (totalLen > 0) ?
				(totalLen - (totalLen % blockSize)) : 0;

		if((dataOut == null) || (dataOut.length - outOffset < cipherableLen)){
			throw new ShortBufferException(strings[37] + cipherableLen + strings[36]);
		}
		if (cipherableLen != 0) {
			byte [] inToCipher = new byte[cipherableLen];
			int dataInLen = cipherableLen - bufferedCount;
			int bufLen = bufferedCount;
			if(dataInLen < 0) {
				dataInLen = 0;
				bufLen = cipherableLen; //buflen < bufferedCount
			}
			if(bufferedCount != 0)
				System.arraycopy(buffer, 0, inToCipher, 0, bufLen);
			if (dataInLen > 0)
				System.arraycopy(dataIn, offset, inToCipher, bufLen, dataInLen);
			try{
				if (decrypting)
					modeEngine.decrypt(inToCipher, 0, cipherableLen, dataOut, outOffset);
				else
					modeEngine.encrypt(inToCipher, 0, cipherableLen, dataOut, outOffset);
			}
			catch (IllegalBlockSizeException e) {
				// ignored
			}
			// Update remaining cipherable count
			// In block cipher modes, the entire block length is decremented
			// In byte-oriented modes, the number of bytes left for output
			// in a cipher-able block is decremented by cipherableLen.
			if (blockSize != 8) {
				// Special case for block ciphers that allow byte-oriented
				// encryption (ie, CFB, OFB, and CTR)
				padRemaining = (cipherableLen < padRemaining) ?
								(padRemaining - cipherableLen) :
								(8 - ((cipherableLen - padRemaining) % 8));
			}

			// Fill buffer with remaining data
			len -= dataInLen;
			offset += dataInLen;
			outOffset += cipherableLen;
			bufferedCount -= bufLen;
			if(bufferedCount > 0)
				System.arraycopy(buffer, bufLen, buffer, 0, bufferedCount);
		}
		if(len > 0)
			System.arraycopy(dataIn, offset, buffer, bufferedCount, len);
		bufferedCount += len;
		if(cipherableLen < 0)
			cipherableLen = 0;
		return cipherableLen;
	}
	
/**
 * Finish a cipher operation.
 * @param dataIn A byte[] containing the data to process.
 * @param offset The offset into dataIn where the data begins.
 * @param len The length of the data to process.
 * @exception BadPaddingException If the padding is the wrong size and
 *      an unpadding operation is attempted.
 * @exception IllegalBlockSizeException If the length of the data
 *      isn't a multiple of the block size where the mode requires it.
 */
	@Override
	protected byte[] engineDoFinal(byte[] dataIn, int offset, int len)
		throws IllegalBlockSizeException, BadPaddingException {
		byte[] tempOut = null;
		try
		{
			tempOut = new byte[engineGetOutputSize(len)];
			int outLen = engineDoFinal(dataIn, offset, len, tempOut, 0);
			if(outLen >= tempOut.length)
				return tempOut;
			byte[] returnOut = new byte[outLen];
			if(outLen != 0)
				System.arraycopy(tempOut, 0, returnOut, 0, outLen);
			return returnOut;
		}
		catch(ShortBufferException e){
			return null; 
		}
	}
	
/**
 * Finish a cipher operation.
 * @param dataIn The data to process.
 * @param offset The offset into dataIn where the data begins.
 * @param len The length of the data to process.
 * @param dataOut The buffer receiving the output.
 * @param outOffset The offset into dataOut where the output is to begin.
 * @exception ShortBufferException If the output doesn't fit into
 *      the output buffer.
 * @exception BadPaddingException If the padding is the wrong size and
 *      an unpadding operation is attempted.
 * @exception IllegalBlockSizeException If the length of the data
 *      isn't a multiple of the block size where the mode requires it.
 */
	@Override
	protected int engineDoFinal(byte[] dataIn, int offset, int len, byte dataOut[], int outOffset)
		throws IllegalBlockSizeException, ShortBufferException, BadPaddingException {
		
		byte[] inToPad;
		byte[] temp = null;
		int totalLen = bufferedCount + len;
		int rawLen = totalLen;
		
		int padLen = 0;
		// In block cipher modes, the entire block length is decremented
		// In byte-oriented modes, the number of bytes left for output
		// in a cipher-able block is decremented by cipherableLen.
		if (blockSize != 8) {
			// Special case for block ciphers that allow byte-oriented
			// encryption (ie, CFB, OFB, and CTR)
			padRemaining = (totalLen < padRemaining) ?
							(padRemaining - totalLen) :
							(8 - ((totalLen - padRemaining) % 8));
			padLen = padRemaining;
		} else {
			if (padding != null) {
				// Block ciphers in ECB or CBC mode pads out the block
				padLen = padding.padLength(totalLen);
			}
		}
		
		if (padRemaining > 0 && padRemaining != 8) {
			if (padding != null && decrypting) {
				// Decrypted partial final block
			 	throw new IllegalBlockSizeException(strings[24]);
			}
		}
		 
		// Padded encryption needs room for the pad bytes
		if(!decrypting && padding != null)
			totalLen += padLen;
			
		if( (dataOut == null) || ((dataOut.length - outOffset < totalLen)
			&& ! (decrypting && padding != null))){
			throw new ShortBufferException(strings[27] + (dataOut.length - outOffset) + strings[28]+ totalLen + strings[26]);
		}
		
		int outLen;
		if(padding != null && !decrypting) {
			// Only padded ciphers allowed here
			inToPad = new byte[totalLen];
			if(bufferedCount != 0)
				System.arraycopy(buffer, 0, inToPad, 0, bufferedCount);
			if(len != 0)
				System.arraycopy(dataIn, offset, inToPad, bufferedCount, len);
			padding.padWithLen(inToPad, rawLen, padLen);
			outLen = cryptBlocks(inToPad, 0, dataOut, outOffset, totalLen); // totalLen is cipherable 
		}
		else {
			byte[] actualOut = dataOut;
			int actualOutIndex = outOffset;
			if (padding != null) {
				// decrypt unpadded data
				temp = new byte[rawLen];
				actualOut = temp;
				actualOutIndex = 0;
			}
			if(bufferedCount == 0)
				outLen = cryptBlocks(dataIn, offset, actualOut, actualOutIndex, len);
			else {
				inToPad = new byte[rawLen];
				System.arraycopy(buffer, 0, inToPad, 0, bufferedCount);
				if(len != 0)
					System.arraycopy(dataIn, offset, inToPad, bufferedCount, len);
				outLen = cryptBlocks(inToPad, 0, actualOut, actualOutIndex, rawLen);
			}
		}
		
		// During decryption, we have to remove padding
		if(decrypting && padding != null) {
			outLen = padding.unpad(temp, 0, outLen);
			if (outLen < 0)
				throw new BadPaddingException(strings[25]);
			if (dataOut.length - outOffset < outLen) {
				throw new ShortBufferException(strings[27] + (dataOut.length - outOffset) + strings[28] + outLen + strings[26]);
			}
			for (int i = 0; i < outLen; i++) {
				dataOut[outOffset + i] = temp[i];
			}
		}
		// reset the flag for buffered bytes
		bufferedCount = 0;
		padRemaining = 8;
		if (modeIndex != MODE_ECB)
			((FeedbackCipher) modeEngine).reset();
		return outLen;
	}
	
	/**
	 * <p>Runs the given data through the mode engine in the current
	 * direction.</p>
	 * 
	 * @param input is the raw data
	 * @param offsetIn is the offset of the raw data
	 * @param output is the buffer receiving the processed data
	 * @param offsetOut is the offset into the output buffer
	 * @param blockLen is the number of bytes to process
	 * @returns (int): blockLen, or 0 if input is null or blockLen is 0
	 * @throws IllegalBlockSizeException If the mode needs whole blocks and
	 * blockLen is not a multiple of the block size.
	 */
	private int cryptBlocks(byte[] input, int offsetIn, byte[] output, int offsetOut, int blockLen)
		throws IllegalBlockSizeException {
		if (input == null || blockLen == 0) {
			return 0;
		}
		if (modeIndex != MODE_CFB && modeIndex != MODE_OFB
			&& modeIndex != MODE_CTR && modeIndex != MODE_CTS) {
			// Check for proper pad boundaries
			if (blockLen % blockSize != 0) {
				if (padding != null) {
					throw new IllegalBlockSizeException(strings[31] + blockSize + strings[30]);
				} else {
					throw new IllegalBlockSizeException(strings[29] + blockSize + strings[30]);
				}
			}
		}
		if (decrypting)
			modeEngine.decryptFinal(input, offsetIn, blockLen, output, offsetOut);
		else
			modeEngine.encryptFinal(input, offsetIn, blockLen, output, offsetOut);
		return blockLen;
	}

	/**
	 * Return the key size for this cipher.
	 * @param key The key to check.
	 * @return Size of the key in bits
	 * @exception InvalidKeyException
	 */
	@Override
	protected int engineGetKeySize(Key key) throws InvalidKeyException {
		return key.getEncoded().length << 3;
	}

	/**
	 * Wrap the key object in a byte stream.
	 * @param key the key to wrap.
	 * @return byte[] a byte array containing the wrapped key.
	 * @exception InvalidKeyException if key cannot be wrapped.
	 * @exception IllegalBlockSizeException if the padding is not a valid block size.
	 */
	@Override
	protected byte[] engineWrap(Key key) throws IllegalBlockSizeException, InvalidKeyException {
		byte[] cipher = null;
		try {
			byte[] encoded = key.getEncoded();
			if (encoded == null || encoded.length == 0) {
				throw new InvalidKeyException(strings[11]);
			}
			cipher = engineDoFinal(encoded, 0, encoded.length);
		} catch (BadPaddingException e) {
			// ignored, null is returned
		}
		return cipher;
	}

	/**
	 * Unwrap the key from a byte stream.
	 * @param wrappedKey the byte[] containing the wrapped key.
	 * @param algName the algorithm name associated with the wrapped key.
	 * @param type the type code of the wrapped key.
	 * @return Key the unwrapped key. <code>null</code> if type is invalid.
	 * @exception InvalidKeyException if the wrapped key cannot be decrypted.
	 * @exception NoSuchAlgorithmException If no installed providers understand
	 * 	   the wrapped algorithm
	 */
	@Override
	protected Key engineUnwrap(byte[] wrappedKey, String algName, int type)
		throws InvalidKeyException, NoSuchAlgorithmException {
		byte[] encoded = null;
		try {
			encoded = engineDoFinal(wrappedKey, 0, wrappedKey.length);
		} catch (BadPaddingException e) {
			throw new InvalidKeyException();
		} catch (IllegalBlockSizeException e) {
			throw new InvalidKeyException();
		}
		Key key = null;
		switch (type) {
		case Cipher.PUBLIC_KEY:
			key = ConstructKeys.publicKeyFrom(encoded, algName);
			break;
		case Cipher.PRIVATE_KEY:
			key = ConstructKeys.privateKeyFrom(encoded, algName);
			break;
		case Cipher.SECRET_KEY:
			key = ConstructKeys.secretKeyFrom(encoded, algName);
			break;
		}
		return key;
	}
	
	/*--------------------------------------------------------
	 * Private methods and members.
	 *-------------------------------------------------------*/
	// Internal cipher buffer
	private byte[] buffer = null;
	private int blockSize = 0;
	// Number of input bytes held in the buffer
	private int bufferedCount = 0;
	// Number of bytes always kept buffered by engineUpdate
	private int tailSize = 0;
	private int padRemaining = 8;
	private Padding padding = null;
	private BlockCipher modeEngine = null;
	private int modeIndex;
	private boolean decrypting = false;

	// Mode indices
	private static final int MODE_ECB = 0;
	private static final int MODE_CBC = 1;
	private static final int MODE_CFB = 2;
	private static final int MODE_OFB = 3;
	private static final int MODE_PCBC = 4;
	private static final int MODE_CTR = 5;
	private static final int MODE_CTS = 6;

	private BlockCipher core;

	// Obfuscated names and messages, decoded when the class is loaded
	static final private String[] strings;

	static {
		String[] encoded = {
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", ""
		};
		strings = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++) {
			strings[i] = decode(encoded[i]);
		}
	}

	private static String decode(String s) {
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 5) {
			case 0:
				mask = 109;
				break;
			case 1:
				mask = 124;
				break;
			case 2:
				mask = 2;
				break;
			case 3:
				mask = 117;
				break;
			default:
				mask = 16;
				break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}
}
