/*
 * Turns a password key into a working RC4 stream cipher. The engineInit overloads take the
 * password plus an optional salt and iteration count, derive a 16-byte RC4 key through
 * Pkcs12KeyDerivation, and key the wrapped RC4 engine. Every data, wrap and unwrap call then
 * delegates to that engine. The salt and iterationCount fields are shared between engineInit,
 * which sets them, and engineGetParameters, which reports them, so an init must come first. No IV
 * is derived and no mode or padding can be set.
 */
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

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.PBEParameterSpec;

final public class PBEWithSHAAnd128BitRC4 extends CipherSpi {

    /**
     * The wrapped engine doing the RC4 work; it is created in the constructor and re-keyed by each
     * engineInit.
     */
    protected RC4 cipher;
    /**
     * Salt from the latest init, either taken from a spec or eight random bytes; null before the
     * first init.
     */
    protected byte salt[];
    /**
     * Starts at 10; an init without a spec leaves it at its last value.
     */
    protected int iterationCount = 10;


    public PBEWithSHAAnd128BitRC4() throws NoSuchAlgorithmException, NoSuchPaddingException {
        // The object is built only when IBMJCE.isVerified accepts this class; otherwise a
        // SecurityException is thrown.
        if (IBMJCE.isVerified(getClass()))
            cipher = new RC4();
        else { throw new SecurityException(strings[12]); }
    }



    protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
        // Every mode, even null, is refused, since RC4 has no mode to choose.
        throw new NoSuchAlgorithmException(strings[7]);
    }



    protected void engineSetPadding(String padding) throws NoSuchPaddingException {
        // Padding is refused outright, null included.
        throw new NoSuchPaddingException(strings[5]);
    }



    protected int engineGetBlockSize() {
        return cipher.engineGetBlockSize();
    }



    protected int engineGetOutputSize(int inputLen) {
        return cipher.engineGetOutputSize(inputLen);
    }



    protected byte[] engineGetIV() {
        return cipher.engineGetIV();
    }



    protected AlgorithmParameters engineGetParameters() {
        AlgorithmParameters pbeAlgParams = null;

        // With no salt yet there are no parameters, so null is returned.
        if (salt == null) return pbeAlgParams;

        // Salt and count are enough for a receiver to re-derive the key from the password.
        AlgorithmParameterSpec algSpec = new PBEParameterSpec(salt,iterationCount);
        try {
            // Checked lookup errors become RuntimeExceptions, which this method may throw.
            pbeAlgParams =
                AlgorithmParameters.getInstance(strings[4], strings[3]);
            }
        catch(NoSuchAlgorithmException n) { throw new RuntimeException(strings[1]); }
        catch(NoSuchProviderException n) { throw new RuntimeException(strings[1]); }

        try {
            pbeAlgParams.init(algSpec);
            }
        catch(InvalidParameterSpecException i) { throw new RuntimeException(strings[2]); }

        return pbeAlgParams;
    }



    protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
        // Decrypt and unwrap need the original salt, so the parameterless init serves only encrypt
        // and wrap. It delegates with a null spec and rethrows a parameter error unchecked.
        if (opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE) {
            throw new InvalidKeyException(strings[6]);
        }

        try {
            engineInit(opmode, key, (AlgorithmParameterSpec)null, random);
            }
        catch(InvalidAlgorithmParameterException ae) { throw new RuntimeException(ae.getMessage()); }
    }



    protected void engineInit(int opmode, Key key, AlgorithmParameterSpec parm, SecureRandom random)
    throws InvalidKeyException, InvalidAlgorithmParameterException {


        // This applies the same mode rule, reported as a parameter error.
        if ((opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE) && (parm == null)) {
            throw new InvalidAlgorithmParameterException(strings[6]);
        }


        byte[] k;
        char[] password;
        SecretKey pbeKey;

        try {
            // The upper-cased key algorithm name must start with strings[4], the name also used
            // for AlgorithmParameters.
            if (key == null || !key.getAlgorithm().toUpperCase().startsWith(strings[4])) {
                throw new InvalidKeyException(strings[11]);
            }
            if (parm == null) {
                // Without a spec the salt is eight bytes from random, and the count is unchanged.
                salt = new byte[8];
                random.nextBytes(salt);
            }
            else if (parm instanceof PBEParameterSpec) {
                salt = ((PBEParameterSpec)parm).getSalt();
                iterationCount = ((PBEParameterSpec)parm).getIterationCount();
            }
            else {
                // Specs other than PBEParameterSpec are refused.
                throw new InvalidAlgorithmParameterException(strings[9]);
            }

            k = key.getEncoded();
            int keyType = Pkcs12KeyDerivation.TYPE_KEY;

            String s = strings[10];

            // Each key byte keeps its low seven bits as one char (0xC1 gives 0x41); the encoded
            // copy is zeroed afterwards.
            password = new char[k.length];
            for (int i=0; i < password.length; i++)
                password[i] = (char)(k[i] & 0x007f);
            java.util.Arrays.fill(k, (byte)0x00);

            // Only one TYPE_KEY derivation is needed, producing 16 bytes for a 128-bit RC4 key, so
            // the password is cleared right after it.
            k = Pkcs12KeyDerivation.deriveKey((byte)keyType,
                                              s,
                                              password,
                                              salt,
                                              iterationCount,
                                              16);

            java.util.Arrays.fill(password, ' ');

            pbeKey = new RC4SecretKey(k);

            // RC4 is keyed without parameters, because the derived key is its only input.
            cipher.engineInit(opmode, pbeKey, random);
            }
        catch(NoSuchAlgorithmException e) { throw new InvalidKeyException(e.toString()); }
    }



    protected void engineInit(int opmode, Key key, AlgorithmParameters parm, SecureRandom random)
    throws InvalidKeyException, InvalidAlgorithmParameterException {
        AlgorithmParameterSpec pbeSpec = null;
        // AlgorithmParameters must yield a PBEParameterSpec; null passes through to the
        // random-salt path.
        if (parm != null) {
            try { pbeSpec = parm.getParameterSpec(PBEParameterSpec.class); }
            catch(InvalidParameterSpecException e)
                { throw new InvalidAlgorithmParameterException(strings[8]); }
        }

        engineInit(opmode, key, pbeSpec, random);
    }



    /**
     * Streaming data goes straight to the keyed RC4 engine.
     */
    protected byte[] engineUpdate(byte[] in, int offset, int len) {
        return cipher.engineUpdate(in, offset, len);
    }



    protected int engineUpdate(byte[] in, int offset, int len, byte[] out, int outoffset)
        throws ShortBufferException {
        return cipher.engineUpdate(in, offset, len, out, outoffset);
    }



    protected byte[] engineDoFinal(byte[] in, int offset, int len)
    throws IllegalBlockSizeException, BadPaddingException {
        return cipher.engineDoFinal(in, offset, len);
    }



    protected int engineDoFinal(byte[] in, int inoffset, int len, byte[] out, int outoffset)
    throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
        return cipher.engineDoFinal(in, inoffset, len, out, outoffset);
    }



    /**
     * The size is always 128, the length of the derived key, whatever key is passed.
     */
    protected int engineGetKeySize(Key key) throws InvalidKeyException {
        return 128;
    }



    protected byte[] engineWrap(Key key)
    throws IllegalBlockSizeException, InvalidKeyException {
        byte[] out = null;

        try {
            // The key's encoding is encrypted in one engineDoFinal; a null or empty encoding
            // throws.
            byte[] buffer = key.getEncoded();

            if (buffer == null || buffer.length == 0) {
                throw new InvalidKeyException(strings[0]);
                }

            out = engineDoFinal(buffer, 0, buffer.length);
            }
        catch(BadPaddingException ex) { }

        return out;
    }



    protected Key engineUnwrap(byte[] inBuffer, String alg, int type)
    throws InvalidKeyException, NoSuchAlgorithmException {
        byte[] inBytes;
        Key k = null;

        try {
            // Decryption failures of either kind become a plain InvalidKeyException.
            inBytes = engineDoFinal(inBuffer, 0, inBuffer.length);
            }
        catch(BadPaddingException ex) { throw new InvalidKeyException(); }
        catch(IllegalBlockSizeException ex) { throw new InvalidKeyException(); }

        // ConstructKeys builds the key for public, private or secret types; other types give null.
        switch (type) {
            case Cipher.PUBLIC_KEY:
                k = ConstructKeys.publicKeyFrom(inBytes, alg);
                break;
            case Cipher.PRIVATE_KEY:
                k = ConstructKeys.privateKeyFrom(inBytes, alg);
                break;
            case Cipher.SECRET_KEY:
                k = ConstructKeys.secretKeyFrom(inBytes, alg);
            }

        return k;
    }





  // Message and algorithm strings are stored XOR-masked and unmasked at class load.
  private static final String[] strings;
  static {
    // Thirteen entries are decoded once at class load.
    String[] strs = new String[13];
    strs[0] = decode("");
    strs[1] = decode("");
    strs[2] = decode("");
    strs[3] = decode("");
    strs[4] = decode("");
    strs[5] = decode("");
    strs[6] = decode("");
    strs[7] = decode("");
    strs[8] = decode("");
    strs[9] = decode("");
    strs[10] = decode("");
    strs[11] = decode("");
    strs[12] = decode("");
    strings = strs;
  }

  private static String decode(String s) {
    char[] chars = s.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int mask;
      // The mask cycles over five values, so index 6 gives 6 % 5 = 1, mask 10. Applying the same
      // XOR again restores the char, and the result is interned.
      switch (i % 5) {
        case 0: mask = 75; break;
        case 1: mask = 10; break;
        case 2: mask = 26; break;
        case 3: mask = 68; break;
        default: mask = 122; break;
      }
      chars[i] = (char) (chars[i] ^ mask);
    }
    return new String(chars).intern();
  }
}
