/*
 * Electronic codebook mode over another BlockCipher: encrypt and decrypt walk the data one block
 * at a time and hand each block to the inner cipher, with no chaining and no IV. setCipher must
 * come first, since the key and data methods call the inner cipher directly. Exception messages
 * come from a two-entry table filled by the static initializer.
 */
package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.RC5ParameterSpec;

class EcbModeCipher extends BlockCipher
{

    /**
     * A null cipher and a blockSize of -1 mark an instance that has no inner cipher yet.
     */
    EcbModeCipher()
    {
        cipher = null;
        blockSize = -1;
    }

    void setCipher(BlockCipher blockCipher)
        throws NoSuchAlgorithmException
    {
        // blockSize is cached from the inner cipher before the check. A cipher reporting a block
        // size of 0 or less is rejected and never stored as cipher.
        if(blockCipher == null || (blockSize = blockCipher.getBlockSize()) <= 0)
            throw new NoSuchAlgorithmException(strings[0]);
        cipher = blockCipher;
    }

    @Override
    int getBlockSize()
    {
        if(cipher == null)
            return -1;
        return cipher.getBlockSize();
    }

    @Override
    void setKey(Key key)
        throws InvalidKeyException
    {
        cipher.setKey(key);
    }

    /**
     * RC5 and RC2 parameters are passed on together with the key. An IvParameterSpec is accepted,
     * but its IV is dropped because ECB uses none. A null or any other spec throws the unchecked
     * InvalidParameterException.
     */
    @Override
    void setKey(Key key, AlgorithmParameterSpec spec)
        throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        if(spec != null && (spec instanceof RC5ParameterSpec))
            cipher.setKey(key, spec);
        else
        if(spec != null && (spec instanceof RC2ParameterSpec))
            cipher.setKey(key, spec);
        else
        if(spec != null && (spec instanceof IvParameterSpec))
            cipher.setKey(key);
        else
            throw new InvalidParameterException(strings[1]);
    }

    /**
     * length should be a multiple of blockSize. With blockSize 8 and length 24, the inner cipher
     * is called at offsets 0, 8 and 16. A length of 20 would still ask for a full block at offset
     * 16, and a length of 0 makes no calls.
     */
    @Override
    void encrypt(byte input[], int inputOffset, int length, byte output[], int outputOffset)
        throws IllegalBlockSizeException
    {
        int end = inputOffset + length;
        while(inputOffset < end) 
        {
            cipher.encrypt(input, inputOffset, blockSize, output, outputOffset);
            inputOffset += blockSize;
            outputOffset += blockSize;
        }
    }

    /**
     * Mirrors encrypt, decrypting each block at the same offsets in input and output.
     */
    @Override
    void decrypt(byte input[], int inputOffset, int length, byte output[], int outputOffset)
        throws IllegalBlockSizeException
    {
        int end = inputOffset + length;
        while(inputOffset < end) 
        {
            cipher.decrypt(input, inputOffset, blockSize, output, outputOffset);
            outputOffset += blockSize;
            inputOffset += blockSize;
        }
    }

    private BlockCipher cipher;
    /**
     * A copy of the inner cipher's block size, taken in setCipher and used as the step in encrypt
     * and decrypt.
     */
    private int blockSize;
    private static final String strings[];

    // Decodes the string table.
    static 
    {
        String table[] = new String[2];
        int index = 0;
        String text = "";
        int state = -1;
        decode:
        while(true)
        {
            // Each char is XORed in place with one of five values chosen by its position modulo 5,
            // and the result is then interned.
            char chars[] = text.toCharArray();
            int length = chars.length;
            for(int n = 0; length > n; n++)
            {
                int key;
                switch(n % 5)
                {
                case 0:
                    key = 40;
                    break;

                case 1:
                    key = 84;
                    break;

                case 2:
                    key = 42;
                    break;

                case 3:
                    key = 41;
                    break;

                default:
                    key = 71;
                    break;
                }
                chars[n] = (char)(chars[n] ^ key);
            }

            String decoded = (new String(chars)).intern();
            // The first pass has state -1 and stores table[0]. The second pass stores table[1] and
            // leaves the loop.
            switch(state)
            {
            case 0:
                table[index] = decoded;
                break decode;

            default:
                table[index] = decoded;
                index = 1;
                text = "";
                state = 0;
                break;
            }
        }
        strings = table;
    }
}
