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
  private boolean phaseDone = false;
  
  private BigInteger privateValue;
  
  private BigInteger peerPublicValue;
  
  private BigInteger p = null, g = null;
  
  private static final String[] strings;
  
  public DHKeyAgreement() {
    if (!IBMJCE.isVerified(getClass()))
      throw new SecurityException(strings[7]); 
  }
  
  protected void engineInit(Key paramKey, java.security.SecureRandom paramSecureRandom) throws InvalidKeyException {
    try {
      engineInit(paramKey, null, paramSecureRandom);
    } catch (InvalidAlgorithmParameterException invalidAlgorithmParameterException) {}
  }
  
  protected void engineInit(Key paramKey, AlgorithmParameterSpec paramAlgorithmParameterSpec, java.security.SecureRandom paramSecureRandom) throws InvalidKeyException, InvalidAlgorithmParameterException {
    this.phaseDone = false;
    this.p = null;
    this.g = null;
    if (paramAlgorithmParameterSpec != null && 
      !(paramAlgorithmParameterSpec instanceof DHParameterSpec))
      throw new InvalidAlgorithmParameterException(strings[17]); 
    if (!(paramKey instanceof javax.crypto.interfaces.DHPrivateKey))
      throw new InvalidKeyException(strings[18]); 
    javax.crypto.interfaces.DHPrivateKey dHPrivateKey = (javax.crypto.interfaces.DHPrivateKey)paramKey;
    if (paramAlgorithmParameterSpec != null) {
      this.p = ((DHParameterSpec)paramAlgorithmParameterSpec).getP();
      this.g = ((DHParameterSpec)paramAlgorithmParameterSpec).getG();
    } 
    BigInteger bigInteger2 = dHPrivateKey.getParams().getP();
    BigInteger bigInteger3 = dHPrivateKey.getParams().getG();
    if (this.p != null && bigInteger2 != null && !this.p.equals(bigInteger2))
      throw new InvalidKeyException(strings[0]); 
    if (this.g != null && bigInteger3 != null && !this.g.equals(bigInteger3))
      throw new InvalidKeyException(strings[0]); 
    if ((this.p == null && bigInteger2 == null) || (this.g == null && bigInteger3 == null))
      throw new InvalidKeyException(strings[19]); 
    if (bigInteger2 != null)
      this.p = bigInteger2;
    if (bigInteger3 != null)
      this.g = bigInteger3;
    this.privateValue = dHPrivateKey.getX();
  }
  
  protected Key engineDoPhase(Key paramKey, boolean paramBoolean) throws InvalidKeyException, IllegalStateException {
    if (!(paramKey instanceof javax.crypto.interfaces.DHPublicKey))
      throw new InvalidKeyException(strings[2]); 
    javax.crypto.interfaces.DHPublicKey dHPublicKey = (javax.crypto.interfaces.DHPublicKey)paramKey;
    if (this.p == null || this.g == null)
      throw new IllegalStateException(strings[1]); 
    BigInteger bigInteger2 = dHPublicKey.getParams().getP();
    BigInteger bigInteger3 = dHPublicKey.getParams().getG();
    if (bigInteger2 != null && !this.p.equals(bigInteger2))
      throw new InvalidKeyException(strings[0]); 
    if (bigInteger3 != null && !this.g.equals(bigInteger3))
      throw new InvalidKeyException(strings[0]); 
    BigInteger bigInteger1 = dHPublicKey.getY();
    if (bigInteger1.compareTo(BigInteger.ONE) <= 0 || bigInteger1.compareTo(this.p.subtract(BigInteger.ONE)) >= 0)
      throw new InvalidKeyException("The peer's public value is out of range");
    this.peerPublicValue = bigInteger1;
    this.phaseDone = true;
    if (!paramBoolean) {
      byte[] arrayOfByte = engineGenerateSecret();
      return new DHPublicKey(new BigInteger(1, arrayOfByte), this.p, this.g);
    } 
    return null;
  }
  
  protected byte[] engineGenerateSecret() throws IllegalStateException {
    if (!this.phaseDone)
      throw new IllegalStateException(strings[4]); 
    this.phaseDone = false;
    BigInteger bigInteger2 = this.peerPublicValue.modPow(this.privateValue, this.p);
    byte[] arrayOfByte1 = bigInteger2.toByteArray();
    if (bigInteger2.bitLength() % 8 == 0) {
      byte[] arrayOfByte = new byte[arrayOfByte1.length - 1];
      System.arraycopy(arrayOfByte1, 1, arrayOfByte, 0, arrayOfByte.length);
      return arrayOfByte;
    } 
    return arrayOfByte1;
  }
  
  protected int engineGenerateSecret(byte[] paramArrayOfByte, int paramInt) throws IllegalStateException, ShortBufferException {
    if (!this.phaseDone)
      throw new IllegalStateException(strings[4]); 
    if (paramArrayOfByte == null)
      throw new ShortBufferException(strings[5]); 
    BigInteger bigInteger2 = this.peerPublicValue.modPow(this.privateValue, this.p);
    byte[] arrayOfByte1 = bigInteger2.toByteArray();
    // Only a leading sign byte is dropped.
    if (bigInteger2.bitLength() % 8 == 0) {
      if (paramArrayOfByte.length - paramInt < arrayOfByte1.length - 1)
        throw new ShortBufferException(strings[3]); 
      System.arraycopy(arrayOfByte1, 1, paramArrayOfByte, paramInt, arrayOfByte1.length - 1);
      this.phaseDone = false;
      return arrayOfByte1.length - 1;
    } 
    if (paramArrayOfByte.length - paramInt < arrayOfByte1.length)
      throw new ShortBufferException(strings[6]); 
    System.arraycopy(arrayOfByte1, 0, paramArrayOfByte, paramInt, arrayOfByte1.length);
    this.phaseDone = false;
    return arrayOfByte1.length;
  }
  
  protected SecretKey engineGenerateSecret(String paramString) throws IllegalStateException, NoSuchAlgorithmException, InvalidKeyException {
    if (paramString == null)
      throw new NoSuchAlgorithmException(strings[9]); 
    byte[] arrayOfByte = engineGenerateSecret();
    if (paramString.equalsIgnoreCase(strings[15]))
      return new DESKey(arrayOfByte); 
    if (paramString.equalsIgnoreCase(strings[12]) || paramString
      .equalsIgnoreCase(strings[16]))
      return new DESedeKey(arrayOfByte); 
    if (paramString.equalsIgnoreCase(strings[11])) {
      int i = arrayOfByte.length;
      if (i >= 56)
        i = 56; 
      return new SecretKeySpec(arrayOfByte, 0, i, strings[11]);
    } 
    if (paramString.equalsIgnoreCase(strings[13])) {
      int i = arrayOfByte.length;
      SecretKeySpec secretKeySpec = null;
      // Picks the largest AES key size that the secret can fill.
      for (int j = AESConstants.AES_KEYSIZES.length - 1; secretKeySpec == null && j >= 0; j--) {
        if (i >= AESConstants.AES_KEYSIZES[j]) {
          i = AESConstants.AES_KEYSIZES[j];
          secretKeySpec = new SecretKeySpec(arrayOfByte, 0, i, strings[13]);
        } 
      } 
      if (secretKeySpec == null)
        throw new InvalidKeyException(strings[10]); 
      return secretKeySpec;
    } 
    if (paramString.equals(strings[8]))
      return new SecretKeySpec(arrayOfByte, strings[8]); 
    throw new NoSuchAlgorithmException(strings[14] + paramString);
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
