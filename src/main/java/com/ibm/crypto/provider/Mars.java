/*
 * Implements a JCE CipherSpi for a 16-byte block cipher whose raw transform is a MarsEngine,
 * wrapped by a mode object (ECB, CBC, CFB, OFB, PCBC or CTR) kept in engine. Construction checks
 * the class with IBMJCE.isVerified, builds the base engine, selects the mode and validates the
 * padding name. One of the engineInit overloads must run before update or doFinal: it records the
 * direction, empties the buffer and keys the mode object, with an IV from a spec or from random
 * bytes. engineUpdate hands whole units to the mode object and buffers the rest, and engineDoFinal
 * passes buffered plus new input through processBlocks and then resets the feedback state.
 */
package com.ibm.crypto.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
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

public final class Mars extends CipherSpi implements CipherParams 
{
   /**
    * Holds input bytes not yet processed; it is 32 bytes, twice the block size, and bufferedCount
    * counts the valid bytes at its start.
    */
   private byte[] buffer = null;
   /**
    * blockSize is the unit engineUpdate works in: 16, or the feedback size in bytes for CFB and
    * OFB; paddingReserve is subtracted from the available byte count in engineUpdate.
    */
   private int blockSize = 0, bufferedCount = 0, paddingReserve = 0;
   private Padding padding = null;
   private BlockCipher engine = null;
   /**
    * One of the MODE_* constants; it decides how IVs, casts to FeedbackCipher and final length
    * checks are handled.
    */
   private int mode;
   /**
    * Chooses between the decrypt and encrypt calls on engine; set by engineInit.
    */
   private boolean decrypting = false;

   private static final int MODE_ECB = 0, MODE_CBC = 1, MODE_CFB = 2,
         MODE_OFB = 3, MODE_PCBC = 4, MODE_CTR = 5, MODE_CTS = 6;

   /**
    * The raw block transform; each mode object built by the constructors or engineSetMode wraps
    * this same instance.
    */
   private BlockCipher baseEngine;

   public Mars()
   {
      if (!IBMJCE.isVerified(getClass()))
         throw new SecurityException(strings[3]);

      try
      {
         initBaseEngine();

         this.blockSize = 16;
         this.buffer = new byte[32];
         this.mode = MODE_ECB;
         EcbMode em = new EcbMode();
         em.setDelegate(this.baseEngine);
         this.engine = em;
      } catch (NoSuchAlgorithmException nsae)
      {}
   }

   /**
    * Mode names equal to the string at index 2 (ignoring case) build the ECB delegate directly;
    * any other name goes through engineSetMode, and the padding name is then checked.
    */
   public Mars(String mode, String padding) throws NoSuchAlgorithmException,
         NoSuchPaddingException
   {
      if (!IBMJCE.isVerified(getClass()))
         throw new SecurityException(strings[3]);

      initBaseEngine();

      this.blockSize = 16;
      this.buffer = new byte[32];

      if (mode.equalsIgnoreCase(strings[2]))
      {
         this.mode = MODE_ECB;
         EcbMode em = new EcbMode();
         em.setDelegate(this.baseEngine);
         this.engine = em;
      }
      else
      {
         engineSetMode(mode);
      }
      engineSetPadding(padding);
   }

   private void initBaseEngine()
   {
      this.baseEngine = new MarsEngine();
   }

   /**
    * The name is upper-cased with Locale.ENGLISH so matching does not depend on the default
    * locale. A name equal to the ECB string returns at once, leaving mode, engine and blockSize as
    * they are. CFB and OFB names are prefixes that may be followed by a feedback size in bits.
    */
   public void engineSetMode(String sMode) throws NoSuchAlgorithmException
   {
      if (sMode == null)
         throw new NoSuchAlgorithmException(strings[14]);
      String upperMode = sMode.toUpperCase(Locale.ENGLISH);
      if (upperMode.equals(strings[2]))
      {
         return;
      }
      else if (upperMode.equals(strings[15]))
      {
         this.mode = MODE_CBC;

         CBCMode cbc = new CBCMode();
         cbc.setCipher(this.baseEngine);
         this.engine = cbc;
      }
      else if (upperMode.startsWith(strings[13]))
      {
         this.mode = MODE_CFB;

         // A bare CFB name keeps 16 bytes; a suffix of 8 gives a 1-byte feedback unit.
         this.blockSize = parseFeedbackSize(sMode, strings[13].length(), 16);

         CfbMode cfb = new CfbMode(this.blockSize);
         cfb.setCipher(this.baseEngine);
         this.engine = cfb;
      }
      else if (upperMode.startsWith(strings[12]))
      {
         this.mode = MODE_OFB;

         this.blockSize = parseFeedbackSize(sMode, strings[12].length(), 16);

         OFBMode ofb = new OFBMode(this.blockSize);
         ofb.setCipher(this.baseEngine);
         this.engine = ofb;
      }
      else if (upperMode.equals(strings[17]))
      {
         this.mode = MODE_PCBC;

         PCBCMode pcbc = new PCBCMode();
         pcbc.setCipher(this.baseEngine);
         this.engine = pcbc;
      }
      else if (upperMode.equals(strings[10]))
      {
         this.mode = MODE_CTR;

         CtrMode ctr = new CtrMode();
         ctr.setCipher(this.baseEngine);
         this.engine = ctr;
      }
      else
      {
         // Any other name, including CTS, is rejected.
         throw new NoSuchAlgorithmException(strings[16] + sMode
               + strings[11]);
      }
   }

   /**
    * Parses the digits after index as a bit count and returns bytes, e.g. a suffix of 64 gives 64
    * >> 3 = 8. Non-numeric suffixes, non-positive values, values not divisible by 8 (12 gives 12 %
    * 8 = 4) and sizes above defaultSize (136 gives 17 > 16) all throw NoSuchAlgorithmException.
    */
   private static int parseFeedbackSize(String sMode, int index,
         int defaultSize) throws NoSuchAlgorithmException
   {
      int feedbackSize = defaultSize;

      if (sMode.length() > index) // long enough to include a feedback size?
      {
         int modeLength;

         try
         {
            modeLength = Integer.valueOf(sMode.substring(index))
                  .intValue();

            feedbackSize = modeLength >> 3; // convert length in bits to number
                                       // of 8-bit bytes.
         }
         catch (NumberFormatException ex)
         {
            throw new NoSuchAlgorithmException(strings[21] + sMode
                  + strings[22]);
         }

         if (modeLength <= 0 || modeLength % 8 != 0 || feedbackSize > defaultSize)
            throw new NoSuchAlgorithmException(strings[20] + sMode);
      }

      return feedbackSize;
   }

   /**
    * Only the padding name at index 7 is accepted, compared ignoring case; a null name throws
    * NullPointerException from the call on it.
    */
   public void engineSetPadding(String pad) throws NoSuchPaddingException
   {
      if (!pad.equalsIgnoreCase(strings[7]))
      {
         throw new NoSuchPaddingException(strings[6]);
      }
   }

   protected int engineGetBlockSize()
   {
      // Always 16, the base transform's block size, even when CFB or OFB use a smaller feedback
      // unit.
      return 16;
   }

   protected int engineGetOutputSize(int inputSize)
   {
      // Buffered bytes plus new input; the byte[]-returning update and doFinal size their scratch
      // arrays with this.
      return inputSize + this.bufferedCount;
   }

   protected byte[] engineGetIV()
   {
      if (mode == MODE_ECB)
         return null;
      // Each non-ECB mode object is cast to FeedbackCipher here, so every such engine must
      // implement it.
      return ((FeedbackCipher)(this.engine)).getIV();
   }

   protected AlgorithmParameters engineGetParameters()
   {
      if (this.mode == MODE_ECB)
         return null;
      // The IV is wrapped in an AlgorithmParameters looked up by the algorithm and provider names
      // at indices 26 and 23; lookup or init failure becomes a RuntimeException.
      byte[] paramData = engineGetIV();
      if (paramData == null)
         return null;
      IvParameterSpec spec = new IvParameterSpec(paramData);
      AlgorithmParameters ap;
      try
      {
         ap = AlgorithmParameters.getInstance(strings[26],
                  strings[23] );
      } catch (NoSuchAlgorithmException e)
      {
         throw new RuntimeException(strings[25]);
      } catch (NoSuchProviderException e)
      {
         throw new RuntimeException(strings[25]);
      }
      try
      {
         ap.init(spec);
      } catch (InvalidParameterSpecException e)
      {
         throw new RuntimeException(strings[24]);
      }
      return ap;
   }

   protected void engineInit(int opmode, Key key,
         java.security.SecureRandom random) throws InvalidKeyException
   {
      // Decrypting or unwrapping in a non-ECB mode is refused here because this overload has no
      // way to receive the IV.
      if (opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE)
      {
         if (this.mode != MODE_ECB)
            throw new InvalidKeyException(strings[18]);

         this.decrypting = true;
      }
      else
      {
         this.decrypting = false;
      }

      if (key == null)
         throw new InvalidKeyException(strings[19]);
      // Discards input left from any earlier operation.
      this.bufferedCount = 0;

      if (this.mode == MODE_ECB)
      {
         this.engine.setKey(key);
         return;
      }

      // CTR always runs the encrypt path, whichever opmode was given.
      if (this.mode == MODE_CTR)
         this.decrypting = false;

      // Non-ECB modes get 16 random bytes as IV; a new SecureRandom is created when the caller
      // passed none.
      byte[] ivData = new byte[16];
      if (random == null) {
         // No RNG - use a new one every time
         random = new java.security.SecureRandom();
      }
      random.nextBytes(ivData);
      IvParameterSpec spec = new IvParameterSpec(ivData);
      try
      {
         this.engine.setKey(key, spec);
      }
      catch (InvalidAlgorithmParameterException e)
      {}
   }

   protected void engineInit(int opmode, Key key, AlgorithmParameterSpec spec,
         java.security.SecureRandom random) throws InvalidKeyException,
         InvalidAlgorithmParameterException
   {
      if (opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE)
      {
         // Non-ECB decryption needs the IV, so a spec is mandatory.
         if (this.mode != MODE_ECB && spec == null)
            throw new InvalidAlgorithmParameterException(strings[18]);

         this.decrypting = true;
      }
      else
      {
         this.decrypting = false;
      }

      if (key == null)
         throw new InvalidKeyException(strings[19]);
      this.bufferedCount = 0;

      if (this.mode == MODE_ECB)
      {
         this.engine.setKey(key);
         return;
      }

      if (this.mode == MODE_CTR)
         this.decrypting = false;

      if (spec != null)
      {
         // Only IvParameterSpec is accepted as a spec.
         if (!(spec instanceof IvParameterSpec))
            throw new InvalidAlgorithmParameterException(strings[5]);
         this.engine.setKey(key, spec);
      }
      else
      {
         // With neither spec nor random the mode object is keyed without an IV; with random, 16
         // fresh bytes become the IV.
         if (random == null)
        	 this.engine.setKey(key);
         else 
         {
         	byte[] iv = new byte[16];
         	random.nextBytes(iv);
         	IvParameterSpec iv1 = new IvParameterSpec(iv);
         	this.engine.setKey(key, iv1);
         }
      }
   }

   protected void engineInit(int opmode, Key key, AlgorithmParameters ap,
         java.security.SecureRandom random) throws InvalidKeyException,
         InvalidAlgorithmParameterException
   {
      // A null ap leaves spec null, so the delegated overload's rules for a missing spec apply.
      IvParameterSpec spec = null;
      if (ap != null)
      {
         try
         {
            spec = ap.getParameterSpec(IvParameterSpec.class);
         }
         catch (InvalidParameterSpecException ipse)
         {
            throw new InvalidAlgorithmParameterException(strings[5]);
         }
      }
      engineInit(opmode, key, spec, random);
   }

   protected byte[] engineUpdate(byte[] in, int off, int len)
   {
      byte[] out = null;
      try {
    	  // Sized by engineGetOutputSize, which is never smaller than the bytes engineUpdate can
    	  // emit; the result is trimmed to the count returned.
    	  byte[] t = new byte[engineGetOutputSize(len)];
    	  int retval = engineUpdate(in, off, len, t, 0);
    	  if (retval == t.length)
    		  out = t;
    	  else {
    		  out = new byte[retval];
    		  System.arraycopy(t, 0, out, 0, retval);
    	  }
      } catch(ShortBufferException e) {}
      return out;
   }

   protected int engineUpdate(byte[] in, int inOff, int inLen, byte[] out,
         int outOff) throws ShortBufferException
   {

      // Example with blockSize 16, no padding and no reserve: 5 buffered plus 30 new gives
      // available 35, toProcess 32, taken as 5 buffer bytes and 27 input bytes, leaving 3 input
      // bytes buffered. With padding while decrypting, the last 16 bytes are held back for
      // doFinal.
      int available = this.bufferedCount + inLen - this.paddingReserve;
      if (this.padding != null && this.decrypting)
      {
         available -= 16;
      }

      int toProcess = (available > 0) ? available - available % this.blockSize
            : 0;

      // Only the bytes this call will write are required, not the whole input.
      if (out == null || out.length - outOff < toProcess)
      {
         throw new ShortBufferException(strings[0] + toProcess
               + strings[1]);
      }

      if (toProcess != 0)
      {
         byte[] tmp = new byte[toProcess];

         int requestedFromInput = toProcess - this.bufferedCount;
         int requestedFromBuffer = this.bufferedCount;

         // When the buffer alone covers toProcess, everything comes from the buffer and nothing
         // from the input.
         if (requestedFromInput < 0)
         {
            requestedFromBuffer = toProcess;
            requestedFromInput = 0;
         }

         if (this.bufferedCount != 0)
         {
            System.arraycopy(this.buffer, 0, tmp, 0, requestedFromBuffer);
         }

         if (requestedFromInput > 0)
         {
            System.arraycopy(in, inOff, tmp, requestedFromBuffer,
                  requestedFromInput);
         }

         try
         {
            if (this.decrypting)
               this.engine.decrypt(tmp, 0, toProcess, out, outOff);
            else
               this.engine.encrypt(tmp, 0, toProcess, out, outOff);
         } catch (IllegalBlockSizeException e)
         {
            // can't get here as the block sizes will be correct
         }

         inLen -= requestedFromInput;
         inOff += requestedFromInput;
         outOff += toProcess;

         // Bytes left in the buffer are moved to its front so later copies can append after
         // bufferedCount.
         this.bufferedCount -= requestedFromBuffer;
         if (this.bufferedCount > 0)
         {
            System.arraycopy(this.buffer, requestedFromBuffer, this.buffer, 0,
                  this.bufferedCount);
         }
      }

      if (inLen > 0)
      {
         // With paddingReserve zero the leftover is at most 15 bytes, or 31 with the 16-byte
         // hold-back, so it fits the 32-byte buffer.
         System.arraycopy(in, inOff, this.buffer, this.bufferedCount, inLen);
      }
      this.bufferedCount += inLen;

      return (toProcess < 0) ? 0 : toProcess;
   }

   protected byte[] engineDoFinal(byte[] in, int off, int len)
         throws IllegalBlockSizeException, BadPaddingException
   {
      byte[] out = null;
      try {
    	  // A zero-length result yields an empty array rather than null.
    	  byte[] t = new byte[engineGetOutputSize(len)];
    	  int retval = engineDoFinal(in, off, len, t, 0);
    	  if(retval < t.length) {
    		  out = new byte[retval];
    		  if (retval != 0) {
    			  System.arraycopy(t, 0, out, 0, retval);
    		  }
    	  } else
    		  out = t;
      } catch (ShortBufferException e) {}
      return out;
   }

   protected int engineDoFinal(byte[] in, int inOff, int inLen, byte[] out,
         int outOff) throws IllegalBlockSizeException, ShortBufferException,
         BadPaddingException
   {
      // The output must hold every buffered and new byte, since doFinal emits all of them.
      int toProcess = this.bufferedCount + inLen;

      if (out == null || out.length - outOff < toProcess)
      {
         throw new ShortBufferException(strings[27]);
      }

      int retval = 0;
      byte[] tmp = null;
      int inOff2 = inOff;

      // With nothing buffered the caller's array is processed in place at inOff; otherwise buffer
      // and input are joined into a new array starting at 0.
      if (this.bufferedCount == 0)
      {
         tmp = in;
      }
      else
      {
         tmp = new byte[toProcess];

         System.arraycopy(this.buffer, 0, tmp, 0, this.bufferedCount);

         if (inLen != 0)
            System.arraycopy(in, inOff, tmp, this.bufferedCount, inLen);
         inOff2 = 0;
      }

      retval = processBlocks(tmp, inOff2, out, outOff, toProcess);

      // Clearing the buffer and resetting the feedback state lets the next message start again
      // from the IV.
      this.bufferedCount = 0;
      if (mode != MODE_ECB)
      {
         ( (FeedbackCipher)(this.engine) ).reset(); // reset IV
      }
      return retval;
   }

   private int processBlocks(byte[] in, int inOff, byte[] out, int outOff,
         int len) throws IllegalBlockSizeException
   {
      // Null or empty input returns 0 without touching the mode object.
      if (in == null || len == 0)
         return 0;
      // ECB, CBC and PCBC need a multiple of blockSize, so 20 bytes in CBC throws
      // IllegalBlockSizeException; CFB, OFB and CTR accept any length.
      if (mode != MODE_OFB && mode != MODE_CFB && mode != MODE_CTR
            && len % this.blockSize != 0
            && mode != MODE_CTS)
      {
         throw new IllegalBlockSizeException(strings[9] + this.blockSize
               + strings[8]);
      }
      if (this.decrypting)
         this.engine.decryptFinal(in, inOff, len, out, outOff);
      else
         this.engine.encryptFinal(in, inOff, len, out, outOff);
      return len;
   }

   protected int engineGetKeySize(Key key) throws InvalidKeyException
   {
      // Bits from the encoded length, e.g. 24 bytes gives 192.
      return key.getEncoded().length * 8;
   }

   protected byte[] engineWrap(Key key) throws IllegalBlockSizeException,
         InvalidKeyException
   {
      // The encoded key is encrypted with doFinal; a key with no or empty encoding is refused.
      byte[] keyBytes = null;
      byte[] wrappedKey = null;
      try
      {
         keyBytes = key.getEncoded();
         if (keyBytes == null || keyBytes.length == 0)
            throw new InvalidKeyException(strings[4]);
         wrappedKey = engineDoFinal(keyBytes, 0, keyBytes.length);
      }
      catch (BadPaddingException bpe)
      {}
      return wrappedKey;
   }

   protected Key engineUnwrap(byte[] wrappedKey, java.lang.String algorithm,
         int type) throws InvalidKeyException, NoSuchAlgorithmException
   {
      byte[] keyBytes = null;
      try
      {
         // Padding and block-size failures during decryption are reported as InvalidKeyException.
         keyBytes = engineDoFinal(wrappedKey, 0, wrappedKey.length);
      } catch (BadPaddingException bpe)
      {
         throw new InvalidKeyException();
      } catch (IllegalBlockSizeException ibse)
      {
         throw new InvalidKeyException();
      }
      // The plaintext is rebuilt through ConstructKeys for the requested key type; an unknown type
      // returns null.
      switch (type)
      {
         case Cipher.PUBLIC_KEY:
         {
            return ConstructKeys.publicKeyFrom(keyBytes, algorithm);
         }
         case Cipher.PRIVATE_KEY:
         {
            return ConstructKeys.privateKeyFrom(keyBytes, algorithm);
         }
         case Cipher.SECRET_KEY:
         {
            return ConstructKeys.secretKeyFrom(keyBytes, algorithm);
         }
      }
      return null;
   }

   /**
    * The 28 entries filled by the static block below, used for mode and padding names, provider
    * lookups and exception messages.
    */
   private static final String strings[];
   private static boolean initialized;
   static {
	   String[] decoded = new String[28];
	   int stringIndex = 0;
	   String str = "";
	   // State -1 stores entry 0; each state n then stores entry n + 1 and moves on, until state
	   // 26 stores entry 27 and leaves the loop. Each pass XORs every char with a mask chosen by
	   // its position modulo 5 and interns the result.
	   int state = -1;
	   decode:
	   while(true) {
		   // each entry is stored masked with a repeating five-value XOR key
		   char[] chars = str.toCharArray();
		   for (int pos = 0; pos < chars.length; pos++) {
			   int mask;
			   switch (pos % 5) {
			   case 0:	mask = 108;	break;
			   case 1:	mask = 67;	break;
			   case 2:	mask = 82;	break;
			   case 3:	mask = 82;	break;
			   default:	mask = 29;	break;
			   }
			   chars[pos] = (char) (chars[pos] ^ mask);
		   }
		   str = new String(chars).intern();
		   switch (state) {
		   case 0:			decoded[stringIndex] = str;	stringIndex=2;	str="";	state=1;	continue;
		   case 1:			decoded[stringIndex] = str;	stringIndex=3;	str="";	state=2;	continue;
		   case 2:			decoded[stringIndex] = str;	stringIndex=4;	str="";	state=3;	continue;
		   case 3:			decoded[stringIndex] = str;	stringIndex=5;	str="";	state=4;	continue;
		   case 4:			decoded[stringIndex] = str;	stringIndex=6;	str="";	state=5;	continue;
		   case 5:			decoded[stringIndex] = str;	stringIndex=7;	str="";	state=6;	continue;
		   case 6:			decoded[stringIndex] = str;	stringIndex=8;	str="";	state=7;	continue;
		   case 7:			decoded[stringIndex] = str;	stringIndex=9;	str="";	state=8;	continue;
		   case 8:			decoded[stringIndex] = str;	stringIndex=10;	str="";	state=9;	continue;
		   case 9:			decoded[stringIndex] = str;	stringIndex=11;	str="";	state=10;	continue;
		   case 10:			decoded[stringIndex] = str;	stringIndex=12;	str="";	state=11;	continue;
		   case 11:			decoded[stringIndex] = str;	stringIndex=13;	str="";	state=12;	continue;
		   case 12:			decoded[stringIndex] = str;	stringIndex=14;	str="";	state=13;	continue;
		   case 13:			decoded[stringIndex] = str;	stringIndex=15;	str="";	state=14;	continue;
		   case 14:			decoded[stringIndex] = str;	stringIndex=16;	str="";	state=15;	continue;
		   case 15:			decoded[stringIndex] = str;	stringIndex=17;	str="";	state=16;	continue;
		   case 16:			decoded[stringIndex] = str;	stringIndex=18;	str="";	state=17;	continue;
		   case 17:			decoded[stringIndex] = str;	stringIndex=19;	str="";	state=18;	continue;
		   case 18:			decoded[stringIndex] = str;	stringIndex=20;	str="";	state=19;	continue;
		   case 19:			decoded[stringIndex] = str;	stringIndex=21;	str="";	state=20;	continue;
		   case 20:			decoded[stringIndex] = str;	stringIndex=22;	str="";	state=21;	continue;
		   case 21:			decoded[stringIndex] = str;	stringIndex=23;	str="";	state=22;	continue;
		   case 22:			decoded[stringIndex] = str;	stringIndex=24;	str="";	state=23;	continue;
		   case 23:			decoded[stringIndex] = str;	stringIndex=25;	str="";	state=24;	continue;
		   case 24:			decoded[stringIndex] = str;	stringIndex=26;	str="";	state=25;	continue;
		   case 25:			decoded[stringIndex] = str;	stringIndex=27;	str="";	state=26;	continue;
		   case 26:			decoded[stringIndex] = str;
			   break decode;
			   default:		decoded[stringIndex] = str;	stringIndex=1;	str="";	state= 0 ;	continue;
		   }
	   }
	   strings = decoded;
	   initialized = false;
   }}
