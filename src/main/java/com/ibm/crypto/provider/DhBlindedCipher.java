/*
 * Diffie-Hellman-style arithmetic over a modulus: calculateA draws a random private exponent and
 * returns generator^exponent mod modulus. encrypt multiplies a message by encryptBase raised to
 * that same exponent. The two methods share privateExponent, so calculateA must run before
 * encrypt, and each calculateA call replaces the exponent used by later encrypt calls. Byte arrays
 * are converted through ByteArrays as unsigned big-endian numbers, and trace calls take their
 * names and messages from the strings table built by the static initializer.
 */
package com.ibm.crypto.provider;

import com.ibm.misc.Debug;

import java.math.BigInteger;

class DhBlindedCipher
{

    /**
     * Stores the parameters without checking them; random may be null, and generatePrivateExponent
     * then obtains one. keySize is the length in bytes of the random seed drawn for the exponent.
     */
    public DhBlindedCipher(BigInteger encryptBase, BigInteger modulus, BigInteger generator, int keySize, java.security.SecureRandom random)
    {
        debugEnabled = false;
        this.random = null;
        this.keySize = 0;
        if(debug != null && debugEnabled)
        {
            Object args[] = new Object[5];
            args[0] = encryptBase;
            args[1] = modulus;
            args[2] = generator;
            args[3] = Integer.valueOf(keySize);
            args[4] = random;
            debug.entry(16384L, debugClassName, strings[0], args);
        }
        this.encryptBase = encryptBase;
        this.modulus = modulus;
        this.generator = generator;
        this.keySize = keySize;
        this.random = random;
        if(debug != null && debugEnabled)
            debug.exit(16384L, debugClassName, strings[0]);
    }

    public byte[] encrypt(byte data[])
    {
        if(debug != null && debugEnabled)
        {
            Object args[] = new Object[1];
            args[0] = data;
            debug.entry(16384L, debugClassName, strings[1], args);
        }
        if(debug != null && debugEnabled)
        {
            debug.text(16384L, debugClassName, strings[1], strings[5]);
            debug.text(16384L, debugClassName, strings[1], strings[2]);
        }
        // Computes (encryptBase^privateExponent mod modulus) * message mod modulus. The
        // intermediates are kept in the message and result fields, which hold the values from the
        // last call.
        message = ByteArrays.toBigInteger(data);
        result = encryptBase.modPow(privateExponent, modulus);
        result = result.multiply(message);
        result = result.mod(modulus);
        // Example with a 4-byte input and result 0x01FF: toUnsignedBytes gives {0x01,0xFF}, and
        // the branch below prepends two zero bytes to give {0x00,0x00,0x01,0xFF}. An output longer
        // than the input is returned at its own length.
        byte output[] = ByteArrays.toUnsignedBytes(result);
        if(data.length > output.length)
        {
            if(debug != null && debugEnabled)
            {
                debug.text(16384L, debugClassName, strings[1], strings[4]);
                debug.exit(16384L, debugClassName, strings[6]);
            }
            data = ByteArrays.concat(new byte[data.length - output.length], output);
            return data;
        } else
        {
            if(debug != null && debugEnabled)
                debug.exit(16384L, debugClassName, strings[3]);
            return output;
        }
    }

    /**
     * Picks privateExponent from keySize random bytes read as an unsigned number, and redraws
     * until the check below passes. A keySize of 0 gives an empty seed, which makes
     * ByteArrays.toBigInteger throw.
     */
    private void generatePrivateExponent()
    {
        if(debug != null && debugEnabled)
        {
            debug.entry(16384L, debugClassName, strings[8]);
            debug.text(16384L, debugClassName, strings[8], strings[10]);
        }
        try
        {
            // A SecureRandom is requested by algorithm and provider name from strings only when
            // none was passed in. A failure here is only traced.
            if(random == null)
                random = java.security.SecureRandom.getInstance(strings[11], strings[7]);
        }
        catch(Exception exception)
        {
            if(debug != null && debugEnabled)
            {
                debug.exit(16384L, debugClassName, strings[8]);
                debug.exception(16384L, debugClassName, strings[8], exception);
            }
        }
        byte seed[] = new byte[keySize];
        random.nextBytes(seed);
        privateExponent = ByteArrays.toBigInteger(seed);
        privateExponent = privateExponent.abs();
        BigInteger limit = modulus.subtract(BigInteger.ONE);
        do
        {
            // Accepts only exponents below modulus - 1 and coprime to it. With modulus 23 the
            // limit is 22, so 5 is accepted, while 11 (gcd 11), 0 (gcd 22) and 30 (too large) are
            // redrawn.
            if(privateExponent.compareTo(limit) == -1 && privateExponent.gcd(limit).compareTo(BigInteger.ONE) == 0)
                break;
            if(debug != null && debugEnabled)
                debug.text(16384L, debugClassName, strings[8], strings[9]);
            // The seed array is reused, so every retry keeps the same byte length and the same
            // range of candidate values.
            random.nextBytes(seed);
            privateExponent = ByteArrays.toBigInteger(seed);
            privateExponent = privateExponent.abs();
        } while(true);
        if(debug != null && debugEnabled)
            debug.exit(16384L, debugClassName, strings[8]);
    }

    /**
     * Draws a new private exponent on every call and returns generator^exponent mod modulus as
     * unsigned bytes with no padding. For example, generator 5, modulus 23 and exponent 3 give 125
     * mod 23 = 10, returned as {0x0A}.
     */
    public byte[] calculateA()
    {
        if(debug != null && debugEnabled)
            debug.entry(16384L, debugClassName, strings[13]);
        generatePrivateExponent();
        if(debug != null && debugEnabled)
            debug.text(16384L, debugClassName, strings[13], strings[12]);
        publicValue = generator.modPow(privateExponent, modulus);
        byte encoded[] = ByteArrays.toUnsignedBytes(publicValue);
        if(debug != null && debugEnabled)
            debug.exit(16384L, debugClassName, strings[13], encoded);
        return encoded;
    }

    /**
     * Each char is XORed in place with one of five values chosen by its position modulo 5, and the
     * result is then interned.
     */
    private static String decodeString(char chars[])
    {
        int length = chars.length;
        for(int u = 0; length > u; u++)
        {
            int key;
            switch(u % 5)
            {
            case 0:
                key = 19;
                break;

            case 1:
                key = 51;
                break;

            case 2:
                key = 90;
                break;

            case 3:
                key = 59;
                break;

            default:
                key = 93;
                break;
            }
            chars[u] = (char)(chars[u] ^ key);
        }

        return (new String(chars)).intern();
    }

    /**
     * Applies one extra XOR when the input has exactly one char.
     */
    private static char[] decodeChars(String s)
    {
        char chars[] = s.toCharArray();
        if(chars.length == 1)
            chars[0] ^= 0x5d;
        return chars;
    }

    private int keySize;
    private java.security.SecureRandom random;
    private BigInteger modulus;
    private BigInteger generator;
    /**
     * Set only by generatePrivateExponent, and so null until calculateA has run.
     */
    private BigInteger privateExponent;
    /**
     * Holds the last value computed by calculateA.
     */
    private BigInteger publicValue;
    private BigInteger encryptBase;
    private BigInteger result;
    private BigInteger message;
    /**
     * A per-instance flag that the constructor sets to false. Every trace call checks it together
     * with debug.
     */
    private boolean debugEnabled;
    private static final String strings[];
    private static Debug debug;
    private static String debugClassName;

    // Decodes the string table and sets up debugging.
    static 
    {
        // Fills table[0] through table[13] in order. State -1 takes the default branch for entry
        // 0, each later state stores one entry and advances, and state 12 stores entry 13 and
        // leaves the loop.
        String table[] = new String[14];
        int index = 0;
        String text = "";
        int state = -1;
        decode:
        while(true)
        {
            String decoded = decodeString(decodeChars(text));
            switch(state)
            {
            default:
                table[index] = decoded;
                index = 1;
                text = "";
                state = 0;
                break;

            case 0:
                table[index] = decoded;
                index = 2;
                text = "";
                state = 1;
                break;

            case 1:
                table[index] = decoded;
                index = 3;
                text = "";
                state = 2;
                break;

            case 2:
                table[index] = decoded;
                index = 4;
                text = "";
                state = 3;
                break;

            case 3:
                table[index] = decoded;
                index = 5;
                text = "";
                state = 4;
                break;

            case 4:
                table[index] = decoded;
                index = 6;
                text = "";
                state = 5;
                break;

            case 5:
                table[index] = decoded;
                index = 7;
                text = "";
                state = 6;
                break;

            case 6:
                table[index] = decoded;
                index = 8;
                text = "";
                state = 7;
                break;

            case 7:
                table[index] = decoded;
                index = 9;
                text = "";
                state = 8;
                break;

            case 8:
                table[index] = decoded;
                index = 10;
                text = "";
                state = 9;
                break;

            case 9:
                table[index] = decoded;
                index = 11;
                text = "";
                state = 10;
                break;

            case 10:
                table[index] = decoded;
                index = 12;
                text = "";
                state = 11;
                break;

            case 11:
                table[index] = decoded;
                index = 13;
                text = "";
                state = 12;
                break;

            case 12:
                table[index] = decoded;
                break decode;
            }
        }
        strings = table;
        text = "";
        state = -1;
        // The first decoded text selects the Debug instance, and the second becomes the class name
        // used in trace calls.
        lookup:
        while(true)
        {
            String decoded = decodeString(decodeChars(text));
            switch(state)
            {
            default:
                debug = Debug.getInstance(decoded);
                text = "";
                state = 0;
                break;

            case 0:
                debugClassName = decoded;
                break lookup;
            }
        }
    }
}
