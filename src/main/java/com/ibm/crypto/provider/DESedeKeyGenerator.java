/*
 * Generates triple-DES secret keys from a random source, in either the 168-bit three-key form or
 * the 112-bit two-key form. Callers can set the size and the random source through engineInit. If
 * no random source was set, engineGenerateKey creates a SecureRandom on first use, and the size
 * stays at 168. Each generated buffer gets DES parity bits on every 8-byte block, is wrapped in a
 * DESedeKey, and the local buffer is then zero-filled.
 */
package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

public final class DESedeKeyGenerator extends KeyGeneratorSpi {
  private java.security.SecureRandom random;
  /**
   * Effective key strength in bits; it stays 168 unless engineInit(int, SecureRandom) sets it to
   * 112.
   */
  private int keySize = 168;
  private static final String[] strings;
  
  public DESedeKeyGenerator() {
    // Construction fails with a SecurityException when the provider check rejects this class.
    if (!IBMJCE.isVerified(getClass()))
      throw new SecurityException(strings[3]); 
  }
  
  protected void engineInit(java.security.SecureRandom random) { this.random = random; }
  
  /**
   * Initialising from a parameter spec is not supported, so every call throws.
   */
  protected void engineInit(AlgorithmParameterSpec params, java.security.SecureRandom random) throws InvalidAlgorithmParameterException { throw new InvalidAlgorithmParameterException(strings[1]); }
  
  protected void engineInit(int keysize, java.security.SecureRandom random) {
    // Only 112 and 168 are accepted; a request for 192 throws before keySize or random is touched.
    if (keysize != 112 && keysize != 168)
      throw new InvalidParameterException(strings[2]); 
    this.keySize = keysize;
    engineInit(random);
  }
  
  protected SecretKey engineGenerateKey() {
    // With no caller-supplied source, a named SecureRandom algorithm is tried first, and the
    // platform default is used if that name is unavailable.
    if (this.random == null)
      try {
        this.random = java.security.SecureRandom.getInstance(strings[0]);
      } catch (NoSuchAlgorithmException noSuchAlgorithmException) {
        this.random = new java.security.SecureRandom();
      }  
    // The buffer is 24 bytes for both sizes because a DESedeKey is built from three 8-byte DES
    // keys.
    byte[] keyBytes = new byte[24];
    if (this.keySize == 168) {
      this.random.nextBytes(keyBytes);
      // Parity is fixed separately on each 8-byte DES key, at offsets 0, 8 and 16.
      DESKeyGenerator.setParityBits(keyBytes, 0);
      DESKeyGenerator.setParityBits(keyBytes, 8);
      DESKeyGenerator.setParityBits(keyBytes, 16);
    } else {
      // Two-key form: 16 random bytes give K1 and K2 at bytes 0 to 15, and K1 is copied again into
      // bytes 16 to 23, producing K1, K2, K1.
      byte[] twoKeys = new byte[16];
      this.random.nextBytes(twoKeys);
      DESKeyGenerator.setParityBits(twoKeys, 0);
      DESKeyGenerator.setParityBits(twoKeys, 8);
      System.arraycopy(twoKeys, 0, keyBytes, 0, twoKeys.length);
      System.arraycopy(twoKeys, 0, keyBytes, 16, 8);
      Arrays.fill(twoKeys, (byte)0);
    } 
    SecretKey secretKey = null;
    try {
      secretKey = new DESedeKey(keyBytes);
    } catch (InvalidKeyException invalidKeyException) {
      // The 24 parity-adjusted bytes are not expected to be rejected here, so a failure is
      // rethrown unchecked because this method declares no checked exceptions.
      throw new RuntimeException(invalidKeyException.getMessage());
    } 
    Arrays.fill(keyBytes, (byte)0);
    return secretKey;
  }
  
  // Decodes the XOR-masked message strings.
  static  {
    String[] encoded = { "", "", "", "" };
    strings = new String[encoded.length];
    for (int b1 = 0; b1 < encoded.length; b1++) {
      char[] arrayOfChar = encoded[b1].toCharArray();
      for (int b2 = 0; b2 < arrayOfChar.length; b2++)
        arrayOfChar[b2] = (char)(arrayOfChar[b2] ^ 
          ((b2 % 5 == 0) ? 50 : ((b2 % 5 == 1) ? 1 : ((b2 % 5 == 2) ? 11 : ((b2 % 5 == 3) ? 90 : 38)))));
      strings[b1] = (new String(arrayOfChar)).intern();
    } 
  }
}
