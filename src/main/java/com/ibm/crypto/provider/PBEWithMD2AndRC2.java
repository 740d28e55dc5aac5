/*
 * Implements a password-based cipher service that turns a password key and an eight-byte salt into
 * an RC2 key and IV, then hands all block processing to an RC2 engine it owns. An engineInit
 * overload validates the mode, key and parameters, stores or generates the salt, and derives the
 * key material by repeated hashing. The update, final, block-size, output-size and IV calls then
 * pass straight through to that engine, so they only make sense after a successful init. The salt
 * and iteration count kept from init are what engineGetParameters reports, and wrap and unwrap are
 * built on engineDoFinal.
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
import javax.crypto.spec.PBEParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;

public final class PBEWithMD2AndRC2
  extends CipherSpi
{
  /**
   * Stays at this default unless init receives a PBEParameterSpec; the same count drives the hash
   * loop and is reported by engineGetParameters.
   */
  protected int iterationCount = 10;
  /**
   * Null until init; engineGetParameters returns null while it is unset.
   */
  protected byte[] salt;
  /**
   * Created in the constructor and reused across inits; every block operation is forwarded to it.
   */
  protected RC2 rc2Cipher;
  /**
   * Sixteen message and algorithm-name strings built once by the static block and read by index
   * throughout the class.
   */
  private static final String[] decodedStrings;
  
  /**
   * Fills slots 0 to 15 in order: each pass XORs every char of the current source string with a
   * key that repeats every five positions, interns the result and stores it at index i. j starts
   * at -1 so the default branch fills slot 0 and sets j to 0. Each later case stores its result,
   * then selects the next slot and the next state, so j = 14 fills slot 15 and leaves the loop.
   */
  static
  {
    String[] arrayOfString1 = new String[16];
    String[] arrayOfString2 = arrayOfString1;
    int i = 0;String str1 = "";
    
    int j = -1;
    label822:
    for (;;)
    {
      char[] arrayOfChar = str1.toCharArray();
      int k = arrayOfChar.length;
      int m = 0;
      while (k > m)
      {
        // rotating five-byte XOR key
        int i2;
        switch (m % 5)
        {
        case 0: 
          i2 = 91;
          break;
        case 1: 
          i2 = 127;
          break;
        case 2: 
          i2 = 124;
          break;
        case 3: 
          i2 = 20;
          break;
        default: 
          i2 = 110;
        }
        arrayOfChar[m] = (char)(arrayOfChar[m] ^ i2);
        
        m++;
      }
      String str3 = new String(arrayOfChar).intern();
      switch (j)
      {
      case 0: 
        arrayOfString2[i] = str3;
        arrayOfString2 = arrayOfString1;
        i = 2;str1 = "";
        j = 1;
        break;
      case 1: 
        arrayOfString2[i] = str3;
        arrayOfString2 = arrayOfString1;
        i = 3;str1 = "";
        j = 2;
        break;
      case 2: 
        arrayOfString2[i] = str3;
        arrayOfString2 = arrayOfString1;
        i = 4;str1 = "";
        j = 3;
        break;
      case 3: 
        arrayOfString2[i] = str3;
        arrayOfString2 = arrayOfString1;
        i = 5;str1 = "";
        j = 4;
        break;
      case 4: 
        arrayOfString2[i] = str3;
        arrayOfString2 = arrayOfString1;
        i = 6;str1 = "";
        j = 5;
        break;
      case 5: 
        arrayOfString2[i] = str3;
        arrayOfString2 = arrayOfString1;
        i = 7;str1 = "";
        j = 6;
        break;
      case 6: 
        arrayOfString2[i] = str3;
        arrayOfString2 = arrayOfString1;
        i = 8;str1 = "";
        j = 7;
        break;
      case 7: 
        arrayOfString2[i] = str3;
        arrayOfString2 = arrayOfString1;
        i = 9;str1 = "";
        j = 8;
        break;
      case 8: 
        arrayOfString2[i] = str3;
        arrayOfString2 = arrayOfString1;
        i = 10;str1 = "";
        j = 9;
        break;
      case 9: 
        arrayOfString2[i] = str3;
        arrayOfString2 = arrayOfString1;
        i = 11;str1 = "";
        j = 10;
        break;
      case 10: 
        arrayOfString2[i] = str3;
        arrayOfString2 = arrayOfString1;
        i = 12;str1 = "";
        j = 11;
        break;
      case 11: 
        arrayOfString2[i] = str3;
        arrayOfString2 = arrayOfString1;
        i = 13;str1 = "";
        j = 12;
        break;
      case 12: 
        arrayOfString2[i] = str3;
        arrayOfString2 = arrayOfString1;
        i = 14;str1 = "";
        j = 13;
        break;
      case 13: 
        arrayOfString2[i] = str3;
        arrayOfString2 = arrayOfString1;
        i = 15;str1 = "";
        j = 14;
        break;
      case 14: 
        arrayOfString2[i] = str3;
        break label822;
      default: 
        arrayOfString2[i] = str3;
        arrayOfString2 = arrayOfString1;
        i = 1;str1 = "";
        j = 0;
      }
    }
    decodedStrings = arrayOfString1;
  }
  
  /**
   * Refuses to build an instance unless IBMJCE.isVerified accepts this class, then creates the RC2
   * engine with the mode name from entry 10 and padding name from entry 7.
   */
  public PBEWithMD2AndRC2()
    throws NoSuchAlgorithmException, NoSuchPaddingException
  {
    if (!IBMJCE.isVerified(getClass())) {
      throw new SecurityException(decodedStrings[15]);
    }
    this.rc2Cipher = new RC2(decodedStrings[10], decodedStrings[7]);
  }
  
  protected void engineSetMode(String mode)
    throws NoSuchAlgorithmException
  {
    // Null is accepted; any other mode must match entry 10 ignoring case, the same name the RC2
    // engine was built with.
    if ((mode != null) && (!mode.equalsIgnoreCase(decodedStrings[10]))) {
      throw new NoSuchAlgorithmException(new StringBuffer(decodedStrings[11]).append(mode).toString());
    }
  }
  
  protected void engineSetPadding(String padding)
    throws NoSuchPaddingException
  {
    // Same rule as engineSetMode, checked against padding entry 7.
    if ((padding != null) && (!padding.equalsIgnoreCase(decodedStrings[7]))) {
      throw new NoSuchPaddingException(new StringBuffer(decodedStrings[8]).append(padding).toString());
    }
  }
  
  protected int engineGetBlockSize()
  {
    return this.rc2Cipher.engineGetBlockSize();
  }
  
  protected int engineGetOutputSize(int inputLen)
  {
    return this.rc2Cipher.engineGetOutputSize(inputLen);
  }
  
  protected byte[] engineGetIV()
  {
    return this.rc2Cipher.engineGetIV();
  }
  
  protected AlgorithmParameters engineGetParameters()
  {
    AlgorithmParameters params = null;
    // No salt means init has not run, so there are no parameters to report.
    if (this.salt == null) {
      return null;
    }
    PBEParameterSpec paramSpec = new PBEParameterSpec(this.salt, this.iterationCount);
    try
    {
      params = AlgorithmParameters.getInstance(decodedStrings[1], decodedStrings[5]);
    }
    catch (NoSuchAlgorithmException e)
    {
      // Failed lookups surface as unchecked exceptions because this method cannot throw checked
      // ones.
      throw new RuntimeException(decodedStrings[14]);
    }
    catch (NoSuchProviderException e)
    {
      throw new RuntimeException(decodedStrings[14]);
    }
    try
    {
      params.init(paramSpec);
    }
    catch (InvalidParameterSpecException e)
    {
      throw new RuntimeException(decodedStrings[13]);
    }
    return params;
  }
  
  protected void engineInit(int opmode, Key key, SecureRandom random)
    throws InvalidKeyException
  {
    // This overload has no way to receive the salt that decryption needs, so decrypt and unwrap
    // are refused here; encrypt and wrap continue with a freshly generated salt.
    if ((opmode == Cipher.DECRYPT_MODE) || (opmode == Cipher.UNWRAP_MODE)) {
      throw new InvalidKeyException(decodedStrings[4]);
    }
    try
    {
      engineInit(opmode, key, (AlgorithmParameterSpec)null, random);
    }
    catch (InvalidAlgorithmParameterException e)
    {
      // With null parameters in an encrypt-side mode the delegate's parameter checks are not
      // expected to fail, so a failure is rethrown unchecked.
      throw new RuntimeException(e.getMessage());
    }
  }
  
  protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
    throws InvalidKeyException, InvalidAlgorithmParameterException
  {
    // Decrypting or unwrapping needs the salt used when encrypting, so parameters are required in
    // those modes.
    if (((opmode == Cipher.DECRYPT_MODE) || (opmode == Cipher.UNWRAP_MODE)) && (params == null)) {
      throw new InvalidAlgorithmParameterException(decodedStrings[4]);
    }
    try
    {
      // The key's algorithm, upper-cased, must begin with entry 1, the name also used for the
      // AlgorithmParameters lookup.
      if ((key == null) || (!key.getAlgorithm().toUpperCase().startsWith(decodedStrings[1]))) {
        throw new InvalidKeyException(decodedStrings[3]);
      }
      if (params == null)
      {
        // Encrypt without parameters: a random eight-byte salt is made and iterationCount keeps
        // its current value.
        this.salt = new byte[8];
        random.nextBytes(this.salt);
      }
      else
      {
        if (!(params instanceof PBEParameterSpec)) {
          throw new InvalidAlgorithmParameterException(decodedStrings[0]);
        }
        this.salt = ((PBEParameterSpec)params).getSalt();
        // Only an eight-byte salt is accepted, matching the size generated above.
        if (this.salt.length != 8) {
          throw new InvalidAlgorithmParameterException(decodedStrings[2]);
        }
        this.iterationCount = ((PBEParameterSpec)params).getIterationCount();
      }
      // Builds password bytes followed by salt bytes; a 6-byte password gives 14 bytes of input,
      // and the password copy is zeroed once copied.
      byte[] password = key.getEncoded();
      byte[] material = new byte[password.length + this.salt.length];
      System.arraycopy(password, 0, material, 0, password.length);
      Arrays.fill(password, (byte)0);
      System.arraycopy(this.salt, 0, material, password.length, this.salt.length);
      
      MessageDigest hasher = MessageDigest.getInstance(decodedStrings[6], decodedStrings[5]);
      
      byte[] digest = material;
      // Hashes the material once, then rehashes the previous digest; with the default count of 10
      // there are ten digest calls in total.
      for (int i = 0; i < this.iterationCount; i++)
      {
        hasher.update(digest);
        digest = hasher.digest();
      }
      // Zeroes the concatenated password and salt once hashing is done.
      Arrays.fill(material, (byte)0);
      
      // Digest bytes 0 to 7 become the RC2 key and bytes 8 to 15 the IV, with 64 effective key
      // bits; for a 16-byte digest the halves are the key and the IV.
      RC2SecretKey rc2Key = new RC2SecretKey(Arrays.copyOf(digest, 8));
      RC2ParameterSpec rc2Params = new RC2ParameterSpec(64, digest, 8);
      
      this.rc2Cipher.engineInit(opmode, rc2Key, rc2Params, random);
    }
    catch (NoSuchAlgorithmException e)
    {
      throw new RuntimeException(e.getMessage());
    }
    catch (NoSuchProviderException e)
    {
      throw new RuntimeException(e.getMessage());
    }
  }
  
  protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
    throws InvalidKeyException, InvalidAlgorithmParameterException
  {
    // A null AlgorithmParameters becomes a null spec, which the delegated init treats as no
    // parameters: a fresh salt for encryption, rejection for decryption.
    PBEParameterSpec pbeSpec = null;
    if (params != null) {
      try
      {
        pbeSpec = params.getParameterSpec(PBEParameterSpec.class);
      }
      catch (InvalidParameterSpecException e)
      {
        // Parameters that cannot be read as a PBEParameterSpec are rejected as invalid algorithm
        // parameters.
        throw new InvalidAlgorithmParameterException(decodedStrings[9]);
      }
    }
    engineInit(opmode, key, pbeSpec, random);
  }
  
  protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen)
  {
    return this.rc2Cipher.engineUpdate(input, inputOffset, inputLen);
  }
  
  protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
    throws ShortBufferException
  {
    return this.rc2Cipher.engineUpdate(input, inputOffset, inputLen, output, outputOffset);
  }
  
  protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
    throws IllegalBlockSizeException, BadPaddingException
  {
    return this.rc2Cipher.engineDoFinal(input, inputOffset, inputLen);
  }
  
  protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
    throws ShortBufferException, IllegalBlockSizeException, BadPaddingException
  {
    return this.rc2Cipher.engineDoFinal(input, inputOffset, inputLen, output, outputOffset);
  }
  
  protected int engineGetKeySize(Key key)
    throws InvalidKeyException
  {
    // Returns 128 whatever key is passed.
    return 128;
  }
  
  protected byte[] engineWrap(Key key)
    throws IllegalBlockSizeException, InvalidKeyException
  {
    byte[] encodedKey = null;
    try
    {
      encodedKey = key.getEncoded();
      // A key without an encoding cannot be wrapped; otherwise its encoded bytes are encrypted in
      // one final call.
      if ((encodedKey == null) || (encodedKey.length == 0)) {
        throw new InvalidKeyException(decodedStrings[12]);
      }
      return engineDoFinal(encodedKey, 0, encodedKey.length);
    }
    catch (BadPaddingException e) {}
    return null;
  }
  
  protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType)
    throws InvalidKeyException, NoSuchAlgorithmException
  {
    byte[] encodedKey = null;
    try
    {
      // Padding or block-size failures while decrypting are both reported as an invalid key.
      encodedKey = engineDoFinal(wrappedKey, 0, wrappedKey.length);
    }
    catch (BadPaddingException e)
    {
      throw new InvalidKeyException();
    }
    catch (IllegalBlockSizeException e)
    {
      throw new InvalidKeyException();
    }
    // Rebuilds the key through ConstructKeys according to the requested key type; any other type
    // gives null.
    switch (wrappedKeyType)
    {
    case Cipher.SECRET_KEY: 
      return ConstructKeys.secretKeyFrom(encodedKey, wrappedKeyAlgorithm);
    case Cipher.PRIVATE_KEY: 
      return ConstructKeys.privateKeyFrom(encodedKey, wrappedKeyAlgorithm);
    case Cipher.PUBLIC_KEY: 
      return ConstructKeys.publicKeyFrom(encodedKey, wrappedKeyAlgorithm);
    }
    return null;
  }
}
