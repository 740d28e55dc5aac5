/*
 * Implements a password-based cipher that derives a DES key and IV from a password key and a salt,
 * then hands all block work to a wrapped DESCipher. Initialisation is the only step with logic of
 * its own: it checks the key and parameters, takes or draws an 8-byte salt, hashes password plus
 * salt repeatedly and initialises the delegate with the result. Update, final, block size, output
 * size and IV calls are forwarded unchanged, so an init call must come before them. Wrap and
 * unwrap reuse the final-step path on a key's encoding, and the salt and iteration count stay as
 * shared state that engineGetParameters reads back.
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
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEParameterSpec;

public final class PBEWithSHA1AndDESCipher extends CipherSpi {

    // Decodes the string table: each character is XORed with a rotating five-value key.
    static {
        // The loop is a 16-step state machine: state starts at -1, so the default case fills slot
        // 0 and sets state 0, each case n then fills slot n+1 and moves to n+1, and case 14 fills
        // slot 15 and leaves the labelled loop.
        String[] table = new String[16];
        String[] stringNil = table;
        String stringValRaw = "";
        int state = -1;
        decode:
        while (true) {
            int caseVar = state;
            char[] chars = stringValRaw.toCharArray();
            // The mask depends only on the position modulo 5, so positions 0, 5 and 10 share one
            // mask, and XOR with the same mask undoes itself.
            for (int pos = 0; chars.length > pos; pos++) {
                int mask;
                switch (pos % 5) {
                    case 0:
                        mask = 22;
                        break;
                    case 1:
                        mask = 41;
                        break;
                    case 2:
                        mask = 113;
                        break;
                    case 3:
                        mask = 88;
                        break;
                    default:
                        mask = 96;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ mask);
            }
            String str = new String(chars).intern();
            String[] strArr = stringNil;
            switch (caseVar) {
                case 0:
                    strArr[1] = str;
                    stringValRaw = "";
                    stringNil = table;
                    state = 1;
                    break;
                case 1:
                    strArr[2] = str;
                    stringValRaw = "";
                    stringNil = table;
                    state = 2;
                    break;
                case 2:
                    strArr[3] = str;
                    stringValRaw = "";
                    stringNil = table;
                    state = 3;
                    break;
                case 3:
                    strArr[4] = str;
                    stringValRaw = "";
                    stringNil = table;
                    state = 4;
                    break;
                case 4:
                    strArr[5] = str;
                    stringValRaw = "";
                    stringNil = table;
                    state = 5;
                    break;
                case 5:
                    strArr[6] = str;
                    stringValRaw = "";
                    stringNil = table;
                    state = 6;
                    break;
                case 6:
                    strArr[7] = str;
                    stringValRaw = "";
                    stringNil = table;
                    state = 7;
                    break;
                case 7:
                    strArr[8] = str;
                    stringValRaw = "";
                    stringNil = table;
                    state = 8;
                    break;
                case 8:
                    strArr[9] = str;
                    stringValRaw = "";
                    stringNil = table;
                    state = 9;
                    break;
                case 9:
                    strArr[10] = str;
                    stringValRaw = "";
                    stringNil = table;
                    state = 10;
                    break;
                case 10:
                    strArr[11] = str;
                    stringValRaw = "";
                    stringNil = table;
                    state = 11;
                    break;
                case 11:
                    strArr[12] = str;
                    stringValRaw = "";
                    stringNil = table;
                    state = 12;
                    break;
                case 12:
                    strArr[13] = str;
                    stringValRaw = "";
                    stringNil = table;
                    state = 13;
                    break;
                case 13:
                    strArr[14] = str;
                    stringValRaw = "";
                    stringNil = table;
                    state = 14;
                    break;
                case 14:
                    strArr[15] = str;
                    break decode;
                default:
                    strArr[0] = str;
                    stringValRaw = "";
                    stringNil = table;
                    state = 0;
                    break;
            }
        }
        // The array is published to the static field only after all 16 slots are set.
        strings = table;
    }

    public PBEWithSHA1AndDESCipher()
            throws NoSuchAlgorithmException, NoSuchPaddingException {

        // Construction fails with a SecurityException unless the verification check on this class
        // passes; only then is the delegate created, with the two strings that engineSetMode and
        // engineSetPadding later accept.
        if (!IBMJCE.isVerified(getClass()))
            throw new SecurityException(strings[15]);
        desCipher = new DESCipher(strings[8], strings[7]);
    }

    protected void engineSetMode(String mode)
            throws NoSuchAlgorithmException {

        // A null mode is accepted; otherwise the name must match, ignoring case, the delegate's
        // first constructor argument, and nothing changes either way because the delegate's mode
        // was fixed at construction.
        if ((mode != null) && (!mode.equalsIgnoreCase(strings[8])))
            throw new NoSuchAlgorithmException(strings[9] + mode);
        else
            return;
    }

    protected void engineSetPadding(String padding)
            throws NoSuchPaddingException {

        // Same rule as the mode check, against the delegate's second constructor argument.
        if ((padding != null) && (!padding.equalsIgnoreCase(strings[7])))
            throw new NoSuchPaddingException(strings[6] + padding);
        else
            return;
    }

    /**
     * Block size, output size and IV come straight from the delegate, so they reflect its state
     * after the last init.
     */
    protected int engineGetBlockSize() {

        return desCipher.engineGetBlockSize();
    }

    protected int engineGetOutputSize(int inputLen) {

        return desCipher.engineGetOutputSize(inputLen);
    }

    protected byte[] engineGetIV() {

        return desCipher.engineGetIV();
    }

    protected AlgorithmParameters engineGetParameters() {

        // While no salt has been set there is nothing to report.
        if (salt == null)
            return null;

        PBEParameterSpec pbeSpec = new PBEParameterSpec(salt,
                iterationCount);
        AlgorithmParameters params;
        try {
            // The parameters object is fetched by name from a named provider; a missing algorithm
            // or provider becomes an unchecked exception because this method declares no checked
            // ones.
            params = AlgorithmParameters.getInstance(strings[2],
                    strings[3]);
        }
        catch (NoSuchAlgorithmException nsae) {
            throw new RuntimeException(strings[1]);
        }
        catch (NoSuchProviderException nspe) {
            throw new RuntimeException(strings[1]);
        }
        try {
            params.init(pbeSpec);
        }
        catch (InvalidParameterSpecException ipse) {
            throw new RuntimeException(strings[0]);
        }
        return params;
    }

    protected void engineInit(int opmode, Key key, SecureRandom random)
            throws InvalidKeyException {

        // Without parameters this overload can only encrypt or wrap, since decryption needs the
        // sender's salt and count; other modes go to the spec overload with null, which draws a
        // fresh salt.
        if (opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE)
            throw new InvalidKeyException(strings[5]);
        try {
            engineInit(opmode, key, (AlgorithmParameterSpec) null, random);
        }
        catch (InvalidAlgorithmParameterException e) {
            // The parameter exception is rethrown unchecked because this overload may only declare
            // InvalidKeyException.
            throw new RuntimeException(
                    e.getMessage());
        }
    }

    protected void engineInit(int opmode, Key key,
            AlgorithmParameterSpec params,
            SecureRandom random)
            throws InvalidKeyException, InvalidAlgorithmParameterException {

        // Decrypting or unwrapping needs the salt and iteration count supplied.
        if ((opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE) && params == null)
            throw new InvalidAlgorithmParameterException(strings[5]);
        try {
            byte[] keyBytes;
            // The key must be non-null and its upper-cased algorithm name must start with the
            // expected prefix.
            if ((key == null)
                    || (!key.getAlgorithm().toUpperCase().startsWith(
                            strings[2]))) {

                throw new InvalidKeyException(strings[13]);
            }
            // With no parameters a fresh 8-byte salt is drawn from random, and iterationCount
            // keeps its current value, 10 unless an earlier init supplied another.
            if (params == null) {
                salt = new byte[8];
                random.nextBytes(salt);
            }
            else if (!(params instanceof PBEParameterSpec)) {
                throw new InvalidAlgorithmParameterException(strings[12]);
            }
            else {
                salt = ((PBEParameterSpec) params).getSalt();
                // Only 8-byte salts are taken, and the iteration count is read only after that
                // check passes.
                if (salt.length != 8)
                    throw new InvalidAlgorithmParameterException(strings[14]);
                iterationCount = ((PBEParameterSpec) params)
                        .getIterationCount();
            }
            keyBytes = key.getEncoded();
            // The buffer holds the encoded key followed by the salt; a 10-byte key and an 8-byte
            // salt give 18 bytes, with the salt at offsets 10 to 17.
            byte[] newKeyBytes = new byte[keyBytes.length + salt.length];
            System.arraycopy(keyBytes, 0, newKeyBytes, 0, keyBytes.length);
            // Zeroing the encoded key does not change its length, so the salt offset on the next
            // line is still right.
            Arrays.fill(keyBytes, (byte) 0);
            System.arraycopy(salt, 0, newKeyBytes, keyBytes.length, salt.length);
            MessageDigest mydigest = MessageDigest.getInstance(strings[11],
                    strings[3]);
            keyBytes = newKeyBytes;
            // Round one digests key plus salt and each later round digests the previous digest;
            // with the default count of 10 the digest runs ten times.
            for (int j = 0; j < iterationCount; j++) {
                mydigest.update(keyBytes);
                keyBytes = mydigest.digest();
            }
            // The concatenated copy of key and salt is zeroed once hashing is done.
            Arrays.fill(newKeyBytes, (byte) 0);
            // First 8 digest bytes form the DES key, the next 8 the IV.
            DESKey desKey = new DESKey(keyBytes);
            // The IV is read from offset 8 for 8 bytes, so the digest output must be at least 16
            // bytes long.
            IvParameterSpec ivSpec = new IvParameterSpec(keyBytes, 8,
                    8);
            // The delegate gets the caller's mode and random; later update and final calls run
            // under this derived key and IV.
            desCipher.engineInit(opmode, desKey, ivSpec, random);
        }
        catch (NoSuchAlgorithmException nsae) {
            // A missing digest algorithm or provider is rethrown unchecked with its message.
            throw new RuntimeException(nsae.getMessage());
        }
        catch (NoSuchProviderException nspe) {
            throw new RuntimeException(nspe.getMessage());
        }
    }

    protected void engineInit(int opmode, Key key,
            AlgorithmParameters params, SecureRandom random)
            throws InvalidKeyException, InvalidAlgorithmParameterException {

        PBEParameterSpec pbeSpec = null;
        // A null parameter object passes through as a null spec, so the spec overload decides:
        // random salt for encrypt or wrap, rejection for decrypt or unwrap.
        if (params != null)
            try {
                pbeSpec = params
                        .getParameterSpec(PBEParameterSpec.class);
            }
            catch (InvalidParameterSpecException ipse) {
                throw new InvalidAlgorithmParameterException(strings[10]);
            }
        engineInit(opmode, key, pbeSpec, random);
    }

    protected byte[] engineUpdate(byte input[], int inputOffset, int inputLen) {

        // Update and final calls are forwarded unchanged, so any state between them is held by the
        // delegate, not here.
        return desCipher.engineUpdate(input, inputOffset, inputLen);
    }

    protected int engineUpdate(byte input[], int inputOffset, int inputLen, byte output[],
            int outputOffset)
            throws ShortBufferException {

        return desCipher.engineUpdate(input, inputOffset, inputLen, output, outputOffset);
    }

    protected byte[] engineDoFinal(byte input[], int inputOffset, int inputLen)
            throws IllegalBlockSizeException, BadPaddingException {

        return desCipher.engineDoFinal(input, inputOffset, inputLen);
    }

    protected int engineDoFinal(byte input[], int inputOffset, int inputLen, byte output[],
            int outputOffset)
            throws ShortBufferException, IllegalBlockSizeException,
            BadPaddingException {

        return desCipher.engineDoFinal(input, inputOffset, inputLen, output, outputOffset);
    }

    protected int engineGetKeySize(Key key) throws InvalidKeyException {

        // The size is fixed whatever key is passed; 56 is the effective DES key length in bits.
        return 56;
    }

    protected byte[] engineWrap(Key key)
            throws IllegalBlockSizeException, InvalidKeyException {

        byte wrappedKey[] = null;
        try {
            byte encodedKey[] = key.getEncoded();
            // A key with no encoding is rejected before any cipher work.
            if (encodedKey == null || encodedKey.length == 0)
                throw new InvalidKeyException(strings[4]);
            // Wrapping is one full final encryption of the encoded key under the key and IV from
            // the last init.
            wrappedKey = engineDoFinal(encodedKey, 0, encodedKey.length);
        }
        catch (BadPaddingException e) {

        }
        return wrappedKey;
    }

    protected Key engineUnwrap(byte wrappedKey[], String wrappedKeyAlgorithm, int wrappedKeyType)
            throws InvalidKeyException, NoSuchAlgorithmException {

        Key key = null;
        byte encodedKey[];
        try {
            // Padding and block-length failures both become InvalidKeyException, so callers see
            // one failure type.
            encodedKey = engineDoFinal(wrappedKey, 0, wrappedKey.length);
        }
        catch (BadPaddingException e) {
            throw new InvalidKeyException();
        }
        catch (IllegalBlockSizeException e) {
            throw new InvalidKeyException();
        }

        // The decrypted bytes are rebuilt by key type; any other type leaves key null, and null is
        // returned.
        switch (wrappedKeyType) {

            case Cipher.PUBLIC_KEY:
                key = ConstructKeys.publicKeyFrom(encodedKey, wrappedKeyAlgorithm);
                break;
            case Cipher.PRIVATE_KEY:
                key = ConstructKeys.privateKeyFrom(encodedKey, wrappedKeyAlgorithm);
                break;
            case Cipher.SECRET_KEY:
                key = ConstructKeys.secretKeyFrom(encodedKey, wrappedKeyAlgorithm);
                break;
        }
        return key;
    }

    /**
     * Filled once by the static block, indexed 0 to 15 for messages and algorithm names.
     */
    private static final String[] strings;
    /**
     * Delegate that does all block encryption and decryption once init has given it the derived
     * key.
     */
    protected DESCipher desCipher;
    /**
     * Current 8-byte salt, null until init sets one, also read by engineGetParameters.
     */
    protected byte salt[];
    /**
     * Hash round count, default 10, replaced only when a parameter spec is supplied.
     */
    protected int iterationCount = 10;
}
