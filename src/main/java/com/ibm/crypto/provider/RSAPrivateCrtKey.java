/*
 * Holds an RSA private key in CRT form as a PKCS#8 private key. The component constructor treats
 * zero arguments as missing and lets fillCrtComponents put the larger prime first and derive what
 * is absent. It then stores the normalized values, checks the key length and writes the nine
 * integers, version 0 first, as a DER sequence into key before calling encode(). The byte-array
 * constructor hands the bytes to decode and checks the length. parseKeyBits reads the nine
 * integers from key in the same order.
 */
package com.ibm.crypto.provider;

import com.ibm.security.pkcs8.PrivateKeyInfo;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgIdRSA;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.InvalidKeyException;

final class RSAPrivateCrtKey extends PrivateKeyInfo implements java.security.interfaces.RSAPrivateCrtKey, Serializable
{
  static final long serialVersionUID = 4979297236007557055L;
  /**
   * Written as 0 by the component constructor; parseKeyBits overwrites it with the decoded value.
   */
  private BigInteger version = BigInteger.ZERO;
  private BigInteger modulus;
  private BigInteger publicExponent;
  private BigInteger privateExponent;
  private BigInteger primeP;
  private BigInteger primeQ;
  private BigInteger primeExponentP;
  private BigInteger primeExponentQ;
  private BigInteger crtCoefficient;

  private static final String[] strings;

  // Decodes the obfuscated message strings.
  static
  {
    // Same single-pass fill as the other tables, over twelve slots; step 10 writes the last one.
    String[] decoded = new String[12];
    String[] target = decoded;
    int index = 0;
    String encoded = "";
    int step = -1;
    while (true) {
      int current = step;
      char[] chars = encoded.toCharArray();
      int length = chars.length;
      for (int k = 0; length > k; k++) {
        int mask;
        switch (k % 5) {
          case 0:
            mask = 41;
            break;
          case 1:
            mask = 42;
            break;
          case 2:
            mask = 76;
            break;
          case 3:
            mask = 24;
            break;
          default:
            mask = 63;
            break;
        }
        chars[k] = (char)(chars[k] ^ mask);
      }
      String value = new String(chars).intern();
      switch (current) {
        case 0:
          target[index] = value;
          target = decoded;
          index = 2;
          encoded = "";
          step = 1;
          continue;
        case 1:
          target[index] = value;
          target = decoded;
          index = 3;
          encoded = "";
          step = 2;
          continue;
        case 2:
          target[index] = value;
          target = decoded;
          index = 4;
          encoded = "";
          step = 3;
          continue;
        case 3:
          target[index] = value;
          target = decoded;
          index = 5;
          encoded = "";
          step = 4;
          continue;
        case 4:
          target[index] = value;
          target = decoded;
          index = 6;
          encoded = "";
          step = 5;
          continue;
        case 5:
          target[index] = value;
          target = decoded;
          index = 7;
          encoded = "";
          step = 6;
          continue;
        case 6:
          target[index] = value;
          target = decoded;
          index = 8;
          encoded = "";
          step = 7;
          continue;
        case 7:
          target[index] = value;
          target = decoded;
          index = 9;
          encoded = "";
          step = 8;
          continue;
        case 8:
          target[index] = value;
          target = decoded;
          index = 10;
          encoded = "";
          step = 9;
          continue;
        case 9:
          target[index] = value;
          target = decoded;
          index = 11;
          encoded = "";
          step = 10;
          continue;
        case 10:
          target[index] = value;
          break;
        default:
          target[index] = value;
          target = decoded;
          index = 1;
          encoded = "";
          step = 0;
          continue;
      }
      break;
    }
    strings = decoded;
  }

  public RSAPrivateCrtKey(BigInteger modulus, BigInteger privateExponent, BigInteger publicExponent, BigInteger primeP, BigInteger primeQ, BigInteger primeExponentP, BigInteger primeExponentQ, BigInteger crtCoefficient)
    throws InvalidKeyException
  {
    this.algid = new AlgIdRSA();

    // A zero component becomes null so fillCrtComponents derives it; a zero crtCoefficient, for
    // instance, is recomputed as q^-1 mod p.
    byte[] mod = modulus.compareTo(BigInteger.ZERO) == 0 ? null : modulus.toByteArray();
    byte[] pe = privateExponent.compareTo(BigInteger.ZERO) == 0 ? null : privateExponent.toByteArray();
    byte[] pue = publicExponent.compareTo(BigInteger.ZERO) == 0 ? null : publicExponent.toByteArray();
    byte[] p = primeP.compareTo(BigInteger.ZERO) == 0 ? null : primeP.toByteArray();
    byte[] q = primeQ.compareTo(BigInteger.ZERO) == 0 ? null : primeQ.toByteArray();
    byte[] pep = primeExponentP.compareTo(BigInteger.ZERO) == 0 ? null : primeExponentP.toByteArray();
    byte[] peq = primeExponentQ.compareTo(BigInteger.ZERO) == 0 ? null : primeExponentQ.toByteArray();
    byte[] cc = crtCoefficient.compareTo(BigInteger.ZERO) == 0 ? null : crtCoefficient.toByteArray();
    byte[][] crt = { 
      mod, pe, pue, p, q, pep, 
      peq, cc };
    try {
      // Any failure, such as a NullPointerException when a prime is missing or an
      // ArithmeticException from modInverse, is reported as InvalidKeyException.
      fillCrtComponents(crt);
    } catch (Exception e) {
      throw new InvalidKeyException(strings[2] + e.getMessage());
    }

    // Fields come from the normalized array, not the arguments, so primeP and primeQ can be
    // swapped relative to what the caller passed.
    this.modulus = new BigInteger(crt[0]);
    this.privateExponent = new BigInteger(crt[1]);
    this.publicExponent = new BigInteger(crt[2]);
    this.primeP = new BigInteger(crt[3]);
    this.primeQ = new BigInteger(crt[4]);
    this.primeExponentP = new BigInteger(crt[5]);
    this.primeExponentQ = new BigInteger(crt[6]);
    this.crtCoefficient = new BigInteger(crt[7]);

    // The length is checked on the normalized modulus together with the public exponent.
    RSAKeyFactory.validateKeyLength(this.modulus.bitLength(), this.publicExponent);
    try
    {
      // Order is version, n, e, d, p, q, dP, dQ, qInv, the PKCS#1 private-key layout that
      // parseKeyBits reads back.
      DerValue[] values = new DerValue[9];
      values[0] = new DerValue(DerValue.tag_Integer, this.version.toByteArray());
      values[1] = new DerValue(DerValue.tag_Integer, this.modulus.toByteArray());
      values[2] = new DerValue(DerValue.tag_Integer, this.publicExponent.toByteArray());
      values[3] = new DerValue(DerValue.tag_Integer, this.privateExponent.toByteArray());
      values[4] = new DerValue(DerValue.tag_Integer, this.primeP.toByteArray());
      values[5] = new DerValue(DerValue.tag_Integer, this.primeQ.toByteArray());
      values[6] = new DerValue(DerValue.tag_Integer, this.primeExponentP.toByteArray());
      values[7] = new DerValue(DerValue.tag_Integer, this.primeExponentQ.toByteArray());
      values[8] = new DerValue(DerValue.tag_Integer, this.crtCoefficient.toByteArray());

      DerOutputStream tmp = new DerOutputStream();
      tmp.putSequence(values);
      // key holds only the inner sequence; encode() runs after both key and algid are set.
      this.key = tmp.toByteArray();
      encode();
    }
    catch (IOException e)
    {
      throw new InvalidKeyException(strings[3] + e.getMessage());
    }
  }

  public RSAPrivateCrtKey(byte[] blob)
    throws InvalidKeyException
  {
    try
    {
      // Decoding failures become InvalidKeyException with the same message; the length check runs
      // only after a successful decode.
      decode(blob);
      RSAKeyFactory.validateKeyLength(this.modulus.bitLength(), this.publicExponent);
    } catch (IOException e) {
      throw new InvalidKeyException(e.getMessage());
    }
  }

  @Override
  public BigInteger getModulus()
  {
    return this.modulus;
  }

  @Override
  public BigInteger getPrivateExponent() {
    return this.privateExponent;
  }

  @Override
  public BigInteger getPublicExponent() {
    return this.publicExponent;
  }

  @Override
  public BigInteger getPrimeP()
  {
    return this.primeP;
  }

  @Override
  public BigInteger getPrimeQ() {
    return this.primeQ;
  }

  @Override
  public BigInteger getPrimeExponentP() {
    return this.primeExponentP;
  }

  @Override
  public BigInteger getPrimeExponentQ() {
    return this.primeExponentQ;
  }

  @Override
  public BigInteger getCrtCoefficient() {
    return this.crtCoefficient;
  }

  @Override
  public String toString() {
    // Only the modulus and public exponent are printed, none of the private components.
    return strings[9] + this.modulus.toString() + "\n" + strings[6] + 
      this.publicExponent.toString() + "\n";
  }

  protected void parseKeyBits() throws IOException
  {
    try
    {
      DerValue derTmp = new DerValue(this.key);

      // Reads the integers in the order the component constructor writes them, so the two
      // sequences must change together.
      this.version = derTmp.getData().getInteger();
      this.modulus = derTmp.getData().getInteger();
      this.publicExponent = derTmp.getData().getInteger();
      this.privateExponent = derTmp.getData().getInteger();
      this.primeP = derTmp.getData().getInteger();
      this.primeQ = derTmp.getData().getInteger();
      this.primeExponentP = derTmp.getData().getInteger();
      this.primeExponentQ = derTmp.getData().getInteger();
      this.crtCoefficient = derTmp.getData().getInteger();

      // Extra bytes after the ninth integer make the key invalid.
      if (derTmp.getData().available() != 0)
        throw new IOException(strings[1]);
    }
    catch (Exception e) {
      // Every failure here, the trailing-data one included, is rethrown as an IOException with a
      // table prefix.
      throw new IOException(strings[0] + e.getMessage());
    }
  }

  /**
   * Normalizes eight components in place (n, d, e, p, q, dP, dQ, qInv) and derives missing ones.
   * It needs p and q, and also e whenever d is missing. Non-null entries are read as positive
   * magnitudes.
   */
  private static void fillCrtComponents(byte[][] crt)
  {
    BigInteger[] v = new BigInteger[8];
    for (int i = 0; i < 8; i++) {
      if (crt[i] != null) {
        v[i] = new BigInteger(1, crt[i]);
      }
    }
    // Puts the larger prime first, swaps the prime exponents with it, and drops qInv, which was
    // computed for the old order. With p = 11 and q = 13, the swap gives p = 13 and q = 11, and
    // qInv becomes 11^-1 mod 13 = 6.
    if (v[3].compareTo(v[4]) < 0) {
      BigInteger tmp = v[3]; v[3] = v[4]; v[4] = tmp;
      BigInteger etmp = v[5]; v[5] = v[6]; v[6] = etmp;
      v[7] = null;
    }

    if (v[7] == null)
      v[7] = v[4].modInverse(v[3]);
    if (v[0] == null)
      v[0] = v[3].multiply(v[4]);
    // Private exponent from e and phi; with p = 13, q = 11 and e = 7, phi = 120 and d = 103, since
    // 7*103 = 721 = 6*120 + 1.
    if (v[1] == null)
      v[1] = v[2].modInverse(v[3].subtract(BigInteger.ONE).multiply(v[4].subtract(BigInteger.ONE)));
    if (v[5] == null)
      v[5] = v[1].mod(v[3].subtract(BigInteger.ONE));
    if (v[6] == null) {
      v[6] = v[1].mod(v[4].subtract(BigInteger.ONE));
    }
    // Writes back into the caller's array, which the constructor then reads all eight entries
    // from.
    for (int i = 0; i < 8; i++)
      crt[i] = v[i].toByteArray();
  }
}
