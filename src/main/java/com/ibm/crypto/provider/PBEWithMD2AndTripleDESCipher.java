/*
 * Implements a password-based CipherSpi that derives a triple-DES key and IV from a password key,
 * a salt and an iteration count, then passes all block work to an inner DESedeCipher. Every init
 * overload ends in the AlgorithmParameterSpec version, which sets the shared salt and
 * iterationCount fields, runs the digest chain and initializes the inner cipher. Update, doFinal,
 * wrap and unwrap only forward to that inner cipher, so they need a prior init.
 * engineGetParameters rebuilds parameters from the same two fields, which lets a decrypting side
 * receive a salt the encrypting side generated. Messages and algorithm names are read from the
 * strings table that the static initializer fills.
 */
package com.ibm.crypto.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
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
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEParameterSpec;

public final class PBEWithMD2AndTripleDESCipher extends CipherSpi {
   /**
    * Inner cipher that holds the derived key and IV and does all encryption and decryption; it is
    * created once in the constructor and re-initialized by each engineInit.
    */
   protected DESedeCipher  cipher;
   /**
    * Sixteen entries, indices 0 to 15, assigned once by the static initializer; mode, padding,
    * algorithm and provider names and exception messages are all read from here.
    */
   private static final String[] strings;
   /**
    * Eight-byte salt from the last init; it stays null until then, and engineGetParameters returns
    * null while it is null.
    */
   protected byte          salt[];
   /**
    * Starts at 10 and is replaced only when an init supplies a PBEParameterSpec, so an init
    * without parameters keeps whatever count an earlier init set.
    */
   protected int          iterationCount = 10;
   
   public PBEWithMD2AndTripleDESCipher()
   throws NoSuchAlgorithmException, NoSuchPaddingException {
      // The object is refused unless the provider class confirms this class, so no instance exists
      // without that check passing.
      if (!IBMJCE.isVerified(getClass())) {
         throw new SecurityException(strings[15]);
      }
      cipher = new DESedeCipher();
      // The inner cipher is fixed to the same mode and padding entries (strings[0], strings[8])
      // that engineSetMode and engineSetPadding accept, so those setters can only confirm this
      // setting.
      cipher.engineSetMode(strings[0]);
      cipher.engineSetPadding(strings[8]);
   }
   
   protected void engineSetMode(String mode)
   throws NoSuchAlgorithmException {
      // Null or the one accepted mode is a no-op; any other name throws, because the inner
      // cipher's mode is never changed after construction.
      if ((mode == null) || (mode.equalsIgnoreCase(strings[0])))
      {
         return;
      }
      throw new NoSuchAlgorithmException(strings[1] + mode);
   }
   
   protected void engineSetPadding(String padding)
   throws NoSuchPaddingException {
      // Same rule as engineSetMode: null or the one padding set in the constructor is accepted,
      // anything else throws.
      if ((padding == null) ||
         (padding.equalsIgnoreCase(strings[8])))
      {
         return;
      }
      throw new NoSuchPaddingException(strings[9] + padding);
   }
   
   protected int engineGetBlockSize() {
      return cipher.engineGetBlockSize();
   }
   
   protected int engineGetOutputSize(int inputLen) {
      return cipher.engineGetOutputSize(inputLen);
   }
   
   protected byte[] engineGetIV() {
      return cipher.engineGetIV();
   }
   
   protected AlgorithmParameters engineGetParameters() {
      if (salt == null)
      {
         return null;
      }
      // Parameters are rebuilt from the current salt and iteration count so a decrypting peer can
      // replay the same derivation.
      PBEParameterSpec pbeParams = 
         new PBEParameterSpec(salt, iterationCount);
      
      AlgorithmParameters aps = null;
      try {
         aps = AlgorithmParameters.getInstance(strings[7], strings[5]);
      }
      catch (NoSuchAlgorithmException e) {
         throw new RuntimeException(strings[4]);
      }
      catch (NoSuchProviderException e) {
         throw new RuntimeException(strings[4]);
      }
      try {
         aps.init(pbeParams);
      }
      catch (InvalidParameterSpecException pse) {
         throw new RuntimeException(strings[6]);
      }
      return aps;
   }
   
   protected void engineInit(int opmode, Key key, SecureRandom random)
   throws InvalidKeyException {
      // Decryption needs the salt used at encryption, and this overload has no way to receive it,
      // so those modes are refused here.
      if ((opmode == Cipher.DECRYPT_MODE) || (opmode == Cipher.UNWRAP_MODE)) {
         throw new InvalidKeyException(strings[3]);
      }
      try
      {
         engineInit(opmode, key, (AlgorithmParameterSpec)null, random);
      }
      catch (InvalidAlgorithmParameterException e) {
         throw new RuntimeException(e.getMessage());
      }
   }
   
   protected void engineInit(int opmode, Key key,
                             AlgorithmParameterSpec params,
                             SecureRandom random)
   throws InvalidKeyException, InvalidAlgorithmParameterException
   {
      // Only encrypt or wrap may run without parameters, since only they can generate a fresh
      // salt.
      if ((opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE) && (params == null)) {
         throw new InvalidAlgorithmParameterException(strings[3]);
      }
      try 
      {
         // The key's algorithm must begin with strings[7], the same name used as the parameter
         // algorithm in engineGetParameters; a null key also fails here.
         if ((key == null) || 
            (!key.getAlgorithm().toUpperCase().startsWith(strings[7])))
         {
            throw new InvalidKeyException(strings[11]);
         }
         byte [] derKey = key.getEncoded();
         if (params == null) 
         {
            // No parameters: a fresh random 8-byte salt is drawn and the current iterationCount is
            // kept.
            salt = new byte[8];
            random.nextBytes(salt);
         }
         else 
         {
            if (!(params instanceof PBEParameterSpec)) 
            {
               throw new InvalidAlgorithmParameterException(strings[13]);
            }
            salt = ((PBEParameterSpec)params).getSalt();
            // The derivation splits the salt into two 4-byte halves, so exactly 8 bytes are
            // required.
            if (salt.length != 8) 
            {
               throw new InvalidAlgorithmParameterException(strings[10]);
            }
            iterationCount = ((PBEParameterSpec)params).getIterationCount();
         }
         MessageDigest md2 = MessageDigest.getInstance(strings[12], strings[5]);
         int i = 0;
         // Stops at the first position where the halves differ; i reaches 4 only if all four pairs
         // match.
         for (i = 0; i < 4; i++) 
         {
            if (salt[i] != salt[i + 4])
            {
               break;
            }
         }
         // Both salt halves are equal: permute the first half
         if (i == 4) 
         {
            // Reverses the first four bytes in place, e.g. 01 02 03 04 01 02 03 04 becomes 04 03
            // 02 01 01 02 03 04, so the two halves no longer give identical digest chains.
            for (i = 0; i < 2; i++) 
            {
               byte b = salt[i];
               salt[i] = salt[3 - i];
               salt[3 - i] = b;
            }
         }
         IvParameterSpec iv = null;
         byte[] fullKey = null;
         byte[] hashValue;
         
         // Runs one digest chain per salt half: pass 0 uses bytes 0 to 3, pass 1 uses bytes 4 to
         // 7.
         for (int j = 0; j < 2; j++) 
         {
            byte[] realSalt = new byte[salt.length / 2];
            System.arraycopy(salt, j * (salt.length / 2),
               realSalt, 0, realSalt.length);
            hashValue = realSalt;
            // Each round hashes the previous value followed by the encoded key bytes; the first
            // round starts from the 4-byte salt half, and later rounds from the previous digest.
            for (i = 0; i < iterationCount; i++) 
            {
               md2.update(hashValue);
               md2.update(derKey);
               hashValue = md2.digest();
            }
            if (j == 0) 
            {
               // Key buffer is 24 bytes; with a 16-byte digest, pass 0 fills bytes 0 to 15.
               fullKey = new byte[24];
               System.arraycopy(hashValue, 0, fullKey,
                                0, hashValue.length);
            }
            else 
            {
               // Pass 1 puts the first half of its digest after the first digest (16 + 8 = 24
               // bytes for a 16-byte digest) and uses the second half as the IV.
               System.arraycopy(hashValue, 0, fullKey,
                  hashValue.length,
                  hashValue.length / 2);
               iv = new IvParameterSpec(hashValue,
                  hashValue.length / 2,
                  hashValue.length / 2);
            }
         }
         // The encoded password bytes are no longer needed once both chains are done, so this copy
         // is overwritten with zeros.
         Arrays.fill(derKey, (byte)0);
         Key cipherKey = new DESedeKey(fullKey);
         // The random source is passed on unchanged; key and IV are fully fixed by the derivation
         // above.
         cipher.engineInit(opmode, cipherKey, iv, random);
      }
      catch (NoSuchAlgorithmException e) {
         throw new RuntimeException(e.getMessage());
      }
      catch (NoSuchProviderException e) {
         throw new RuntimeException(e.getMessage());
      }
   }
   
   protected void engineInit(int opmode, Key key,
                             AlgorithmParameters params, SecureRandom random)
   throws InvalidKeyException, InvalidAlgorithmParameterException
   {
      PBEParameterSpec pbeParams = null;
      try {
         // Null parameters stay null, so the call below follows the same rules as an init without
         // parameters.
         if (params != null)
         {
            pbeParams = params.getParameterSpec(PBEParameterSpec.class);
         }
      }
      catch (InvalidParameterSpecException pse) {
         throw new InvalidAlgorithmParameterException(strings[14]);
      }
      engineInit(opmode, key, pbeParams, random);
   }
   
   protected byte[] engineUpdate(byte[] input, int inputOffset,
                                 int inputLen)
   {
      return cipher.engineUpdate(input, inputOffset, inputLen);
   }
   
   protected int engineUpdate(byte[] input, int inputOffset,
                              int inputLen, byte[] output,
                              int outputOffset)
   throws ShortBufferException
   {
      return cipher.engineUpdate(input, inputOffset, inputLen,
                                 output, outputOffset);
   }
   
   protected byte[] engineDoFinal(byte[] input, int inputOffset,
                                  int inputLen)
   throws IllegalBlockSizeException, BadPaddingException
   {
      return cipher.engineDoFinal(input, inputOffset, inputLen);
   }
   
   protected int engineDoFinal(byte[] input, int inputOffset,
                               int inputLen, byte[] output,
                               int outputOffset)
   throws ShortBufferException, IllegalBlockSizeException,
   BadPaddingException
   {
      return cipher.engineDoFinal(input, inputOffset, inputLen,
                                  output, outputOffset);
   }
   
   protected int engineGetKeySize(Key key)
   throws InvalidKeyException {
      // Fixed at 168, the key bits of three 56-bit DES keys, whatever key is passed.
      return 168;
   }
   
   protected byte[] engineWrap(Key key)
   throws IllegalBlockSizeException, InvalidKeyException {
      byte[] result = null;
      
      try {
         // The key to be wrapped is encrypted by its encoded form; a key with no encoding cannot
         // be wrapped.
         byte[] encodedKey = key.getEncoded();
         if ((encodedKey == null) || (encodedKey.length == 0)) {
            throw new InvalidKeyException(strings[2]);
         }
         result = engineDoFinal(encodedKey, 0, encodedKey.length);
      } catch (BadPaddingException e) {
      }
      return result;
   }
   
   protected Key engineUnwrap(byte[] wrappedKey, String algName,
                              int type)
   throws InvalidKeyException, NoSuchAlgorithmException {
      Key result = null;
      byte[] encodedKey;
      
      try {
         // Both decryption failures are reported as an invalid wrapped key.
         encodedKey = engineDoFinal(wrappedKey, 0, wrappedKey.length);
      }
      catch (BadPaddingException e) {
         throw new InvalidKeyException();
      }
      catch (IllegalBlockSizeException e) {
         throw new InvalidKeyException();
      }
      
      // Rebuilds a key of the requested kind from the decrypted bytes; any type other than the
      // three handled leaves the result null.
      switch (type) {
         case Cipher.PUBLIC_KEY:
            result = ConstructKeys.publicKeyFrom(encodedKey, algName);
            break;
         case Cipher.PRIVATE_KEY:
            result = ConstructKeys.privateKeyFrom(encodedKey, algName);
            break;
         case Cipher.SECRET_KEY:
            result = ConstructKeys.secretKeyFrom(encodedKey, algName);
            break;
      }

      return result;
   }
   
   // Builds the string table, XOR-decoding each entry with a repeating 5-byte key
   static {
      String[] table = new String[16];
      
      int index = 0;
      String[] target = table;
      
      String encoded = "";
      int nextStep = -1;
      
      // Works as a step machine: each pass decodes the current encoded text, stores it at index,
      // then the step selects the next index. The first pass has step -1 and falls to the default
      // case, filling index 0; steps 0 to 13 fill indices 1 to 14.
      while(true)
      {
         int step = nextStep;
         char[] chars = encoded.toCharArray();
         int length = chars.length;
         
         for(int i = 0; length > i; i++)
         {
            char c = chars[i];
            int keyChar;
            
            switch(i % 5)
            {
              case 0:
                keyChar = 29;
                break;
              
              case 1:
                keyChar = 4;
                break;
              
              case 2:
                keyChar = 41;
                break;
              
              case 3:
                keyChar = 64;
                break;
              
              default:
                keyChar = 126;
                break;
            }
            chars[i] = (char)(c ^ keyChar);
         }
         
         // Interning makes equal decoded entries share one String instance.
         String decoded = (new String(chars)).intern();
         
         switch(step)
         {
           case 0:
             target[index] = decoded;
             
             nextStep = 1;
             
             target = table;
             
             index = 2;
             encoded = "";
             continue;
           
           case 1:
             target[index] = decoded;
             
             nextStep = 2;
             
             target = table;
             
             index = 3;
             encoded = "";
             continue;
           
           case 2:
             target[index] = decoded;
             
             nextStep = 3;
             
             target = table;
             
             index = 4;
             encoded = "";
             continue;
           
           case 3:
             target[index] = decoded;
             
             nextStep = 4;
             
             target = table;
             
             index = 5;
             encoded = "";
             continue;
           
           case 4:
             target[index] = decoded;
             
             nextStep = 5;
             
             target = table;
             
             index = 6;
             encoded = "";
             continue;
           
           case 5:
             target[index] = decoded;
             
             nextStep = 6;
             
             target = table;
             
             index = 7;
             encoded = "";
             continue;
           
           case 6:
             target[index] = decoded;
             
             nextStep = 7;
             
             target = table;
             
             index = 8;
             encoded = "";
             continue;
           
           case 7:
             target[index] = decoded;
             
             nextStep = 8;
             
             target = table;
             
             index = 9;
             encoded = "";
             continue;
           
           case 8:
             target[index] = decoded;
             
             nextStep = 9;
             
             target = table;
             
             index = 10;
             encoded = "";
             continue;
           
           case 9:
             target[index] = decoded;
             
             nextStep = 10;
             
             target = table;
             
             index = 11;
             encoded = "";
             continue;
           
           case 10:
             target[index] = decoded;
             
             nextStep = 11;
             
             target = table;
             
             index = 12;
             encoded = "";
             continue;
           
           case 11:
             target[index] = decoded;
             
             nextStep = 12;
             
             target = table;
             
             index = 13;
             encoded = "";
             continue;
           
           case 12:
             target[index] = decoded;
             
             nextStep = 13;
             
             target = table;
             
             index = 14;
             encoded = "";
             continue;
           
           case 13:
             target[index] = decoded;
             
             nextStep = 14;
             
             target = table;
             
             index = 15;
             encoded = "";
             continue;
           
           case 14:
             // Step 14 fills the last index, 15, and only then is the finished table published to
             // strings.
             target[index] = decoded;
             
             strings = table;
             break;
           
           default:
             target[index] = decoded;
             
             nextStep = 0;
             
             target = table;
             
             index = 1;
             encoded = "";
             continue;
         }
         
         // Reached only after step 14; every other case continues the loop.
         break;
      }
   }
}
