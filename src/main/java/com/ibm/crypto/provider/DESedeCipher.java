/*
 * Implements a Triple DES cipher service for the JCE Cipher engine. The constructors and
 * engineSetMode pick a mode object that wraps one shared CipherCore, and engineSetPadding picks
 * the padding. The engineInit variants set the key, the IV and the direction of the core.
 * engineUpdate processes whole units and keeps the remainder in buffer, and engineDoFinal adds or
 * strips padding, runs the last bytes through cryptBlocks, then clears the buffered state and
 * resets the feedback mode. The fields bufferedLength, holdback and residue carry state from one
 * call to the next, and key wrap and unwrap reuse engineDoFinal on encoded key bytes.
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
 * This class represents DESede (Triple DES) algorithm 
 * running in various feedback modes.
 * This is a concrete implementation of an operation
 * to be plugged into the JCE Cipher engine.
 */

public final class DESedeCipher extends CipherSpi implements ModeAware {

    /**
     * buffer is a cache of the last Block of input data,
     * which may be incomplete.
     */
    private byte[] buffer;

    /**
     * blockSize contains the number of bytes that are
     * processed per block; it is smaller than 8 for feedback
     * modes given with a bit count.
     */
    private int blockSize;

    /**
     * decrypting is TRUE for decrypt and unwrap modes.
     */
    private boolean decrypting;
                             
    /**
     * number of bytes currently held in buffer.
     */
    private int bufferedLength;

    /**
     * how many bytes to hold back from update;
     * only set by CTS.
     */
    private int holdback;

    /**
     * bytes left in the current 8-byte block, tracked when
     * blockSize is not 8.
     */
    private int residue = 8;

    /**
     * Padding scheme used in doFinal; null means no padding, so output size equals input size and
     * decryption need not hold back a block in update.
     */
    private Padding padding;
    /**
     * Mode object that does the block work; every mode built here is handed cipherCore, and only
     * ECB is keyed without an IV.
     */
    private BlockCipher cipherMode;
    /**
     * Records which MODE_ constant cipherMode was built for; init, IV lookup, padding rules and
     * the final length check all branch on it.
     */
    protected int modeId;
    protected static final int MODE_ECB = 0;
    protected static final int MODE_CBC = 1;
    protected static final int MODE_OFB = 2;
    protected static final int MODE_CFB = 3;
    protected static final int MODE_PCBC = 4;
    protected static final int MODE_CTR = 5;
	private static final int MODE_CTS = 6;
    
    /**
     * Single block cipher shared with the mode object; setMode(true) is passed when encrypting and
     * setMode(false) when decrypting, except in the places noted below.
     */
    protected CipherCore cipherCore;

    /**
     * Exception message texts, indexed by number and filled once by the static block before any
     * instance exists.
     */
    private static final String[] messages;

	static {
		// message texts are stored XOR-masked
		String[] encoded = {
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", ""
		};
		String[] decoded = new String[38];
		// Each character is XORed with one of five masks chosen by its position modulo 5, so the
		// pattern repeats every five characters, and each result is interned.
		for (int index = 0; index < decoded.length; index++) {
			char[] chars = encoded[index].toCharArray();
			for (int j = 0; j < chars.length; j++) {
				int mask;
				switch (j % 5) {
				case 0: mask = 32; break;
				case 1: mask = 73; break;
				case 2: mask = 61; break;
				case 3: mask = 72; break;
				default: mask = 21; break;
				}
				chars[j] = (char) (chars[j] ^ mask);
			}
			decoded[index] = new String(chars).intern();
		}
		messages = decoded;
	}

    public DESedeCipher() {
    	// Construction fails with SecurityException unless the provider's verification check
    	// accepts this class; the defaults are ECB with PKCS5 padding over 8-byte blocks.
    	if(!IBMJCE.isVerified(getClass())) throw new SecurityException(messages[14]);
        try {
            createCore();  // Cipher core handler
        	blockSize=8;
            // The buffer is sized blockSize+8 = 16 bytes here and is not resized when a smaller
            // feedback unit is set later, leaving room for a held-back block plus a partial one.
            buffer  = new byte[blockSize+8];
            modeId  = DESedeCipher.MODE_ECB;
            EcbMode ecbMode = new EcbMode();
            ecbMode.setDelegate(cipherCore);
            cipherMode=ecbMode;
            padding = new PKCS5Padding();
        } catch (NoSuchAlgorithmException npe) {}
   	}

    
    /**
     * The mode is applied before the padding because engineSetPadding reads modeId when it refuses
     * padding for CTR and CTS.
     */
    public DESedeCipher(String mode, String padding) 
            throws NoSuchAlgorithmException, NoSuchPaddingException {
        if(!IBMJCE.isVerified(getClass())) throw new SecurityException(messages[14]);
        createCore();
        blockSize = 8;
        buffer    = new byte[blockSize+8];

        if(mode.equalsIgnoreCase(messages[15])){
            // default
            modeId = DESedeCipher.MODE_ECB;
            EcbMode ecbMode = new EcbMode();
            ecbMode.setDelegate(cipherCore);
            cipherMode = ecbMode;
        }else{
            engineSetMode(mode);
        }
        if(padding.equalsIgnoreCase(messages[13])){
            // default
            this.padding = new PKCS5Padding();
        }else{
            engineSetPadding(padding);
        }
    }


    /**
     * Protected so a subclass can supply its own CipherCore; it has to run before any mode object
     * is built, since each mode receives cipherCore.
     */
    protected void createCore() {
        cipherCore= new CipherCore();
    }
    
    protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
    	if(mode==null) throw new NoSuchAlgorithmException(messages[32]);
        // Upper-casing with the English locale keeps the name match independent of the default
        // locale.
        String upperMode = mode.toUpperCase(Locale.ENGLISH);
        // The ECB name returns at once and leaves the current mode object in place.
        if(upperMode.equals(messages[15])){
            // don't have to do anything
            return;
        }
        if(upperMode.equals(messages[33])){
            modeId=DESedeCipher.MODE_CBC;
            CBCMode cbcMode = new CBCMode();
            cbcMode.setCipher(cipherCore);
            cipherMode=cbcMode;
		} else if (upperMode.equals(messages[23])) {
            // CTS holds 9 bytes back from every update, so the final bytes always reach doFinal,
            // and its padding is cleared.
            modeId=DESedeCipher.MODE_CTS;
            cipherMode = new CTSMode(cipherCore);
			holdback = 9;
			padding = null;
        } else if (upperMode.startsWith(messages[31])) {
            modeId=DESedeCipher.MODE_OFB; 
            // OFB and CFB match by prefix; any digits after the prefix give the feedback size in
            // bits, and the result in bytes becomes blockSize.
            blockSize = parseModeBits(mode, messages[31].length(), 8);
            OFBMode ofbMode = new OFBMode(blockSize);
            ofbMode.setCipher(cipherCore);
            cipherMode=ofbMode;
        } else if (upperMode.startsWith(messages[36])) {
            modeId=DESedeCipher.MODE_CFB;
            blockSize = parseModeBits(mode, messages[36].length(), 8);
            CFBMode cfbMode = new CFBMode(blockSize);
            cfbMode.setBlockCipher(cipherCore);
            cipherMode=cfbMode;
        } else if (upperMode.equals(messages[34])) {
            modeId=DESedeCipher.MODE_PCBC;
            PCBCMode pcbcMode = new PCBCMode();
            pcbcMode.setCipher(cipherCore);
            cipherMode=pcbcMode;
        } else if (upperMode.equals(messages[18])) {
            modeId=DESedeCipher.MODE_CTR;
            CtrMode cntrMode = new CtrMode();
            cntrMode.setCipher(cipherCore);
            cipherMode=cntrMode;
        } else {
            // Any other name is rejected with the name quoted in the message.
            throw new NoSuchAlgorithmException(messages[37] + 
                    mode + messages[35]);
        }
    }

    /**
     * Reads the bit count after a prefix of length fixedsize and returns the default when there is
     * no suffix. With fixedsize 3, suffix 16 gives 16>>3 = 2 octets; suffix 12 fails because 12%8
     * is 4; suffix 72 fails because 9 octets exceed the default of 8; a zero, negative or
     * non-numeric suffix also fails.
     */
    private static int parseModeBits(
            String mode, 
            int fixedsize, 
            int defaultsizeOctets) throws NoSuchAlgorithmException {
        int modelength = mode.length();
        if(modelength <= fixedsize){
            return defaultsizeOctets;
        }
        int feedbackBits;
        try{
            feedbackBits = Integer.valueOf(mode.substring(fixedsize)).intValue(); 
        }catch(NumberFormatException nfe){
            throw new NoSuchAlgorithmException(messages[8] + mode + messages[10]);
        }
        int myblocksizeOctets=feedbackBits>>3;
        if(feedbackBits <= 0 || feedbackBits%8 != 0 || myblocksizeOctets > defaultsizeOctets){
            throw new NoSuchAlgorithmException(messages[9] + mode);
        }
        return myblocksizeOctets;
    }
    
    protected void engineSetPadding(
            String padName 
            ) throws NoSuchPaddingException {
    	if(padName==null) throw new NoSuchPaddingException(messages[19]);
        // The names in messages[22] and messages[17] select no padding and 8-byte ISO 10126
        // padding; any unknown name throws.
        if (padName.equalsIgnoreCase(messages[22])) {
            padding = null;
        } else if(padName.equalsIgnoreCase(messages[17])){
            padding = new ISO10126Padding(8);
        }else if(padName.equalsIgnoreCase(messages[13])) {
             // The default padding name is refused for CTR and CTS, and padding is set to null
             // before the throw; for the other modes the current padding is left unchanged.
             if(cipherMode!=null && (modeId==DESedeCipher.MODE_CTR || 
			   modeId == DESedeCipher.MODE_CTS)) { 
		    // ignore previous setting;
		    padding = null;
                    throw new NoSuchPaddingException((modeId==DESedeCipher.MODE_CTR?
                      messages[18]:
                      messages[23])+
                              messages[21]);
            }
        }else{
            throw new NoSuchPaddingException(messages[20]+padName+messages[10]);
        }
    }

    /**
     * @see javax.crypto.CipherSpi#engineGetBlockSize()
     */
    protected int engineGetBlockSize() {
        // Always reports the 8-byte cipher block, even when a feedback mode works on a smaller
        // unit.
        return 8; 
    }

    /**
     * @see javax.crypto.CipherSpi#engineGetOutputSize(int)
     */
    protected int engineGetOutputSize(int inputLength) {
        // Counts buffered plus new bytes; only encryption with padding makes the result larger.
        int len = bufferedLength + inputLength;
        if(padding==null){ 
           return len;  // no padding
        }else if (this.decrypting){
            return len;  // no padding
        }
        // For small-unit modes the output runs to the end of the current 8-byte block: with
        // residue 8, len 3 gives 8, and len 10 gives 10+8-((10-8)%8) = 16.
        if (blockSize != 8) {
            // sized from the residue of the current 8-byte block
            if (len < residue) {
                return residue;
            }
            return len + 8 - ((len - residue) % 8);
        }
        // With full 8-byte units the padding object decides how many bytes to add.
        return len + padding.padLength(len);
    }

    protected byte[] engineGetIV() {
        // ECB has no IV; every other mode is read through its FeedbackCipher view.
        if(modeId==DESedeCipher.MODE_ECB){
            return null;
        }
        return ((FeedbackCipher)cipherMode).getIV();
    }
    
    /**
     * Without parameters, decryption in any mode other than ECB is refused, while encryption gets
     * a fresh 8-byte IV from random, or from a new SecureRandom when random is null.
     */
    protected void engineInit(int opmode, Key key, SecureRandom random) 
                            throws InvalidKeyException 
    {
    	// Decrypt for opmode == 2 and 4
        if (opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE) {
            if(modeId!=DESedeCipher.MODE_ECB) throw new InvalidKeyException(messages[12]);
            decrypting = true;
        } else {
             decrypting = false;
        }
    	if (key == null) throw new InvalidKeyException(messages[11]);
    	// Every init drops buffered bytes and starts the residue count over at a full 8-byte
    	// block.
    	bufferedLength = 0;
    	residue = 8;
    	if(modeId==DESedeCipher.MODE_ECB){
	    	cipherMode.setKey(key);
	    	cipherCore.setMode(!decrypting);
	    	return;
    	}
    	// Forcing decrypting off for CTR makes update and doFinal take the encrypt path in both
    	// directions and sets the core to its encrypting direction.
    	if(modeId==DESedeCipher.MODE_CTR) decrypting=false; 
        byte [] ivBytes = new byte[8];
        if (random == null) random = new SecureRandom();
        random.nextBytes(ivBytes);
        IvParameterSpec myIV = new IvParameterSpec(ivBytes);
        try {
            cipherMode.setKey(key, myIV);
    		cipherCore.setMode(!decrypting);
        } catch (InvalidAlgorithmParameterException e) {}
    }

    /**
     * Takes the IV from an IvParameterSpec and rejects any other spec type; with no spec it either
     * keys without an IV or draws one from random.
     */
    protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
        // Decrypt for opmode == 2 and 4
        if (opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE) {
            // Decryption in any mode other than ECB needs parameters, whereas encryption may leave
            // them out.
            if(modeId!=DESedeCipher.MODE_ECB && params==null) throw new InvalidAlgorithmParameterException(messages[12]);
            decrypting = true;
        } else {
             decrypting = false;
        }
        if (key == null) throw new InvalidKeyException(messages[11]);
        bufferedLength = 0;
        residue = 8;
        if(modeId==DESedeCipher.MODE_ECB){
            cipherMode.setKey(key);
            cipherCore.setMode(!decrypting);
            return;
        }
        if(modeId==DESedeCipher.MODE_CTR) decrypting=false; 

        if (params != null) {
            if (params instanceof IvParameterSpec) {            
                cipherMode.setKey(key, params);
                // CFB and OFB run the core in its encrypting direction whatever the operation; the
                // other modes follow the operation.
                if (modeId == DESedeCipher.MODE_CFB || modeId == DESedeCipher.MODE_OFB) cipherCore.setMode(true);
                else cipherCore.setMode(!decrypting);
            }
            else throw new InvalidAlgorithmParameterException(messages[7]);
        }
        else if(random==null) {
            cipherMode.setKey(key);
            if (modeId == DESedeCipher.MODE_CFB || modeId == DESedeCipher.MODE_OFB) cipherCore.setMode(true);
            else cipherCore.setMode(!decrypting);
            return;
        }
        else {
            // With a random source but no parameters, a fresh 8-byte IV is drawn from it.
            byte[] ivBytes = new byte[8];
            random.nextBytes(ivBytes);
            IvParameterSpec myIV = new IvParameterSpec(ivBytes);
            cipherMode.setKey(key, myIV);
            if (modeId == DESedeCipher.MODE_CFB || modeId == DESedeCipher.MODE_OFB) cipherCore.setMode(true);
            else cipherCore.setMode(!decrypting);
        }
    }
    
    protected void engineInit(
            int opmode,
            Key key,
            AlgorithmParameters params,
            SecureRandom random)
        throws InvalidKeyException, InvalidAlgorithmParameterException {
    	
        // Pulls an IvParameterSpec out of the parameters and passes null on when none are given,
        // so the spec-based engineInit makes the remaining decisions.
        IvParameterSpec spec = null;
        if(params!=null){
            try{
                spec = params.getParameterSpec(IvParameterSpec.class);
            }catch(InvalidParameterSpecException ex){
                throw new InvalidAlgorithmParameterException(messages[7]);
            }
        }

        engineInit(opmode, key, spec, random);
    }

    protected byte[] engineUpdate(
            byte[] input,
            int inputOffset,
            int inputLength) 
    {
        byte[] output = null; 
        try{
            // The scratch size from engineGetOutputSize can exceed what update writes, since for
            // encryption it includes padding, so the result is trimmed to the real count.
            byte[] myoutput = new byte[engineGetOutputSize(inputLength)];
            int resultLen = engineUpdate(input, inputOffset, inputLength, 
                                        myoutput, 0);
            if(resultLen == myoutput.length ){
                // just a short cut for less copying.
                output = myoutput;
            }else{
                output = new byte[resultLen];
                System.arraycopy(myoutput, 0, output, 0, resultLen);
            }
        }catch(ShortBufferException e){} 
        return output;
    }

    /**
     * Processes as many whole blocks as the buffered and new input
     * allow, keeping back the hold-back bytes and, when decrypting with
     * padding, one more block for doFinal. The rest stays in buffer.
     */
    protected int engineUpdate(
            byte[] input,
            int inputOffset,
            int inputLength,
            byte[] output,
            int outputOffset) throws ShortBufferException {

        // Example with blockSize 8 and no holdback: 3 buffered and 14 new bytes make 17, so 16 are
        // processed (3 from the buffer, 13 from the input) and 1 stays buffered; when decrypting
        // with padding, 17-8 = 9 lets only 8 be processed and keeps 9.
        int buffered_and_input_size = bufferedLength + inputLength - holdback;
        if (padding != null && decrypting)
            buffered_and_input_size -= 8;

        // A zero or negative count means nothing is processed and all bytes are buffered.
        int nBuffedOfCrypt = buffered_and_input_size > 0
                ? buffered_and_input_size - buffered_and_input_size % blockSize
                : 0;

        // A null output throws even when nothing would be written.
        if (output == null || 
            (output.length - outputOffset) < nBuffedOfCrypt){
            throw new ShortBufferException
                    (
                    messages[24]+
                    (nBuffedOfCrypt)+
                    messages[25]
                    );
        }

        if (nBuffedOfCrypt != 0)
        {
            byte[] myInput = new byte[nBuffedOfCrypt];
            int lenFromInput = nBuffedOfCrypt - bufferedLength;
            int lenFromBuffer = bufferedLength;
            
            // With holdback 9, 16 buffered and 1 new byte give 8 to process, all from the buffer;
            // the other 8 buffered bytes move forward and the new byte is appended after them.
            if (lenFromInput < 0) { // the buffer alone fills the blocks
                lenFromInput = 0;
                lenFromBuffer = nBuffedOfCrypt;
            }
            // buffered bytes first, then the new input
            if (bufferedLength != 0)
            {
                System.arraycopy(buffer, 0, myInput, 0, lenFromBuffer); 
            }
            if (lenFromInput > 0)
            {
                System.arraycopy(input, inputOffset, myInput, lenFromBuffer, lenFromInput);
            }
            try{
	        if(decrypting){
                    cipherMode.decrypt(myInput, 0, nBuffedOfCrypt, output, outputOffset);
		} else {
		    cipherMode.encrypt(myInput, 0, nBuffedOfCrypt, output, outputOffset);
		}
            } catch(IllegalBlockSizeException badBlock){
            }
            // Small-unit modes track the position inside the 8-byte block: with residue 8,
            // processing 3 bytes leaves 5, then processing 10 gives 8-((10-5)%8) = 3; landing
            // exactly on a block boundary gives 8.
            if(blockSize != 8){
	       if(nBuffedOfCrypt < residue){
	          residue -= nBuffedOfCrypt;
	       } else {
		  residue = 8 - (nBuffedOfCrypt - residue)%8;
               }               
	    }
            // Offsets move past the consumed input, so only unconsumed bytes are appended to the
            // buffer below.
            inputLength -= lenFromInput;
            inputOffset += lenFromInput;
            outputOffset += nBuffedOfCrypt;
            // move the unused buffered bytes to the front
            bufferedLength -= lenFromBuffer;
            if (bufferedLength > 0) {
                System.arraycopy(buffer, lenFromBuffer,
                                buffer, 0, bufferedLength);
            }
        }
        if (inputLength >0) {
            System.arraycopy(input, inputOffset, buffer, bufferedLength, inputLength);
        }
          
        bufferedLength += inputLength; 
        
        return (nBuffedOfCrypt<0?0:nBuffedOfCrypt); 
    }

    protected byte[] engineDoFinal(
            byte[] input, 
            int inputOffset, 
            int inputLength) 
            throws IllegalBlockSizeException, BadPaddingException
    {
    	byte[] output = null;
        try{
            // For padded decryption the real length is known only after unpadding, so the result
            // is usually shorter than this scratch array and gets copied.
            byte[] myoutput =
                  new byte[engineGetOutputSize(inputLength)];
            int resultLen = engineDoFinal(input, inputOffset, inputLength, 
                                        myoutput, 0);
            if(resultLen < myoutput.length){
                output = new byte[resultLen];
                if(resultLen != 0){
                    System.arraycopy(myoutput, 0, output, 0, resultLen);
                }
            }else{
                // just a short cut for less copying.
                output = myoutput;
            }
        }catch(ShortBufferException e){}
        return output;
    }

    protected int engineDoFinal(byte[] input, 
                                      int inputOffset, 
                                      int inputLength, 
                                      byte[] output, 
                                      int outputOffset) 
     throws IllegalBlockSizeException, ShortBufferException
            ,BadPaddingException
    {
        // The final bytes are the buffered bytes plus the new input.
        int total_bufaccumulated_and_input_size = bufferedLength + inputLength;
        int nOutputLength = total_bufaccumulated_and_input_size;
        int padLen = 0; // the padding byte count

        // For small-unit modes the residue advances over the final bytes and becomes the pad
        // length, filling the current 8-byte block: residue 8 with 3 final bytes gives residue 5
        // and 5 pad bytes.
        if(blockSize!=8){
            if(total_bufaccumulated_and_input_size < residue){
               residue -= total_bufaccumulated_and_input_size;
            }
            else{
               residue = 8 - (total_bufaccumulated_and_input_size - residue)%8;
            }
            padLen = residue; 
        }
        else{
           if (padding != null) 
               padLen = padding.padLength(total_bufaccumulated_and_input_size);
        }            

        // verify block size for final block
        if (residue > 0 && residue != 8 && padding != null
    		&& decrypting) {
         throw new IllegalBlockSizeException(messages[26]);
        }
        
        if(!decrypting && padding != null){
            nOutputLength += padLen;
        }
        // Padded decryption skips this size check because the unpadded length is unknown until
        // after decryption, and the check is repeated below.
        if (output == null 
            || ( (output.length - outputOffset) < nOutputLength
            && ! ( decrypting && padding != null)))
        {
            throw new ShortBufferException(
                    messages[28]+ 
                    (output.length - outputOffset)+
                    messages[27] + nOutputLength
                    + messages[29]);
        }
        byte[] myinput = null;
        int n = 0;
	// For padded encryption the buffer and input are joined in one array sized for the padding,
	// the pad bytes are written from offset n, and the whole array is processed.
	if(padding!=null && !decrypting){
         myinput = new byte[nOutputLength];
         n = total_bufaccumulated_and_input_size;
         if(bufferedLength!=0) {
            System.arraycopy(buffer, 0, myinput, 0, bufferedLength);
         }
         if(inputLength !=0) {
            System.arraycopy(input, inputOffset, //src
                                  myinput, bufferedLength, inputLength);//dest
         }
         padding.padWithLen(myinput, n, padLen);
         n = cryptBlocks(myinput, 0, output, outputOffset, nOutputLength); 
      } else {
        byte[] newoutput = output;
        int newoutputOffset = outputOffset;
        
        // Padded decryption writes to a scratch array so the padding can be stripped before
        // anything reaches the caller's output.
        if(padding!=null){
           // decrypt into a scratch array so padding can be removed
           newoutput = new byte[total_bufaccumulated_and_input_size];
           newoutputOffset = 0;
        }
        // With nothing buffered, the input is processed directly without a joining copy.
        if(bufferedLength == 0){
           n = cryptBlocks(input,
                             inputOffset,
                             newoutput, 
                             newoutputOffset,
                             inputLength);
        }else{
           myinput = new byte[total_bufaccumulated_and_input_size];
           System.arraycopy(buffer, 0, myinput, 0, bufferedLength); 
           if(inputLength != 0) {
              System.arraycopy(input, inputOffset, //src
                                 myinput, bufferedLength, inputLength);
           }
           n = cryptBlocks(myinput, 0, newoutput, newoutputOffset, total_bufaccumulated_and_input_size);
       }            
       if (decrypting && padding != null) {
           int newlen = n;
           // A negative result from unpad means the padding is invalid and becomes
           // BadPaddingException.
           if ((newlen = padding.unpad(newoutput, 0, newlen)) < 0) {
              throw new BadPaddingException(messages[30]); 
           }
           n = newlen;
           if ((output.length - outputOffset) < n) {
              throw new ShortBufferException(messages[28] +
                                             (output.length - outputOffset) 
                                             + messages[27] +
                                             n + messages[29]); 
           }
           for ( int i = 0; i < n; i++) {
              output[outputOffset + i] = newoutput[i];
           }
        }    
     }
     // The buffered bytes and residue are cleared and feedback modes are reset, so the next
     // message can start with the same key.
     bufferedLength= 0; 
     residue=8;
     if(modeId!=DESedeCipher.MODE_ECB) ((FeedbackCipher)cipherMode).reset();
     return n;
   }

    /**
     * Runs the final encryption or decryption over the supplied bytes
     * and returns the number of bytes processed. Except for the
     * stream-like modes the length must be a multiple of blockSize.
     */
    private int cryptBlocks(byte input[], int pos, byte output[], int opos, int buflen)
	    throws IllegalBlockSizeException {
        
        // Null input or zero length returns 0 without calling the mode's final methods.
        if (input == null || buflen == 0) {
            return 0;
        }
           // ECB, CBC and PCBC need a whole number of units; OFB, CFB, CTR and CTS take any
           // length. For example, 20 bytes with blockSize 8 leave 4 and throw, with a different
           // message depending on whether padding is set.
           if(modeId!= DESedeCipher.MODE_OFB && modeId != DESedeCipher.MODE_CFB && modeId != DESedeCipher.MODE_CTR && modeId!= DESedeCipher.MODE_CTS ) {
    		if ((buflen%blockSize) != 0) {
    		    if(padding!=null){
    		        throw new IllegalBlockSizeException(
    		                messages[2] + blockSize +
    					messages[0]);
    		    }else{
    		        throw new IllegalBlockSizeException(
    		                messages[1] + blockSize +
    					messages[0]);
    		    }
    		}
        }        
        if(decrypting){
            cipherMode.decryptFinal(input, pos, buflen, output, opos);
        }else{
        	cipherMode.encryptFinal(input, pos, buflen, output, opos);	
        }
        // Returns the input length rather than a count reported by the mode.
        return buflen;    
    }

    /**
     * ECB, or a mode that has no IV, yields null; otherwise the IV is wrapped in parameters
     * obtained by algorithm and provider names from the message table.
     */
    protected AlgorithmParameters engineGetParameters() {
        AlgorithmParameters aps=null;
        if(modeId==DESedeCipher.MODE_ECB){
            return null;
        }
        byte[] iv = engineGetIV();
        if (iv==null) return null;
    	IvParameterSpec cps = new IvParameterSpec(iv);
        try{
            aps  = AlgorithmParameters.getInstance(messages[3], messages[6]);
        }catch(NoSuchAlgorithmException ex){
            // A failed lookup or init is rethrown unchecked, since this method declares no checked
            // exceptions.
            throw new RuntimeException(messages[4]);
        }catch(NoSuchProviderException pe){
            throw new RuntimeException(messages[4]);
        }
        try {
            aps.init(cps);
        } catch (InvalidParameterSpecException e) {
            throw new RuntimeException(messages[5]);
        }
        return aps;
    }    
    
    protected int engineGetKeySize(java.security.Key nKey)
            throws InvalidKeyException {
        // Accepts only a 24-byte encoding and reports 24*7 = 168 bits, counting seven key bits per
        // byte because each DES key byte carries one parity bit.
        int keysize =  nKey.getEncoded().length;
	if(keysize != 24) throw new InvalidKeyException();
	return keysize*7; 
    }

    protected byte[] engineWrap(Key key) throws IllegalBlockSizeException, InvalidKeyException {
        byte[] wrappedKey = null;
        try{
            // The key's encoded bytes are encrypted with engineDoFinal, so wrapping uses the same
            // mode, padding and IV as data, and a key that has no encoding is refused.
            byte[] encodedKey = key.getEncoded();
            if (encodedKey == null || encodedKey.length ==0)
                throw new InvalidKeyException(messages[16]);

            wrappedKey = engineDoFinal(encodedKey, 0, encodedKey.length);
        } catch (BadPaddingException e) {}
        return wrappedKey;
    }
            
    protected Key engineUnwrap(byte[] input,
				 String algorithm,
				 int type)
	    throws InvalidKeyException, NoSuchAlgorithmException {
        byte[] rKey = null;
		Key result = null;
        try {
            // Padding or length failures during decryption are reported as InvalidKeyException.
            rKey = engineDoFinal(input, 0, input.length);
        } catch (BadPaddingException e1) {     
            throw new InvalidKeyException();   
        } catch (IllegalBlockSizeException e2) {
            throw new InvalidKeyException();
        }
		
        // ConstructKeys rebuilds the key by the requested type; any other type leaves the result
        // null.
        switch (type) {
        case Cipher.PUBLIC_KEY:
            result = ConstructKeys.publicKeyFrom(rKey, algorithm);
            break;
        case Cipher.PRIVATE_KEY:
            result = ConstructKeys.privateKeyFrom(rKey, algorithm); 
            break;
        case Cipher.SECRET_KEY:
            result = ConstructKeys.secretKeyFrom(rKey, algorithm); 
            break;
        default:
            break;
       }
       return result;
    }
    
}
