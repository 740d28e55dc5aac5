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
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * Password-based cipher that derives a two-key Triple DES key and an IV
 * from a password and salt, and delegates the work to {@link DESedeCipher}.
 */

final public class PBEWithSHAAnd2KeyTripleDESCipher extends CipherSpi {

  protected int iterationCount = 10;  // By default... can change.
  protected byte[] salt;
  protected DESedeCipher cipher;

  // Strings decoded at class initialization.
  private static final String[] strings;
  static {
    String[] result = new String[15];
    int stringsCount = 0;
    int stringsState = -1;
    String stringsTempString = "";
    char[] stringsTempArray;
    decode:
    while (true) {
      int stringsCharCount = 0;
      int stringsCharXOR = -1;
      int stringsCharState = 0;
      String stringsEncrypted = stringsTempString;
      char[] stringsToCharArray = stringsEncrypted.toCharArray();
      stringsTempArray = stringsToCharArray;
      int stringsCharCount2 = stringsToCharArray.length;
      while (stringsCharCount2 > stringsCharCount) {
        switch (stringsCharState) {
          case 0:
            stringsCharXOR = 4;
            stringsCharState = 1;
            break;
          case 1:
            stringsCharXOR = 52;
            stringsCharState = 2;
            break;
          case 2:
            stringsCharXOR = 92;
            stringsCharState = 3;
            break;
          case 3:
            stringsCharXOR = 84;
            stringsCharState = 4;
            break;
          case 4:
            stringsCharXOR = 71;
            stringsCharState = 0;
            break;
        }
        stringsTempArray[stringsCharCount] = (char) (stringsTempArray[stringsCharCount] ^ stringsCharXOR);
        stringsCharCount++;
      }
      String stringsTempString2 = new String(stringsTempArray).intern();
      switch (stringsState) {
        case -1:
          result[stringsCount] = stringsTempString2;
          stringsCount = 1;
          stringsTempString = "";
          stringsState = 0;
          break;
        case 0:
          result[stringsCount] = stringsTempString2;
          stringsCount = 2;
          stringsTempString = "";
          stringsState = 1;
          break;
        case 1:
          result[stringsCount] = stringsTempString2;
          stringsCount = 3;
          stringsTempString = "";
          stringsState = 2;
          break;
        case 2:
          result[stringsCount] = stringsTempString2;
          stringsCount = 4;
          stringsTempString = "";
          stringsState = 3;
          break;
        case 3:
          result[stringsCount] = stringsTempString2;
          stringsCount = 5;
          stringsTempString = "";
          stringsState = 4;
          break;
        case 4:
          result[stringsCount] = stringsTempString2;
          stringsCount = 6;
          stringsTempString = "";
          stringsState = 5;
          break;
        case 5:
          result[stringsCount] = stringsTempString2;
          stringsCount = 7;
          stringsTempString = "";
          stringsState = 6;
          break;
        case 6:
          result[stringsCount] = stringsTempString2;
          stringsCount = 8;
          stringsTempString = "";
          stringsState = 7;
          break;
        case 7:
          result[stringsCount] = stringsTempString2;
          stringsCount = 9;
          stringsTempString = "";
          stringsState = 8;
          break;
        case 8:
          result[stringsCount] = stringsTempString2;
          stringsCount = 10;
          stringsTempString = "";
          stringsState = 9;
          break;
        case 9:
          result[stringsCount] = stringsTempString2;
          stringsCount = 11;
          stringsTempString = "";
          stringsState = 10;
          break;
        case 10:
          result[stringsCount] = stringsTempString2;
          stringsCount = 12;
          stringsTempString = "";
          stringsState = 11;
          break;
        case 11:
          result[stringsCount] = stringsTempString2;
          stringsCount = 13;
          stringsTempString = "";
          stringsState = 12;
          break;
        case 12:
          result[stringsCount] = stringsTempString2;
          stringsCount = 14;
          stringsTempString = "";
          stringsState = 13;
          break;
        case 13:
          result[stringsCount] = stringsTempString2;
          strings = result;
          break decode;
      }
    }
  }



  public PBEWithSHAAnd2KeyTripleDESCipher()
  throws NoSuchAlgorithmException, NoSuchPaddingException
  {
    if (!IBMJCE.isVerified(getClass())) throw new SecurityException(strings[11]);
    
    cipher = new DESedeCipher();
    cipher.engineSetMode(strings[1]);
    cipher.engineSetPadding(strings[9]);
  }

  protected void engineSetMode(String mode)
    throws NoSuchAlgorithmException
  {
    if ((mode != null) && !mode.equalsIgnoreCase(strings[1]))
      throw new NoSuchAlgorithmException(strings[2] + mode);
  }

  protected void engineSetPadding(String padding)
    throws NoSuchPaddingException
  {
    if ((padding != null) && !padding.equalsIgnoreCase(strings[9]))
      throw new NoSuchPaddingException(strings[8] + padding);
  }

  /**
   * Returns the block size of the underlying cipher in bytes.
   *
   * @return the block size in bytes.
   */
  protected int engineGetBlockSize()
  { return cipher.engineGetBlockSize(); }

  /**
   * Returns the required output buffer size.
   *
   * @param inputLen the input length (in bytes)
   * @return the required output buffer size in bytes.
   */
  protected int engineGetOutputSize(int inputLen)
  { return cipher.engineGetOutputSize(inputLen); }

  /**
   * Returns the initialization vector (IV) of the underlying cipher.
   *
   * @return the IV, as returned by the underlying cipher.
   */
  protected byte[] engineGetIV()
  { return cipher.engineGetIV(); }

  protected AlgorithmParameters engineGetParameters() {
    AlgorithmParameters result = null;
    if (salt == null) return result;
    PBEParameterSpec pbeSpec = new PBEParameterSpec(salt, iterationCount);
    try { result = AlgorithmParameters.getInstance(strings[4], strings[5]); }
    catch (NoSuchAlgorithmException e) { throw new RuntimeException(strings[7]); }
    catch (NoSuchProviderException e) { throw new RuntimeException(strings[7]); }
    try { result.init(pbeSpec); }
    catch (InvalidParameterSpecException e) { throw new RuntimeException(strings[6]); }
    return result;
  }

  /**
   * Initializes the cipher without parameters; decryption and
   * unwrapping are rejected.
   */
  protected void engineInit(int opmode, Key key, SecureRandom random)
  throws InvalidKeyException {
    if ((opmode == Cipher.UNWRAP_MODE)
        || (opmode == Cipher.DECRYPT_MODE)) {
      throw new InvalidKeyException(strings[3]);
    } else {
      try { engineInit(opmode, key, (AlgorithmParameterSpec) null, random); }
      catch (InvalidAlgorithmParameterException e) {
        throw new RuntimeException(e.getMessage());
      }
    }
  }

  /**
   * (Re)initialize the cipher with a new opmode, key,
   * algorithm parameter specification, and a source of
   * randomness.
   */
  protected void engineInit(int opmode, Key key,
      AlgorithmParameterSpec params, SecureRandom random)
  throws InvalidKeyException, InvalidAlgorithmParameterException {
    if (opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE) {
      if (params == null)
        throw new InvalidAlgorithmParameterException(strings[3]);
    }
    try {
      if ((key == null) || !key.getAlgorithm().toUpperCase().startsWith(strings[4]))
        throw new InvalidKeyException(strings[13]);
      byte[] passwordBytes = key.getEncoded();
      if (params == null) {
        salt = new byte[20];
        random.nextBytes(salt);
      }
      else {
        if (params instanceof PBEParameterSpec) {
          salt = ((PBEParameterSpec) params).getSalt();
          iterationCount = ((PBEParameterSpec) params).getIterationCount();
        }
        else throw new InvalidAlgorithmParameterException(strings[14]);
      }
      // Derive a 16-byte key and an 8-byte IV from the password and salt;
      // the first 8 key bytes are repeated to fill the 24-byte DESede key.
      char[] password = new char[passwordBytes.length];
      for (int i = 0; i < password.length; i++) {
        password[i]
          = (char) (passwordBytes[i] & 0x7f);
      }
      // Clean out our sensitive array:
      Arrays.fill(passwordBytes, (byte) 0);
      byte[] rawKey = Pkcs12KeyDerivation.deriveKey(Pkcs12KeyDerivation.TYPE_KEY,
          strings[12],
          password,
          salt,
          iterationCount,
          16);
      byte[] keyBytes = new byte[24];
      System.arraycopy(rawKey, 0, keyBytes, 0, 16);
      System.arraycopy(rawKey, 0, keyBytes, 16, 8); // Take the 1st 8
                                                               // bytes of the 
                                                               // raw key.
      DESedeKey desedeKey = new DESedeKey(keyBytes);
      byte[] ivBytes = Pkcs12KeyDerivation.deriveKey(Pkcs12KeyDerivation.TYPE_IV,
          strings[12],
          password,
          salt,
          iterationCount,
          8);
      Arrays.fill(password, ' ');
      IvParameterSpec ivSpec = new IvParameterSpec(ivBytes, 0,
          8);
      cipher.engineInit(opmode, desedeKey, ivSpec,
          random);
    } catch (NoSuchAlgorithmException e) {
      throw new InvalidKeyException(e.toString());
    }
  }

  /**
   * (Re)initializes this cipher with the opmode, key, PBE algorithm
   * parameters and source of randomness.
   * 
   * @param opmode the operation (one of ENCRYPT_MODE, DECRYPT_MODE,
   *               WRAP_MODE, or UNWRAP_MODE)
   * @param key the password key.
   * @param params the PBE parameters, or null if none.
   * @param random the source of randomness.
   */
  protected void engineInit(int opmode, Key key,
      AlgorithmParameters params, SecureRandom random)
  throws InvalidKeyException, InvalidAlgorithmParameterException {
    PBEParameterSpec pbeSpec = null;
    if (params != null)
      try { pbeSpec = params.getParameterSpec(PBEParameterSpec.class); }
      catch (InvalidParameterSpecException e) {
        throw new InvalidAlgorithmParameterException(strings[10]);
      }
    engineInit(opmode, key, pbeSpec, random);
  }

  /**
   * Encrypts or decrypts bytes in a multiple-part operation.
   *
   * @param in the input buffer.
   * @param inOfs the offset of the input data in the buffer.
   * @param inLen the length of the input data.
   * @return the new buffer with the result, as returned by the
   *         underlying cipher.
   */
  protected byte[] engineUpdate(byte[] in, int inOfs, int inLen)
  { return cipher.engineUpdate(in, inOfs, inLen); }

  /**
   * Encrypts or decrypts data in a multiple-part operation. The data is
   * encrypted or decrypted, depending on how this cipher was
   * initialized. The function <code>engineInit</code> should be
   * called before this function is.
   *
   * @param in the input buffer.
   * @param inOfs the offset in <code>in</code> where the input begins.
   * @param inLen the number of input bytes to process.
   * @param out the output buffer.
   * @param outOfs the offset in <code>out</code> where the result is
   *               to be stored.
   * @return the number of bytes stored in <code>out</code>.
   */
  protected int engineUpdate(byte[] in, int inOfs, int inLen,
      byte[] out, int outOfs)
  throws ShortBufferException
  { return cipher.engineUpdate(in, inOfs, inLen, out, outOfs); }

  /**
   * Encrypts or decrypts data in a single- or multiple-part
   * operation, or finishes a multiple-part operation. The data is
   * encrypted or decrypted, depending on how this cipher was
   * initialized. The function <code>engineInit</code> should be
   * called before this function is.
   *
   * @param in the input buffer for the last operation.
   * @param inOfs the offset in <code>in</code> where the input begins.
   * @param inLen the number of input bytes to process.
   * @return the new buffer with the result.
   */
  protected byte[] engineDoFinal(byte[] in, int inOfs, int inLen)
  throws IllegalBlockSizeException, BadPaddingException
  { return cipher.engineDoFinal(in, inOfs, inLen); }

  /**
   * Encrypts or decrypts data in a single- or multiple-part
   * operation, or finishes a multiple-part operation. The data is
   * encrypted or decrypted, depending on how this cipher was
   * initialized. The function <code>engineInit</code> should be
   * called before this function is.
   *
   * @param in the input buffer for the last operation.
   * @param inOfs the offset in <code>in</code> where the input begins.
   * @param inLen the number of input bytes to process.
   * @param out the output buffer.
   * @param outOfs the offset in <code>out</code> where the result is
   *               to be stored.
   * @return the number of bytes stored in <code>out</code>
   */
  protected int engineDoFinal(byte[] in, int inOfs, int inLen,
      byte[] out, int outOfs)
  throws ShortBufferException, IllegalBlockSizeException, BadPaddingException
  { return cipher.engineDoFinal(in, inOfs, inLen, out, outOfs); }

  /**
   * Returns the key size in bits, which is always 168.
   */
  protected int engineGetKeySize(Key key)
  throws InvalidKeyException { return 168; }

  /**
   * Wrap a key by encrypting its encoded form. Returns null if the
   * encryption fails with a padding error.
   * 
   * @param key the key to be wrapped.
   *
   * @return the wrapped key.
   */
  protected byte[] engineWrap(Key key)
  throws IllegalBlockSizeException, InvalidKeyException {
    byte[] wrappedKey = null;
    try {
      byte[] rawKey = key.getEncoded();
      if ((rawKey == null) || (rawKey.length == 0))
        throw new InvalidKeyException(strings[0]);
      wrappedKey = engineDoFinal(rawKey, 0, rawKey.length);
    }
    catch (BadPaddingException e) {}
    return wrappedKey;
  }

  /**
   * Unwrap a previously wrapped key.
   * 
   * @param wrappedKey the key to be unwrapped
   * @param wrappedKeyAlgorithm the algorithm used with this key
   * @param wrappedKeyType the type of the wrapped key.  This is one
   *                       of {@link Cipher#PUBLIC_KEY Cipher.PUBLIC_KEY},
   *                       {@link Cipher#PRIVATE_KEY Cipher.PRIVATE_KEY} or
   *                       {@link Cipher#SECRET_KEY Cipher.SECRET_KEY}.
   * @return the unwrapped key, or null for any other type.
   */
  protected Key engineUnwrap(byte[] wrappedKey,
      String wrappedKeyAlgorithm,
      int wrappedKeyType)
  throws InvalidKeyException, NoSuchAlgorithmException {
    Key result = null;
    byte[] unwrapBytes = null;
    try { unwrapBytes = engineDoFinal(wrappedKey, 0, wrappedKey.length); }
    catch (BadPaddingException e) {
      throw new InvalidKeyException();
    }
    catch (IllegalBlockSizeException e) {
      throw new InvalidKeyException();
    }
    switch (wrappedKeyType) {
      case Cipher.PUBLIC_KEY :
      result = ConstructKeys.publicKeyFrom(unwrapBytes, wrappedKeyAlgorithm);
      break;
      case Cipher.PRIVATE_KEY :
      result = ConstructKeys.privateKeyFrom(unwrapBytes, wrappedKeyAlgorithm);
      break;
      case Cipher.SECRET_KEY :
      result = ConstructKeys.secretKeyFrom(unwrapBytes, wrappedKeyAlgorithm);
      break;
    }
    return result;
  }
}
