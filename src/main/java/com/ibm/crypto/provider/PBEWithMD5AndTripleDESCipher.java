/*
 * Password-based encryption that derives a Triple DES key and IV from a password and an 8-byte
 * salt by repeated MD5, then hands all block processing to a wrapped DESedeCipher. An engineInit
 * variant must run first: it fixes the salt and iteration count, builds the 24-byte key and IV,
 * and initialises the delegate. The update, final, block-size, output-size and IV calls all pass
 * straight through to that delegate. engineGetParameters reports the salt and count kept from the
 * last init. Wrap and unwrap reuse engineDoFinal on key encodings.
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
 * Implementation of MD5 & Triple DES based PBE.
 */

public final class PBEWithMD5AndTripleDESCipher extends CipherSpi {
    /**
     * Null until an engineInit runs, and engineGetParameters returns null while it is null; after
     * init it holds the salt as permuted by the equal-halves rule.
     */
    protected byte[] salt; // The salt used
    
    /**
     * Kept as is when engineInit gets no parameters, so a random-salt init uses 10 or whatever
     * count an earlier init with a PBEParameterSpec set.
     */
    protected int iterationCount = 10; // the iteration count

    /**
     * Delegate that does every block operation; its mode and padding are fixed in the constructor
     * and never changed afterwards.
     */
    protected DESedeCipher cipher;
    private static final String[] decodedStrings;
    // XOR-decodes the table of messages and algorithm names
    static {
        // Fills the 15 slots in order: the first pass (intvalue -1) takes the default branch and
        // stores slot 0, each numbered case stores the next slot, and case 13 stores slot 14 and
        // leaves the loop.
        String[] strings = new String[15];
        int stringIndex = 0;
        String s = "";
        int intvalue = -1;
        String q = "";
        decode:
        while (true) {
            char[] String = s.toCharArray();
            char toBeXORed;
            int stringLength = String.length;
            char[] chars = String;
            int charsLength = stringLength;
            for (int counter = 0; charsLength > counter; ++counter) {
                toBeXORed = chars[counter];
                char XORResult = 'x';
                // The XOR key for each character depends on its position modulo 5; positions with
                // remainder 4 match no case and keep the initial 'x'.
                switch (counter % 5) {
                    case 0:
                        XORResult = ((char) 100);
                        break;
                    case 1:
                        XORResult = ((char) 15);
                        break;
                    case 2:
                        XORResult = ((char) 9);
                        break;
                    case 3:
                        XORResult = ((char) 101);
                }
                toBeXORed ^= XORResult;
                chars[counter] = toBeXORed;
            }
            q = new String(chars);
            q = q.intern();
            String theString = q;
            switch (intvalue) {
                case 0:
                    strings[1] = theString;
                    q = "";
                    s = "";
                    intvalue = 1;
                    break;
                case 1:
                    strings[2] = theString;
                    q = "";
                    s = "";
                    intvalue = 2;
                    break;
                case 2:
                    strings[3] = theString;
                    q = "";
                    s = "";
                    intvalue = 3;
                    break;
                case 3:
                    strings[4] = theString;
                    q = "";
                    s = "";
                    intvalue = 4;
                    break;
                case 4:
                    strings[5] = theString;
                    q = "";
                    s = "";
                    intvalue = 5;
                    break;
                case 5:
                    strings[6] = theString;
                    q = "";
                    s = "";
                    intvalue = 6;
                    break;
                case 6:
                    strings[7] = theString;
                    q = "";
                    s = "";
                    intvalue = 7;
                    break;
                case 7:
                    strings[8] = theString;
                    q = "";
                    s = "";
                    intvalue = 8;
                    break;
                case 8:
                    strings[9] = theString;
                    q = "";
                    s = "";
                    intvalue = 9;
                    break;
                case 9:
                    strings[10] = theString;
                    q = "";
                    s = "";
                    intvalue = 10;
                    break;
                case 10:
                    strings[11] = theString;
                    q = "";
                    s = "";
                    intvalue = 11;
                    break;
                case 11:
                    strings[12] = theString;
                    q = "";
                    s = "";
                    intvalue = 12;
                    break;
                case 12:
                    strings[13] = theString;
                    q = "";
                    s = "";
                    intvalue = 13;
                    break;
                case 13:
                    strings[14] = theString;
                    break decode;
                default:
                    strings[stringIndex] = q;
                    q = "";
                    s = "";
                    intvalue = 0;
            }
        }
        decodedStrings = strings;
    }

    /**
     * Construction fails with a SecurityException unless IBMJCE verifies this class; the delegate
     * is then locked to the mode at decodedStrings[8] and the padding at decodedStrings[7].
     */
    public PBEWithMD5AndTripleDESCipher() throws NoSuchAlgorithmException, NoSuchPaddingException {
        if (!IBMJCE.isVerified(this.getClass())) throw new SecurityException(decodedStrings[9]);
        cipher = new DESedeCipher();
        cipher.engineSetMode(decodedStrings[8]);
        cipher.engineSetPadding(decodedStrings[7]);
    }

    protected void engineSetMode(String mode)
            throws NoSuchAlgorithmException {

        // Only null or the already fixed mode name, matched case-insensitively, is accepted; the
        // method never reconfigures the delegate.
        if (mode != null && !mode.equalsIgnoreCase(decodedStrings[8]))
            throw new NoSuchAlgorithmException(decodedStrings[10] + mode);
    }

    /**
     * Set padding
     */
    protected void engineSetPadding(String padding)
            throws NoSuchPaddingException {

        // Same rule as engineSetMode: null or the fixed padding name passes, anything else is
        // rejected, and the delegate is left untouched.
        if (padding != null && !padding.equalsIgnoreCase(decodedStrings[7]))
            throw new NoSuchPaddingException(decodedStrings[6] + padding);
    }

    /**
     * Return block size 
     */
    protected int engineGetBlockSize() {
        return cipher.engineGetBlockSize();
    }

    /**
     * Return the output size (in bytes) based on the input size (in bytes).
     */
    protected int engineGetOutputSize(int inputLength) {
        return cipher.engineGetOutputSize(inputLength);
    }

    /**
     * Get init vector
     */
    protected byte[] engineGetIV() {
        return cipher.engineGetIV();
    }

    /**
     * Return parameters 
     */
    protected AlgorithmParameters
            engineGetParameters() {

        /* return null, if haven't got any parameter. */
        if (salt == null)
            return null;

        /* construct AlgorithmParameters */
        PBEParameterSpec p = new PBEParameterSpec(salt, iterationCount);
        AlgorithmParameters algParams = null;
        try {
            // The algorithm name at decodedStrings[3] is the same prefix that engineInit requires
            // of the key's algorithm; a missing algorithm or provider becomes an unchecked
            // exception because this method declares none.
            algParams = AlgorithmParameters.getInstance(decodedStrings[3], decodedStrings[13]);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(decodedStrings[12]);
        } catch (NoSuchProviderException e) {
            throw new RuntimeException(decodedStrings[12]);
        }

        /* assign p to algParams */
        try {
            algParams.init(p);
        } catch (InvalidParameterSpecException ipse) {
            throw new RuntimeException(decodedStrings[11]);
        }
        return algParams;
    }

    /**
     * Init this cipher 
     */
    protected void engineInit(int opmode, Key key, SecureRandom sr)
            throws InvalidKeyException {

        // Without parameters there is no way to recover the salt used at encryption, so decrypt
        // and unwrap are refused here before any salt is generated.
        if (opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE)
            throw new InvalidKeyException(decodedStrings[1]);

        try {
            // With null parameters the full init creates a random salt; an
            // InvalidAlgorithmParameterException cannot be declared here, so it is rethrown
            // unchecked.
            engineInit(opmode, key, (AlgorithmParameterSpec) null, sr);
        } catch (InvalidAlgorithmParameterException idpe) {
            throw new RuntimeException(idpe.getMessage());
        }
    }

    /**
     * Init this cipher 
     */
    protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom sr)
            throws InvalidKeyException, InvalidAlgorithmParameterException {

        /*
         * Throw exception if no parameters are passed in decrypt or unwrap mode
         */
        if ((opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE) && params == null)
            throw new InvalidAlgorithmParameterException(decodedStrings[1]);

        // The key is accepted by algorithm name only, upper-cased and prefix-matched; its encoded
        // bytes are then used directly as the password.
        if (key == null ||
            !(key.getAlgorithm().toUpperCase().startsWith(decodedStrings[3])))
            throw new InvalidKeyException(decodedStrings[0]);

        /* retrieve the password */
        byte[] password = key.getEncoded();

        if (params == null) {
            // An encrypt-mode init without parameters draws a fresh 8-byte salt from the supplied
            // SecureRandom.
            salt = new byte[8];
            sr.nextBytes(salt);
        } else if (params instanceof PBEParameterSpec) {
            salt = ((PBEParameterSpec) params).getSalt();
            // Exactly 8 bytes are required because the derivation below splits the salt into two
            // 4-byte halves.
            if (salt.length != 8)
                throw new InvalidAlgorithmParameterException(decodedStrings[4]);
            iterationCount = ((PBEParameterSpec) params).getIterationCount();
        } else
            throw new InvalidAlgorithmParameterException(decodedStrings[2]);

        MD5 hash = new MD5();

        // If both salt halves are equal, permute the first half.

        int i = 0;
        // Counts how many leading bytes of the two halves match; i reaches 4 only when the halves
        // are identical.
        for (; i < 4; i++) {
            if (salt[i] != salt[i + 4])
                break;
        }

        // Reversing the first half keeps identical halves from producing identical digests, e.g.
        // 01 02 03 04 01 02 03 04 becomes 04 03 02 01 01 02 03 04. This changes the array in the
        // salt field itself.
        if (i == 4) {
            for (i = 0; i < 2; i++) {
                byte temp = salt[i];
                salt[i] = salt[3 - i];
                salt[3 - i] = temp;
            }
        }

        IvParameterSpec IV = null;
        byte[] desKeyBytes = null;

        // Each pass hashes one 4-byte half of the salt: pass 0 uses bytes 0-3 and pass 1 uses
        // bytes 4-7.
        for (i = 0; i < 2; i++) {

            byte[] digestB = new byte[salt.length / 2];

            System.arraycopy(salt, i * (salt.length / 2), digestB, 0,
                             digestB.length);

            // Each round replaces digestB with MD5(digestB || password), so after iterationCount
            // rounds digestB is one 16-byte MD5 digest.
            for (int j = 0; j < iterationCount; j++) {

                hash.engineUpdate(digestB, 0, digestB.length);
                hash.engineUpdate(password, 0, password.length);
                digestB = hash.engineDigest();
            }

            // The first digest fills key bytes 0-15; the second supplies its first 8 bytes as key
            // bytes 16-23 and its last 8 bytes as the IV, giving 24 key bytes and an 8-byte IV.
            if (i == 0) {
                desKeyBytes = new byte[24];
                System.arraycopy(digestB, 0, desKeyBytes, 0, digestB.length);
            } else {
                System.arraycopy(digestB, 0, desKeyBytes, digestB.length,
                                 (digestB.length / 2));
                IV = new IvParameterSpec(digestB, (digestB.length / 2),
                                         (digestB.length / 2));
            }
        }

        // Clears the password bytes taken from key.getEncoded() once the derivation no longer
        // needs them.
        Arrays.fill(password, (byte)0);

        DESedeKey dsk = new DESedeKey(desKeyBytes);
        // The derived key and IV go into the delegate, passing on the caller's opmode and
        // SecureRandom.
        cipher.engineInit(opmode, dsk, IV, sr);
    }

    protected void engineInit(int opmode, Key key,
                              AlgorithmParameters params, SecureRandom sr)
            throws InvalidKeyException, InvalidAlgorithmParameterException {

        PBEParameterSpec p = null;

        // A null AlgorithmParameters becomes a null spec, so the spec variant then applies its own
        // rules: a random salt for encryption, an error for decryption.
        if (params != null) {
            try {
                p = params.getParameterSpec(PBEParameterSpec.class);
            } catch (InvalidParameterSpecException ipse) {
                throw new InvalidAlgorithmParameterException(decodedStrings[14]);
            }
        }
        engineInit(opmode, key, p, sr);
    }

    /**
     * Update 
     */
    protected byte[] engineUpdate(byte[] input, int inputOffset,
                                  int inputLen) {
        return cipher.engineUpdate(input, inputOffset, inputLen);
    }

    /**
     * Update 
     */
    protected int engineUpdate(byte[] input, int inputOffset, int inputLen,
                               byte[] output, int outputOffset)
            throws ShortBufferException {

        return cipher.engineUpdate(input, inputOffset, inputLen, output,
                                   outputOffset);
    }

    /**
     * Final step
     */
    protected byte[] engineDoFinal(byte[] input, int inputOffset,
                                   int inputLen)
            throws IllegalBlockSizeException, BadPaddingException {

        return cipher.engineDoFinal(input, inputOffset, inputLen);
    }

    /**
     * Final step
     */
    protected int engineDoFinal(byte[] input, int inputOffset,
                                int inputLen, byte[] output, int outputOffset)
            throws ShortBufferException, IllegalBlockSizeException,
            BadPaddingException {

        return cipher.engineDoFinal(input, inputOffset, inputLen, output,
                                    outputOffset);
    }

    /**
     * Return key size 
     */
    protected int engineGetKeySize(Key key) throws InvalidKeyException {
        // Always 168, whatever key is passed, matching three 56-bit DES keys.
        return 168;
    }

    /**
     * Wrap
     */
    protected byte[] engineWrap(Key key) throws IllegalBlockSizeException,
                                                InvalidKeyException {
        byte[] wrappedBytes = null;
        try {
            byte[] kb = key.getEncoded();
            // The key's encoding is encrypted as a single final block; a null or empty encoding is
            // rejected.
            if ((kb != null) && (kb.length != 0))
                wrappedBytes = engineDoFinal(kb, 0, kb.length);
            else
                throw new InvalidKeyException(decodedStrings[5]);
        } catch (BadPaddingException bdpe) {
        }
        return wrappedBytes;
    }

    /**
     * Unwrap 
     */
    protected Key engineUnwrap(byte[] wrappedKey, String wrappedAlgorithm,
                               int wrappedKeyType)
            throws InvalidKeyException, NoSuchAlgorithmException {
        Key key = null;
        byte[] decryptedKey = null;

        try {
            // Padding and block-size failures during decryption are both reported as an
            // InvalidKeyException with no message.
            decryptedKey = engineDoFinal(wrappedKey, 0, wrappedKey.length);
        } catch (BadPaddingException bdpe) {
            throw new InvalidKeyException();
        } catch (IllegalBlockSizeException ibse) {
            throw new InvalidKeyException();
        }

        // The decrypted bytes are rebuilt through ConstructKeys according to the key type; any
        // other type value leaves the key null, and null is returned.
        switch (wrappedKeyType) {
            case Cipher.PRIVATE_KEY:
                key = ConstructKeys.privateKeyFrom(decryptedKey, wrappedAlgorithm);
                break;
            case Cipher.PUBLIC_KEY:
                key = ConstructKeys.publicKeyFrom(decryptedKey, wrappedAlgorithm);
                break;
            case Cipher.SECRET_KEY:
                key = ConstructKeys.secretKeyFrom(decryptedKey, wrappedAlgorithm);
                break;
        }
        return key;
    }
}
