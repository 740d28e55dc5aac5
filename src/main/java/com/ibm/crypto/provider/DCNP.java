/*
 * A CipherSpi that forwards every call except engineGetBlockSize to a DESCipher created in the
 * constructor from two decoded strings. Its mode, padding, key checks, IV, parameters and outputs
 * are therefore those of the delegate. engineGetBlockSize answers locally with 8. Callers must
 * keep the usual Cipher order on this object: one of the init methods before any update or
 * doFinal, because the delegate holds all of the state.
 */
package com.ibm.crypto.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

public final class DCNP extends CipherSpi {

    public DCNP() {
        try {
            // An exception here is printed rather than rethrown, and delegate is left null.
            delegate = new DESCipher(strings[1], strings[0]);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
        // Mode and padding names are passed through unchanged, so the delegate decides which names
        // it accepts and what it throws for the rest.
        delegate.engineSetMode(mode);
    }

    protected void engineSetPadding(String padding) throws NoSuchPaddingException {
        delegate.engineSetPadding(padding);
    }

    protected int engineGetBlockSize() {
        // This is a fixed value rather than one asked of the delegate; 8 bytes is the DES block
        // size.
        return 8;
    }

    protected int engineGetOutputSize(int inputLen) {
        // The output size comes from the delegate, which knows its mode, its padding and any input
        // it still buffers.
        return delegate.engineGetOutputSize(inputLen);
    }

    protected byte[] engineGetIV() {
        return delegate.engineGetIV();
    }

    protected AlgorithmParameters engineGetParameters() {
        return delegate.engineGetParameters();
    }

    protected void engineInit(int opmode, Key key, SecureRandom random)
            throws InvalidKeyException {
        // All three init variants forward as they are; the key, mode and parameters set here live
        // in the delegate and govern the update and doFinal calls that follow.
        delegate.engineInit(opmode, key, random);
    }

    protected void engineInit(int opmode, Key key,
            AlgorithmParameterSpec paramSpec, SecureRandom random)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        delegate.engineInit(opmode, key, paramSpec, random);
    }

    protected void engineInit(int opmode, Key key,
            AlgorithmParameters params, SecureRandom random)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        delegate.engineInit(opmode, key, params, random);
    }

    protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
        // Update and doFinal return exactly what the delegate produces, including any
        // ShortBufferException or padding exception it throws.
        return delegate.engineUpdate(input, inputOffset, inputLen);
    }

    protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
            throws ShortBufferException {
        return delegate.engineUpdate(input, inputOffset, inputLen, output, outputOffset);
    }

    protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
            throws IllegalBlockSizeException, BadPaddingException {
        return delegate.engineDoFinal(input, inputOffset, inputLen);
    }

    protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
            throws IllegalBlockSizeException, ShortBufferException,
            BadPaddingException {
        return delegate.engineDoFinal(input, inputOffset, inputLen, output, outputOffset);
    }

    protected int engineGetKeySize(Key key) throws InvalidKeyException {
        return delegate.engineGetKeySize(key);
    }

    protected byte[] engineWrap(Key key)
            throws IllegalBlockSizeException, InvalidKeyException {
        // Wrapping and unwrapping use the delegate's own logic, so wrapped keys from this cipher
        // and from DESCipher are interchangeable.
        return delegate.engineWrap(key);
    }

    protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType)
            throws InvalidKeyException, NoSuchAlgorithmException {
        return delegate.engineUnwrap(wrappedKey, wrappedKeyAlgorithm, wrappedKeyType);
    }

    /**
     * Assigned once in the constructor and read by every forwarding method.
     */
    private DESCipher delegate;

    private static final String[] strings;

    // Decodes the XOR-masked strings
    static {
        // Each character is XORed with one of five key values chosen by its position mod 5; the
        // two interned results are the DESCipher constructor arguments.
        String[] encoded = { "", "" };
        String[] decoded = new String[encoded.length];

        for (int index = 0; index < encoded.length; index++) {
            char[] indices = encoded[index].toCharArray();

            for (int i = 0; i < indices.length; i++) {
                indices[i] ^= ((i % 5) == 0) ? 0x31 : ((i % 5) == 1) ? 0x0C
                        : ((i % 5) == 2) ? 0x63 : ((i % 5) == 3) ? 0x4C
                        : 0x22;
            }

            decoded[index] = new String(indices).intern();
        }
        strings = decoded;
    }
}
