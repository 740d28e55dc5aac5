/*
 * Runs Diffie-Hellman key agreement using a local private key and one or more peer public keys.
 * engineInit takes the private value and the group parameters p and g from the key, the spec, or
 * both, and these must agree. engineDoPhase checks the peer's key against the same group and
 * range, records its public value, and sets phaseDone. The engineGenerateSecret forms compute
 * peerY^x mod p and clear phaseDone, so each new secret needs another engineDoPhase. A non-final
 * phase returns an intermediate public key for the next party. The named-algorithm form turns the
 * raw secret into a key of the requested type.
 */
package com.ibm.crypto.provider;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyAgreementSpi;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class DHKeyAgreement extends KeyAgreementSpi implements KeyAgreementMarker {
  /**
   * Set by a successful engineDoPhase and cleared by engineInit and by generating a secret; it
   * guards every engineGenerateSecret form.
   */
  private boolean phaseDone = false;
  
  private BigInteger privateValue;
  
  private BigInteger peerPublicValue;
  
  /**
   * Null until engineInit succeeds; engineDoPhase refuses to run while either is null.
   */
  private BigInteger p = null, g = null;
  
  private static final String[] strings;
  
  public DHKeyAgreement() {
    if (!IBMJCE.isVerified(getClass()))
      throw new SecurityException(strings[7]); 
  }
  
  protected void engineInit(Key key, java.security.SecureRandom random) throws InvalidKeyException {
    try {
      engineInit(key, null, random);
    } catch (InvalidAlgorithmParameterException e) {}
  }
  
  protected void engineInit(Key key, AlgorithmParameterSpec params, java.security.SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
    // Clearing state first means a failed re-init leaves no phase or group from an earlier run.
    this.phaseDone = false;
    this.p = null;
    this.g = null;
    if (params != null && 
      !(params instanceof DHParameterSpec))
      throw new InvalidAlgorithmParameterException(strings[17]); 
    if (!(key instanceof javax.crypto.interfaces.DHPrivateKey))
      throw new InvalidKeyException(strings[18]); 
    javax.crypto.interfaces.DHPrivateKey dhPrivateKey = (javax.crypto.interfaces.DHPrivateKey)key;
    if (params != null) {
      this.p = ((DHParameterSpec)params).getP();
      this.g = ((DHParameterSpec)params).getG();
    } 
    BigInteger keyP = dhPrivateKey.getParams().getP();
    BigInteger keyG = dhPrivateKey.getParams().getG();
    // When both the spec and the key supply p (and likewise g), the values must be equal.
    if (this.p != null && keyP != null && !this.p.equals(keyP))
      throw new InvalidKeyException(strings[0]); 
    if (this.g != null && keyG != null && !this.g.equals(keyG))
      throw new InvalidKeyException(strings[0]); 
    // Each of p and g must come from at least one of the spec or the key.
    if ((this.p == null && keyP == null) || (this.g == null && keyG == null))
      throw new InvalidKeyException(strings[19]); 
    // Key values take over when present; if both sources were given they are already known to be
    // equal.
    if (keyP != null)
      this.p = keyP;
    if (keyG != null)
      this.g = keyG;
    this.privateValue = dhPrivateKey.getX();
  }
  
  protected Key engineDoPhase(Key key, boolean lastPhase) throws InvalidKeyException, IllegalStateException {
    if (!(key instanceof javax.crypto.interfaces.DHPublicKey))
      throw new InvalidKeyException(strings[2]); 
    javax.crypto.interfaces.DHPublicKey dhPublicKey = (javax.crypto.interfaces.DHPublicKey)key;
    // engineInit must have completed before any phase.
    if (this.p == null || this.g == null)
      throw new IllegalStateException(strings[1]); 
    BigInteger peerP = dhPublicKey.getParams().getP();
    BigInteger peerG = dhPublicKey.getParams().getG();
    if (peerP != null && !this.p.equals(peerP))
      throw new InvalidKeyException(strings[0]); 
    if (peerG != null && !this.g.equals(peerG))
      throw new InvalidKeyException(strings[0]); 
    BigInteger peerY = dhPublicKey.getY();
    // Only 2 to p-2 is accepted; for example, with p = 23, the values 1 and 22 are rejected and 2
    // through 21 pass.
    if (peerY.compareTo(BigInteger.ONE) <= 0 || peerY.compareTo(this.p.subtract(BigInteger.ONE)) >= 0)
      throw new InvalidKeyException("The peer's public value is out of range");
    this.peerPublicValue = peerY;
    this.phaseDone = true;
    // For a non-final phase the shared value is computed at once (which clears phaseDone) and
    // returned as a public key in the same group, for use by a further party.
    if (!lastPhase) {
      byte[] secret = engineGenerateSecret();
      return new DHPublicKey(new BigInteger(1, secret), this.p, this.g);
    } 
    return null;
  }
  
  protected byte[] engineGenerateSecret() throws IllegalStateException {
    if (!this.phaseDone)
      throw new IllegalStateException(strings[4]); 
    this.phaseDone = false;
    // Example: with p = 23, peer value 4 and private value 3, the secret is 64 mod 23 = 18.
    BigInteger secret = this.peerPublicValue.modPow(this.privateValue, this.p);
    byte[] secretBytes = secret.toByteArray();
    // BigInteger.toByteArray adds a 0x00 sign byte when the top bit of the highest byte is set,
    // which happens exactly when bitLength is a multiple of 8; for example, 200 encodes as 00 C8
    // and is returned as C8.
    if (secret.bitLength() % 8 == 0) {
      byte[] trimmed = new byte[secretBytes.length - 1];
      System.arraycopy(secretBytes, 1, trimmed, 0, trimmed.length);
      return trimmed;
    } 
    return secretBytes;
  }
  
  protected int engineGenerateSecret(byte[] sharedSecret, int offset) throws IllegalStateException, ShortBufferException {
    if (!this.phaseDone)
      throw new IllegalStateException(strings[4]); 
    // A null output buffer is reported as a short buffer.
    if (sharedSecret == null)
      throw new ShortBufferException(strings[5]); 
    BigInteger secret = this.peerPublicValue.modPow(this.privateValue, this.p);
    byte[] secretBytes = secret.toByteArray();
    // Only a leading sign byte is dropped.
    if (secret.bitLength() % 8 == 0) {
      // The space check comes before any copy, and phaseDone is cleared only after a successful
      // copy, so a caller can retry with a larger buffer.
      if (sharedSecret.length - offset < secretBytes.length - 1)
        throw new ShortBufferException(strings[3]); 
      System.arraycopy(secretBytes, 1, sharedSecret, offset, secretBytes.length - 1);
      this.phaseDone = false;
      return secretBytes.length - 1;
    } 
    if (sharedSecret.length - offset < secretBytes.length)
      throw new ShortBufferException(strings[6]); 
    System.arraycopy(secretBytes, 0, sharedSecret, offset, secretBytes.length);
    this.phaseDone = false;
    return secretBytes.length;
  }
  
  protected SecretKey engineGenerateSecret(String algorithm) throws IllegalStateException, NoSuchAlgorithmException, InvalidKeyException {
    // A null name is rejected before the secret is computed, so phaseDone is left untouched.
    if (algorithm == null)
      throw new NoSuchAlgorithmException(strings[9]); 
    // Computing the secret here consumes the phase even if the name turns out to be unknown.
    byte[] secret = engineGenerateSecret();
    if (algorithm.equalsIgnoreCase(strings[15]))
      return new DESKey(secret); 
    if (algorithm.equalsIgnoreCase(strings[12]) || algorithm
      .equalsIgnoreCase(strings[16]))
      return new DESedeKey(secret); 
    if (algorithm.equalsIgnoreCase(strings[11])) {
      // The key is cut to at most the first 56 bytes of the secret; for example, a 128-byte secret
      // yields a 56-byte key.
      int length = secret.length;
      if (length >= 56)
        length = 56; 
      return new SecretKeySpec(secret, 0, length, strings[11]);
    } 
    if (algorithm.equalsIgnoreCase(strings[13])) {
      int length = secret.length;
      SecretKeySpec secretKeySpec = null;
      // Picks the largest AES key size that the secret can fill.
      for (int j = AESConstants.AES_KEYSIZES.length - 1; secretKeySpec == null && j >= 0; j--) {
        if (length >= AESConstants.AES_KEYSIZES[j]) {
          length = AESConstants.AES_KEYSIZES[j];
          secretKeySpec = new SecretKeySpec(secret, 0, length, strings[13]);
        } 
      } 
      // Thrown when the secret is shorter than every entry in AES_KEYSIZES.
      if (secretKeySpec == null)
        throw new InvalidKeyException(strings[10]); 
      return secretKeySpec;
    } 
    // Unlike the names above, this one is matched case-sensitively, and the whole secret becomes
    // the key.
    if (algorithm.equals(strings[8]))
      return new SecretKeySpec(secret, strings[8]); 
    throw new NoSuchAlgorithmException(strings[14] + algorithm);
  }
  
  // Decodes the XOR-masked message strings.
  static  {
    String[] encoded = { "", "", "", "", "", "", "", "", "", "", 
        "", "", "", "", "", "", "", "", "", "" };
    strings = new String[encoded.length];
    for (int b1 = 0; b1 < encoded.length; b1++) {
      char[] arrayOfChar = encoded[b1].toCharArray();
      for (int b2 = 0; b2 < arrayOfChar.length; b2++)
        arrayOfChar[b2] = (char)(arrayOfChar[b2] ^ 
          ((b2 % 5 == 0) ? 22 : ((b2 % 5 == 1) ? 42 : ((b2 % 5 == 2) ? 62 : ((b2 % 5 == 3) ? 106 : 25)))));
      strings[b1] = (new String(arrayOfChar)).intern();
    } 
  }
}
