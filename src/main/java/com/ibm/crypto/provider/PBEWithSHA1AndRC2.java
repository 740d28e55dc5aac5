/*
 * Implements a password-based cipher: a password key and an 8-byte salt are hashed repeatedly to
 * derive an RC2 key and IV, and all block processing is then delegated to the wrapped RC2
 * instance. Initialization must come first. The AlgorithmParameters overload unpacks a
 * PBEParameterSpec and the no-parameter overload passes null, and both end in the spec overload,
 * which picks or checks the salt and sets up the inner cipher. The salt and iteration count chosen
 * there are shared state that engineGetParameters later reports, so a decrypting side can rebuild
 * the same key. Wrap and unwrap reuse the final-block calls.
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

final public class PBEWithSHA1AndRC2 extends CipherSpi {
  /**
   * Inner cipher fixed at construction; every update, final, size and IV call forwards to it, so
   * its mode and padding are the only ones this class accepts.
   */
  protected RC2 cipher;
  protected byte[] salt;
  /**
   * Number of hash rounds used when the key is derived from a generated salt; a PBEParameterSpec
   * replaces it.
   */
  protected int iterationCount = 10;

  private static final String[] strings;

  static {
    // message table; every entry is decoded with a rotating five-value XOR key
    String ss[] = {
      "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", ""
    };
    for (int i = 0; i < ss.length; i++) {
      char ac[] = ss[i].toCharArray();
      for (int k = 0; k < ac.length; k++) {
        int n;
        switch (k % 5) {
         case 0:
          n = 15;
          break;

         case 1:
          n = 28;
          break;

         case 2:
          n = 87;
          break;

         case 3:
          n = 112;
          break;

         default:
          n = 60;
          break;
        }
        ac[k] = (char)(ac[k] ^ n);
      }
      ss[i] = (new String(ac)).intern();
    }
    strings = ss;
  }

  public PBEWithSHA1AndRC2()
    throws NoSuchAlgorithmException, NoSuchPaddingException {
    // Construction fails with SecurityException unless the provider check passes, before any
    // cipher state exists.
    if (!IBMJCE.isVerified(getClass())) {
      throw new SecurityException(strings[13]);
    }
    cipher = new RC2(strings[1], strings[12]);
  }
  protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
    // Null selects the default; any other name must match the inner cipher's mode string
    // case-insensitively, and nothing is changed on success.
    if ((mode != null) && (!mode.equalsIgnoreCase(strings[1])))
      throw new NoSuchAlgorithmException(strings[2] + mode);
  }

  protected void engineSetPadding(String padding)
    throws NoSuchPaddingException {
    // Same rule as the mode check: null or the inner cipher's padding name is accepted, anything
    // else is rejected.
    if ((padding != null) && (!padding.equalsIgnoreCase(strings[12])))
      throw new NoSuchPaddingException(strings[15] + padding);
  }

  protected int engineGetBlockSize()
  {
    return cipher.engineGetBlockSize();
  }

  protected int engineGetOutputSize(int inLen)
  {
    return cipher.engineGetOutputSize(inLen);
  }

  protected byte[] engineGetIV()
  {
    return cipher.engineGetIV();
  }

  protected AlgorithmParameters engineGetParameters() {
    // Returns null before a successful init, since salt is only set there.
    if (salt == null)
    {
      return null;
    }
    AlgorithmParameterSpec paramSpec = new PBEParameterSpec(salt, iterationCount);

    AlgorithmParameters params = null;
    try
    {
      params = AlgorithmParameters.getInstance(strings[6], strings[8]);
    } catch (NoSuchAlgorithmException nsae) {
      throw new RuntimeException(strings[10]);} catch (NoSuchProviderException nspe) {
      throw new RuntimeException(strings[10]);
    }
    try
    {
      params.init(paramSpec);
    } catch (InvalidParameterSpecException ip) {
      throw new RuntimeException(strings[9]);
    }
    return params;
  }

  protected void engineInit(int mode, Key key, SecureRandom random) throws InvalidKeyException
  {
    // Without parameters the encrypting side's salt cannot be known, so only encrypt and wrap are
    // allowed here.
    if ((mode == Cipher.DECRYPT_MODE) || (mode == Cipher.UNWRAP_MODE))
    {
      throw new InvalidKeyException(strings[0]);
    }try {
      engineInit(mode, key, (AlgorithmParameterSpec) null, random);
    } catch (InvalidAlgorithmParameterException iape) {
      throw new RuntimeException(iape.getMessage());
    }
  }

  protected void engineInit(int mode, Key key, AlgorithmParameterSpec params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException
  {
    // decryption and unwrapping need the salt of the original parameters
    if (((mode == Cipher.DECRYPT_MODE) || (mode == Cipher.UNWRAP_MODE)) && (params == null))
    {
      throw new InvalidAlgorithmParameterException(strings[0]);
    }try {
      if ((key == null) || (!key.getAlgorithm().toUpperCase().startsWith(strings[6])))
      {
        throw new InvalidKeyException(strings[3]);
      }if (params == null) {
        // Encrypting without parameters draws a fresh 8-byte salt from the caller's SecureRandom;
        // iterationCount keeps its current value, and engineGetParameters exposes both.
        salt = new byte[8];
        random.nextBytes(salt);
      } else if ((params instanceof PBEParameterSpec)) {
        salt = ((PBEParameterSpec)params).getSalt();
        // Only 8-byte salts are accepted.
        if (salt.length != 8) {
          throw new InvalidAlgorithmParameterException(strings[5]);
        }

        iterationCount = ((PBEParameterSpec)params).getIterationCount();
      }
      else
      {
        throw new InvalidAlgorithmParameterException(strings[4]);
      }

      byte[] passwrd = key.getEncoded();
      // Material is the password bytes followed by the salt; for example, a 6-byte encoding and an
      // 8-byte salt give 14 bytes.
      byte[] material = new byte[passwrd.length + salt.length];
      System.arraycopy(passwrd, 0, material, 0, passwrd.length);

      // The password copy is wiped once placed; passwrd.length still gives the offset for the salt
      // copy below.
      Arrays.fill(passwrd, (byte)0);

      System.arraycopy(salt, 0, material, passwrd.length, salt.length);

      MessageDigest hasher = MessageDigest.getInstance(strings[7], strings[8]);

      byte[] digest = material;
      // Each round hashes the previous round's output, and the first round hashes the material;
      // with the default of 10 the result is the tenth chained digest.
      for (int i = 0; i < iterationCount; i++) {
        hasher.update(digest);
        digest = hasher.digest();
      }

      Arrays.fill(material, 0, material.length, (byte)0);
      // Digest bytes 0 to 7 become the RC2 key and bytes 8 to 15 the IV, with 64 effective key
      // bits, so the digest must be at least 16 bytes long.
      RC2SecretKey k2 = new RC2SecretKey(Arrays.copyOf(digest, 8));
      RC2ParameterSpec iv = new RC2ParameterSpec(64, digest, 8);
      cipher.engineInit(mode, k2, iv, random);
    } catch (NoSuchAlgorithmException nsae) {
      // A missing digest or parameters algorithm or provider surfaces as an unchecked exception
      // rather than a declared one.
      throw new RuntimeException(nsae.getMessage());
    } catch (NoSuchProviderException nspe) {
      throw new RuntimeException(nspe.getMessage());
    }
  }

  protected void engineInit(int mode, Key key, AlgorithmParameters params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException
  {
    PBEParameterSpec pbeSpec = null;
    if (params != null) {
      try {
        // Parameters that cannot yield a PBEParameterSpec are rejected; null params pass through
        // as a null spec, giving a random salt when encrypting and an error when decrypting.
        pbeSpec = params.getParameterSpec(PBEParameterSpec.class);
      } catch (InvalidParameterSpecException ip) {
        throw new InvalidAlgorithmParameterException(strings[14]);
      }
    }

    engineInit(mode, key, pbeSpec, random);
  }

  protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen)
  {
    return cipher.engineUpdate(input, inputOffset, inputLen);
  }

  protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
    throws ShortBufferException
  {
    return cipher.engineUpdate(input, inputOffset, inputLen, output, outputOffset);
  }

  protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
    throws IllegalBlockSizeException, BadPaddingException
  {
    return cipher.engineDoFinal(input, inputOffset, inputLen);
  }

  protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
    throws ShortBufferException, IllegalBlockSizeException, BadPaddingException
  {
    return cipher.engineDoFinal(input, inputOffset, inputLen, output, outputOffset);
  }

  protected int engineGetKeySize(Key key) throws InvalidKeyException
  {
    // Reports 128 for every key without inspecting it.
    return 128;
  }

  protected byte[] engineWrap(Key key) throws IllegalBlockSizeException, InvalidKeyException
  {
    byte[] keyVal = null;
    try {
      byte[] encodedKey = key.getEncoded();

      // A key with no encoded form cannot be wrapped.
      if ((encodedKey == null) || (encodedKey.length == 0)) {
        throw new InvalidKeyException(strings[11]);
      }

      // Wrapping is a single final encryption of the encoded key bytes.
      keyVal = engineDoFinal(encodedKey, 0, encodedKey.length);
    }
    catch (BadPaddingException bpe) {
    }
    return keyVal;
  }

  protected Key engineUnwrap(byte[] wrappedKey, String algorithm, int wrappedKeyType)
    throws InvalidKeyException, NoSuchAlgorithmException
  {
    Key key = null;
    byte[] encodedKey = null;
    try {
      // Padding or block-size failures while decrypting are both reported as InvalidKeyException,
      // so the caller cannot tell which check failed.
      encodedKey = engineDoFinal(wrappedKey, 0, wrappedKey.length);
    } catch (BadPaddingException e) {
      throw new InvalidKeyException();
    } catch (IllegalBlockSizeException e) {
      throw new InvalidKeyException();
    }

    // The decrypted bytes are rebuilt according to the requested key type; any other type value
    // leaves key null.
    switch (wrappedKeyType) {
    case Cipher.PUBLIC_KEY:
      key = ConstructKeys.publicKeyFrom(encodedKey, algorithm);
      break;
    case Cipher.SECRET_KEY:
      key = ConstructKeys.secretKeyFrom(encodedKey, algorithm);
      break;
    case Cipher.PRIVATE_KEY:
      key = ConstructKeys.privateKeyFrom(encodedKey, algorithm);
    }

    return key;
  }
}
