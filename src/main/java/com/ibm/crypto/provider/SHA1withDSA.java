/*
 * Performs DSA signing and verification behind SignatureSpi. An init method records the key with
 * its p, q and g, sets the mode and resets the digest. Update calls only feed the digest.
 * engineSign or engineVerify then finishes the digest, truncates it to q's byte length and does
 * the modular arithmetic, with signatures stored as a DER SEQUENCE of the integers r and s. The
 * digest name comes from the static algorithm field or a subclass argument, looked up at the
 * provider named by strings[0].
 */
package com.ibm.crypto.provider;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;

public class SHA1withDSA extends SignatureSpi
{
  /**
   * Set by the static initializer; the no-argument constructor uses it as the digest name.
   */
  protected static String algorithm;
  private static final int MODE_UNINITIALIZED = 0;
  private static final int MODE_SIGN = 1;
  private static final int MODE_VERIFY = 2;
  /**
   * Indexes modeNames in toString, so it stays within 0..2.
   */
  private int mode = MODE_UNINITIALIZED;
  private BigInteger publicY;
  private BigInteger privateX;
  private BigInteger dsaP;
  private BigInteger dsaQ;
  private BigInteger dsaG;
  /**
   * Byte length of q, which is also the longest hash prefix used.
   */
  private int signatureLength;
  private DSAParams dsaParams;
  protected MessageDigest digest;
  private static final String[] modeNames;
  private static final String[] strings;

  public SHA1withDSA()
    throws NoSuchAlgorithmException, NoSuchProviderException
  {
    this.digest = MessageDigest.getInstance(algorithm, strings[0]);
  }

  /**
   * Lets subclasses reuse the DSA arithmetic with another digest.
   */
  protected SHA1withDSA(String digestAlgorithm)
    throws NoSuchAlgorithmException, NoSuchProviderException
  {
    this.digest = MessageDigest.getInstance(digestAlgorithm, strings[0]);
  }

  protected Object engineGetParameter(String param)
    throws InvalidParameterException
  {
    throw new UnsupportedOperationException();
  }

  protected void engineInitSign(PrivateKey key) throws InvalidKeyException
  {
    if (!(key instanceof DSAPrivateKey)) {
      throw new InvalidKeyException(strings[3] + key);
    }
    this.mode = MODE_SIGN;
    DSAPrivateKey privateKey = (DSAPrivateKey)key;
    this.privateX = privateKey.getX();
    this.dsaParams = privateKey.getParams();
    if (this.dsaParams == null) {
      throw new InvalidKeyException(strings[2]);
    }
    this.dsaP = this.dsaParams.getP();
    this.dsaQ = this.dsaParams.getQ();
    this.dsaG = this.dsaParams.getG();
    // ceil(bitLength / 8): a 160-bit q gives 20 and a 224-bit q gives 28.
    this.signatureLength = new Double(Math.ceil(this.dsaQ.bitLength() / 8.0F)).intValue();

    // Drops data fed under a previous key or mode.
    this.digest.reset();
  }

  protected void engineInitVerify(PublicKey key) throws InvalidKeyException
  {
    if (!(key instanceof DSAPublicKey)) {
      throw new InvalidKeyException(strings[9] + key);
    }
    this.mode = MODE_VERIFY;
    DSAPublicKey publicKey = (DSAPublicKey)key;
    this.publicY = publicKey.getY();
    this.dsaParams = publicKey.getParams();
    if (this.dsaParams == null) {
      throw new InvalidKeyException(strings[2]);
    }
    this.dsaP = this.dsaParams.getP();
    this.dsaQ = this.dsaParams.getQ();
    this.dsaG = this.dsaParams.getG();
    this.signatureLength = new Double(Math.ceil(this.dsaQ.bitLength() / 8.0F)).intValue();

    this.digest.reset();
  }

  protected void engineSetParameter(String param, Object value)
    throws InvalidParameterException
  {
    throw new UnsupportedOperationException();
  }

  // Extended Euclidean algorithm: inverse of value modulo modulus.
  private BigInteger computeInverse(BigInteger value, BigInteger modulus) {
    BigInteger oldCoeff = BigInteger.ZERO;
    BigInteger coeff = BigInteger.ONE;
    BigInteger oldRemainder = modulus;
    BigInteger remainder = value;
    // Tracks remainders and the coefficient of value; when the remainder reaches 0, oldCoeff times
    // value is 1 modulo modulus for coprime inputs. Example: value 3, modulus 7 gives remainders
    // 1, 0 and coefficients -2, 7, so oldCoeff = -2, and -2 mod 7 = 5, with 3 * 5 = 15 = 1 mod 7.
    do
    {
      BigInteger quotient = oldRemainder.divide(remainder);
      BigInteger previousRemainder = remainder;
      remainder = oldRemainder.subtract(quotient.multiply(previousRemainder));
      oldRemainder = previousRemainder;
      BigInteger previousCoeff = coeff;
      coeff = oldCoeff.subtract(quotient.multiply(previousCoeff));
      oldCoeff = previousCoeff;
    }
    while (remainder.compareTo(BigInteger.ZERO) > 0);
    return oldCoeff.mod(modulus);
  }

  protected byte[] engineSign()
    throws SignatureException
  {
    // Each call draws nonces from a new SecureRandom; signWithRandom lets a caller supply the
    // source.
    return signWithRandom(new SecureRandom());
  }

  protected byte[] signWithRandom(SecureRandom random) throws SignatureException {
    // digest() also resets the digest, so the object can sign again after new updates.
    byte[] hash = this.digest.digest();
    // Keeps the leftmost signatureLength bytes: a 32-byte hash with a 20-byte q keeps its first
    // 20.
    if (this.signatureLength < hash.length) {
      byte[] truncated = new byte[this.signatureLength]; System.arraycopy(hash, 0, truncated, 0, truncated.length); hash = truncated;
    }
    BigInteger nonce;
    // Redraws bitLength(q) random bits until the nonce lies in 2..q-1.
    do {
      nonce = new BigInteger(this.dsaQ.bitLength(), random);
    }
    while ((nonce.compareTo(this.dsaQ) >= 0) || (nonce.compareTo(BigInteger.ONE) <= 0));
    BigInteger nonceInverse = computeInverse(nonce, this.dsaQ);
    // r = (g^k mod p) mod q and s = k^-1 (H + x r) mod q, where H is the truncated hash read as
    // unsigned.
    BigInteger r = this.dsaG.modPow(nonce, this.dsaP).mod(this.dsaQ);
    BigInteger s = new BigInteger(1, hash).add(this.privateX.multiply(r)).multiply(nonceInverse).mod(this.dsaQ);
    BigInteger[] signatureValues = new BigInteger[2]; signatureValues[0] = r; signatureValues[1] = s;
    try
    {
      // An IOException from encoding becomes a SignatureException.
      DerOutputStream out = new DerOutputStream(100);
      out.putInteger(signatureValues[0]);
      out.putInteger(signatureValues[1]);
      return new DerValue(DerValue.tag_Sequence, out.toByteArray()).toByteArray(); } catch (IOException e) {
      throw new SignatureException(strings[1]);
    }
  }

  protected void engineUpdate(byte b) throws SignatureException
  {
    this.digest.update(b);
  }

  protected void engineUpdate(byte[] bytes, int offset, int length) throws SignatureException
  {
    this.digest.update(bytes, offset, length);
  }

  protected boolean engineVerify(byte[] signature) throws SignatureException
  {
    BigInteger r = null;
    BigInteger s = null;
    try
    {
      DerInputStream in = new DerInputStream(signature);
      // Malformed encodings throw SignatureException instead of returning false.
      DerValue[] values = in.getSequence(2);
      r = values[0].getInteger();
      s = values[1].getInteger(); } catch (IOException e) {
      throw new SignatureException(strings[10] + e);
    }
    // r or s outside 1..q-1 fails before the digest is finished.
    if (r.compareTo(BigInteger.ZERO) <= 0) return false; if (s.compareTo(BigInteger.ZERO) <= 0) return false; if (r.compareTo(this.dsaQ) >= 0) return false; if (s.compareTo(this.dsaQ) >= 0) return false;
    // Hashed and truncated as in signing, so both sides use the same H.
    byte[] hash = this.digest.digest();
    if (this.signatureLength < hash.length) {
      byte[] truncated = new byte[this.signatureLength]; System.arraycopy(hash, 0, truncated, 0, truncated.length);
      hash = truncated;
    }
    BigInteger hashValue = new BigInteger(1, hash);
    // With w = s^-1, the signature holds when (g^(H w) y^(r w) mod p) mod q equals r.
    BigInteger w = s.modInverse(this.dsaQ);
    BigInteger u1 = hashValue.multiply(w).mod(this.dsaQ);
    BigInteger u2 = r.multiply(w).mod(this.dsaQ);
    return this.dsaG.modPow(u1, this.dsaP).multiply(this.publicY.modPow(u2, this.dsaP)).mod(this.dsaP).mod(this.dsaQ).compareTo(r) == 0;
  }

  /**
   * Shows the mode name and, once initialized, p, q and g in hex.
   */
  public String toString()
  {
    StringBuffer buffer = new StringBuffer(128);
    buffer.append(strings[8]);
    buffer.append(modeNames[this.mode]);
    buffer.append(')');
    if (this.mode == MODE_UNINITIALIZED) return buffer.toString();
    buffer.append(strings[4]); buffer.append(strings[6]); buffer.append(this.dsaP.toString(16)); buffer.append(strings[4]); buffer.append(strings[7]); buffer.append(this.dsaQ.toString(16)); buffer.append(strings[4]); buffer.append(strings[5]); buffer.append(this.dsaG.toString(16));
    buffer.append("\n");
    return buffer.toString();
  }

  /**
   * Single-character literals are XORed with 0x42 before decode; longer ones pass through
   * unchanged.
   */
  private static char[] unmask(String text)
  {
    char[] chars = text.toCharArray();
    if (chars.length == 1) {
      chars[0] ^= 0x42;
    }
    return chars;
  }

  /**
   * XORs each char with a key that cycles every five positions, then interns the result.
   */
  private static String decode(char[] chars)
  {
    for (int i = 0; chars.length > i; i++) {
      int key;
      switch (i % 5) {
      case 0:
        key = 108;
        break;
      case 1:
        key = 83;
        break;
      case 2:
        key = 12;
        break;
      case 3:
        key = 20;
        break;
      default:
        key = 66;
      }
      chars[i] = ((char)(chars[i] ^ key));
    }
    return new String(chars).intern();
  }

  /**
   * Decodes literals in order, with step choosing the slot. Steps -1 through 9 fill the 11-slot
   * table that becomes strings, algorithm is decoded after that, and steps 10 to 12 fill the three
   * modeNames.
   */
  static
  {
    String[] data = new String[11];
    String[] target = data;
    int index = 0;
    String encoded = "";
    String[] messages = null;

    int step = -1;
    while (true)
    {
      String decoded = decode(unmask(encoded));
      switch (step)
      {
      case 0:
        target[index] = decoded;
        target = data;
        index = 2;
        encoded = "";
        step = 1;

        continue;
      case 1:
        target[index] = decoded;
        target = data;
        index = 3;
        encoded = "";
        step = 2;

        continue;
      case 2:
        target[index] = decoded;
        target = data;
        index = 4;
        encoded = "";
        step = 3;

        continue;
      case 3:
        target[index] = decoded;
        target = data;
        index = 5;
        encoded = "";
        step = 4;

        continue;
      case 4:
        target[index] = decoded;
        target = data;
        index = 6;
        encoded = "";
        step = 5;

        continue;
      case 5:
        target[index] = decoded;
        target = data;
        index = 7;
        encoded = "";
        step = 6;

        continue;
      case 6:
        target[index] = decoded;
        target = data;
        index = 8;
        encoded = "";
        step = 7;

        continue;
      case 7:
        target[index] = decoded;
        target = data;
        index = 9;
        encoded = "";
        step = 8;

        continue;
      case 8:
        target[index] = decoded;
        target = data;
        index = 10;
        encoded = "";
        step = 9;

        continue;
      case 9:
        target[index] = decoded;
        messages = data;
        algorithm = decode(unmask(""));

        data = new String[3];
        target = data;
        index = 0;
        encoded = "";
        step = 10;

        continue;
      case 10:
        target[index] = decoded;
        target = data;
        index = 1;
        encoded = "";
        step = 11;

        continue;
      case 11:
        target[index] = decoded;
        target = data;
        index = 2;
        encoded = "";
        step = 12;

        continue;
      case 12:
        target[index] = decoded;
        modeNames = data;

        break;
      default:
        target[index] = decoded;
        target = data;
        index = 1;
        encoded = "";
        step = 0;

        continue;
      }
      break;
    }
    strings = messages;
  }
}
