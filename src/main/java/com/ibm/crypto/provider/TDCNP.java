/*
 * Adapts DESedeCipher to the JCE CipherSpi contract. The constructor builds one delegate from two
 * string-table entries, and every engine method forwards its arguments to it unchanged, except the
 * block size, which is answered here. Callers drive it through javax.crypto.Cipher in the usual
 * order: mode and padding set-up, one of the engineInit overloads, any number of updates, then
 * doFinal. The delegate carries all state between those calls, including for key wrapping and
 * unwrapping.
 */
package com.ibm.crypto.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

/**
 * JCE provider 3DES Cipher class..
 */

final public class TDCNP extends CipherSpi
{
    /**
     * Created once in the constructor and reused for every operation, so what one engine call sets
     * up is seen by the next.
     */
    private DESedeCipher cipher;
    private static final String[] stringTable;

    static {
        // Index 0 and index 1 are passed, in that order, as the two arguments of the DESedeCipher
        // constructor.
        stringTable = new String[] { decode(""), decode("") };
    }

    // Reverses the XOR masking applied to the string table entries.
    private static String decode(String encoded)
    {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            int mask;
            // The mask cycles with position mod 5, e.g. position 6 gives 6 % 5 = 1 and is XORed
            // with 108; results are interned.
            switch (i % 5)
            {
                case 0:
                    mask = 14;
                    break;
                case 1:
                    mask = 108;
                    break;
                case 2:
                    mask = 34;
                    break;
                case 3:
                    mask = 66;
                    break;
                default:
                    mask = 39;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    public TDCNP()
    {
        try
        {
            cipher = new DESedeCipher(stringTable[0], stringTable[1]);
        }
        catch (Exception e) {
            e.printStackTrace();

        }
    }

    protected void engineSetMode(String mode)
    throws NoSuchAlgorithmException
    {
        // The delegate decides which mode names it accepts; a rejected one surfaces as the
        // NoSuchAlgorithmException declared here.
        cipher.engineSetMode(mode);

    }

    protected void engineSetPadding(String padding)
    throws NoSuchPaddingException
    {
        // Padding names are likewise checked by the delegate and rejected with
        // NoSuchPaddingException.
        cipher.engineSetPadding(padding);

    }

    protected int engineGetBlockSize()
    {
        // Fixed at 8 bytes, the 64-bit block of Triple DES, so it does not depend on the
        // delegate's state.
        return 8;

    }

    protected int engineGetOutputSize(int inputLen)
    {
        // Left to the delegate, since the answer can depend on its padding and on input it has
        // already been given, not only on inputLen.
        return cipher.engineGetOutputSize(inputLen);

    }

    protected byte[] engineGetIV()
    {
        return cipher.engineGetIV();

    }

    protected AlgorithmParameters engineGetParameters()
    {
        return cipher.engineGetParameters();

    }

    protected void engineInit(int opmode, Key key, java.security.SecureRandom random)
    throws InvalidKeyException
    {
        // All three init overloads forward opmode, key, any parameters and random as-is; the
        // delegate validates the key and parameters and throws the declared exceptions.
        cipher.engineInit(opmode, key, random);

    }

    protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, java.security.SecureRandom random)
    throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        cipher.engineInit(opmode, key, params, random);

    }

    protected void engineInit(int opmode, Key key, AlgorithmParameters params, java.security.SecureRandom random)
    throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        cipher.engineInit(opmode, key, params, random);

    }

    protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen)
    {
        // The array form returns the delegate's output, while the form below writes into output
        // from outputOffset and returns the byte count.
        return cipher.engineUpdate(input, inputOffset, inputLen);

    }

    protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
    throws ShortBufferException
    {
        return cipher.engineUpdate(input, inputOffset, inputLen, output, outputOffset);

    }

    protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
    throws IllegalBlockSizeException, ShortBufferException, BadPaddingException
    {
        // Finishes the operation in the delegate; padding errors, bad input length and a too-small
        // output buffer come back as the declared exceptions.
        return cipher.engineDoFinal(input, inputOffset, inputLen, output, outputOffset);

    }

    protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
    throws IllegalBlockSizeException, BadPaddingException
    {
        return cipher.engineDoFinal(input, inputOffset, inputLen);

    }

    protected int engineGetKeySize(Key key)
    throws InvalidKeyException
    {
        // The key's size is judged by the delegate, which rejects keys it cannot use with
        // InvalidKeyException.
        return cipher.engineGetKeySize(key);

    }

    protected byte[] engineWrap(Key key)
    throws IllegalBlockSizeException, InvalidKeyException
    {
        // Wrapping and unwrapping go through the same delegate instance as encryption, so they use
        // whatever init it last received.
        return cipher.engineWrap(key);

    }

    protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType)
    throws InvalidKeyException, NoSuchAlgorithmException
    {
        return cipher.engineUnwrap(wrappedKey, wrappedKeyAlgorithm, wrappedKeyType);

    }

    
}
