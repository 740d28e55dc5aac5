/*
 * Generates RSA key pairs. One of the three initialize overloads records the modulus size, public
 * exponent and random source, after checking that the size is a whole number of bytes and within
 * the RSAKeyFactory bounds. generateKeyPair then draws two half-size primes until their product
 * has exactly keySize bits and the exponent is coprime to (p-1)(q-1). It wraps the results in an
 * RSAPublicKey and an RSAPrivateCrtKey. Without initialization it uses 2048 bits, F4, and a
 * SecureRandom fetched on first use.
 */
package com.ibm.crypto.provider;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.KeyPairGeneratorSpi;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.RSAKeyGenParameterSpec;

public final class RSAKeyPairGenerator extends KeyPairGeneratorSpi
{
  /**
   * Modulus length in bits, 2048 unless an initialize call replaces it; each prime gets half of
   * it, exact because sizes are multiples of 8.
   */
  private int keySize = 2048;
  /**
   * Stays null until an initialize call sets it; generateKeyPair treats null as F4.
   */
  private BigInteger publicExponent;
  /**
   * Package-private; null makes generateKeyPair obtain a SecureRandom before drawing primes.
   */
  java.security.SecureRandom random = null;

  private static final String[] strings;

  // Decodes the obfuscated message strings.
  static
  {
    // Fills the six slots one per pass: each pass XORs the current text with masks cycling over
    // five values by position, interns it and stores it at index; the step counter, starting at
    // -1, picks the next index until step 4 writes the last slot and the loop ends.
    String[] decoded = new String[6];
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
            mask = 100;
            break;
          case 1:
            mask = 73;
            break;
          case 2:
            mask = 53;
            break;
          case 3:
            mask = 80;
            break;
          default:
            mask = 6;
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

  @Override
  public void initialize(AlgorithmParameterSpec params, java.security.SecureRandom random)
    throws InvalidAlgorithmParameterException
  {
    // Only RSAKeyGenParameterSpec carries a size and an exponent; any other spec, null included,
    // is rejected.
    if (!(params instanceof RSAKeyGenParameterSpec)) {
      throw new InvalidAlgorithmParameterException(strings[4]);
    }

    RSAKeyGenParameterSpec spec = (RSAKeyGenParameterSpec)params;
    int keysize = spec.getKeysize();
    // The exponent and random source are assigned before the checks below, while keySize is
    // assigned only after they pass.
    this.publicExponent = spec.getPublicExponent();
    this.random = random;
    // Sizes must be whole bytes; 2050 leaves remainder 2 and is rejected.
    if (keysize % 8 != 0) {
      throw new InvalidAlgorithmParameterException(strings[0]);
    }

    try
    {
      // A null exponent reaches this check as it stands, because the F4 default is applied only
      // afterwards.
      RSAKeyFactory.checkKeyLengths(keysize, this.publicExponent, RSAKeyFactory.MIN_MODLEN, RSAKeyFactory.MAX_MODLEN);
    } catch (InvalidKeyException e) {
      throw new InvalidAlgorithmParameterException(strings[3], e);
    }

    this.keySize = keysize;
    if (this.publicExponent == null) {
      this.publicExponent = RSAKeyGenParameterSpec.F4;
    }
    else {
      // F0 is 3, so exponents 1 and 2 (and anything negative) are refused.
      if (this.publicExponent.compareTo(RSAKeyGenParameterSpec.F0) < 0) {
        throw new InvalidAlgorithmParameterException(strings[2]);
      }

      // The exponent may not be longer than the modulus; a 1025-bit exponent with a 1024-bit key
      // fails here.
      if (this.publicExponent.bitLength() > keysize) {
        throw new InvalidAlgorithmParameterException(strings[1]);
      }
    }
  }

  @Override
  public void initialize(int keySize, java.security.SecureRandom random)
  {
    // Same byte rule, but this overload must report it with the unchecked
    // InvalidParameterException.
    if (keySize % 8 != 0) {
      throw new InvalidParameterException(strings[0]);
    }

    try
    {
      // Checked against F4 because this overload always ends up using F4.
      RSAKeyFactory.checkKeyLengths(keySize, RSAKeyGenParameterSpec.F4, RSAKeyFactory.MIN_MODLEN, RSAKeyFactory.MAX_MODLEN);
    } catch (InvalidKeyException e) {
      throw new InvalidParameterException(e.getMessage());
    }

    this.keySize = keySize;
    this.random = random;
    this.publicExponent = RSAKeyGenParameterSpec.F4;
  }

  /**
   * Extra single-argument form that fetches its own SecureRandom; keySize is stored before the
   * length check, so a size refused by checkKeyLengths still replaces the earlier value.
   */
  public void initialize(int keySize)
  {
    if (keySize % 8 != 0) {
      throw new InvalidParameterException(strings[0]);
    }
    this.keySize = keySize;
    try {
      // Tries the algorithm named in the table first and drops to the default SecureRandom if it
      // is unavailable.
      this.random = java.security.SecureRandom.getInstance(strings[5]);
    }
    catch (NoSuchAlgorithmException e) {
      this.random = new java.security.SecureRandom();
    }

    this.publicExponent = RSAKeyGenParameterSpec.F4;
    try {
      RSAKeyFactory.checkKeyLengths(this.keySize, this.publicExponent, RSAKeyFactory.MIN_MODLEN, RSAKeyFactory.MAX_MODLEN);
    }
    catch (InvalidKeyException e) {
      throw new InvalidParameterException(strings[3]);
    }
  }

  @Override
  public KeyPair generateKeyPair()
  {
    if (this.random == null) {
      try {
        this.random = java.security.SecureRandom.getInstance(strings[5]);
      }
      catch (NoSuchAlgorithmException e) {
        this.random = new java.security.SecureRandom();
      }
    }
    // Local fallback keeps the loop working even if no initialize call set an exponent.
    BigInteger publicExponent = this.publicExponent != null ? this.publicExponent : RSAKeyGenParameterSpec.F4;

    BigInteger p;
    BigInteger q;
    BigInteger n;
    BigInteger pMinusOne;
    BigInteger qMinusOne;
    BigInteger eulerIndicator;
    while (true)
    {
      // Each factor is keySize/2 bits and prime with certainty 10, meaning a composite slips
      // through with probability at most 2^-10.
      p = new BigInteger(this.keySize / 2, 10, this.random);
      q = new BigInteger(this.keySize / 2, 10, this.random);
      n = p.multiply(q);
      // Two k-bit numbers multiply to 2k-1 or 2k bits; two 1024-bit primes can give a 2047-bit
      // modulus, so both are redrawn.
      if (n.bitLength() != this.keySize) {
        continue;
      }

      pMinusOne = p.subtract(BigInteger.ONE);
      qMinusOne = q.subtract(BigInteger.ONE);
      eulerIndicator = pMinusOne.multiply(qMinusOne);

      // Retries when e shares a factor with phi; with e = 3 and p = 7, p-1 = 6 gives gcd 3 and the
      // pair is discarded.
      if (publicExponent.gcd(eulerIndicator).equals(BigInteger.ONE))
      {
        break;
      }
    }

    // The inverse exists because the loop only exits with gcd(e, phi) = 1.
    BigInteger privateExponent = publicExponent.modInverse(eulerIndicator);
    BigInteger primeExponentP = privateExponent.mod(pMinusOne);
    BigInteger primeExponentQ = privateExponent.mod(qMinusOne);
    // CRT coefficient q^-1 mod p; RSAPrivateCrtKey may swap p and q and recompute this value.
    BigInteger crtCoefficient = q.modInverse(p);
    try
    {
      RSAPublicKey publicKey = new RSAPublicKey(n, publicExponent);
      RSAPrivateCrtKey privateKey = 
        new RSAPrivateCrtKey(n, privateExponent, publicExponent, p, 
        q, primeExponentP, primeExponentQ, crtCoefficient);

      return 
        new KeyPair(publicKey, privateKey);
    } catch (InvalidKeyException e) {
      // Key-length failures from the key constructors become an unchecked ProviderException, since
      // generateKeyPair declares no checked exceptions.
      throw new ProviderException(e.getMessage());
    }
  }
}
