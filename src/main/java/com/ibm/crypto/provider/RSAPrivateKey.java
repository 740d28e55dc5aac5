/*
 * Holds an RSA private key made of only the modulus and private exponent, stored as a PKCS#8
 * private key whose key bytes are a DER sequence of those two integers. The component constructor
 * checks the modulus length, encodes the pair into key and calls encode(). The byte-array
 * constructor passes bytes to decode. parseKeyBits reads the two integers back and refuses
 * trailing data.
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

final class RSAPrivateKey extends PrivateKeyInfo implements java.security.interfaces.RSAPrivateKey, Serializable
{
  static final long serialVersionUID = -5387735831354112582L;
  private BigInteger modulus;
  private BigInteger privateExponent;

  private static final String[] strings;

  // Decodes the obfuscated message strings.
  static
  {
    // Same single-pass fill as the other tables, over four slots; step 2 writes the last one.
    String[] decoded = new String[4];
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
            mask = 17;
            break;
          case 1:
            mask = 48;
            break;
          case 2:
            mask = 115;
            break;
          case 3:
            mask = 105;
            break;
          default:
            mask = 23;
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

  public RSAPrivateKey(BigInteger modulus, BigInteger privateExponent) throws InvalidKeyException {
    this.algid = new AlgIdRSA();
    // Arguments are stored as given, with no zero handling or derivation as in RSAPrivateCrtKey.
    this.modulus = modulus;
    this.privateExponent = privateExponent;

    // Passing null for the exponent limits the check to the modulus length.
    RSAKeyFactory.validateKeyLength(this.modulus.bitLength(), null);
    try {
      // The sequence holds just n and d, not the nine-integer CRT layout.
      DerValue[] values = new DerValue[2];
      values[0] = new DerValue(DerValue.tag_Integer, modulus.toByteArray());
      values[1] = new DerValue(DerValue.tag_Integer, privateExponent.toByteArray());

      DerOutputStream tmp = new DerOutputStream();
      tmp.putSequence(values);
      this.key = tmp.toByteArray();
      encode();
    }
    catch (IOException e)
    {
      throw new InvalidKeyException(strings[3] + e.getMessage());
    }
  }

  /**
   * Unlike the CRT key, no key-length check follows decoding.
   */
  public RSAPrivateKey(byte[] blob) throws InvalidKeyException {
    try {
      decode(blob);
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
  public String toString() {
    // Prints the modulus and then the private exponent, each under a table label.
    return strings[2] + this.modulus.toString() + "\n" + strings[1] + 
      this.privateExponent.toString() + "\n";
  }

  protected void parseKeyBits() throws IOException {
    try {
      DerValue derTmp = new DerValue(this.key);

      this.modulus = derTmp.getData().getInteger();
      this.privateExponent = derTmp.getData().getInteger();

      // Bytes left after the second integer make the key invalid.
      if (derTmp.getData().available() != 0)
        throw new IOException(strings[0]);
    }
    catch (Exception e) {
      // Rethrown with the cause's message only, without a table prefix.
      throw new IOException(e.getMessage());
    }
  }
}
