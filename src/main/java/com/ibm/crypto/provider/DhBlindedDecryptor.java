/*
 * Multiplies an input value by the modular inverse of a blinding factor. The constructor fixes the
 * exponent and modulus, and setA supplies the base. Each decrypt raises that base to the exponent
 * modulo the modulus, inverts the result through modInverse into the blindingInverse field, and
 * multiplies the input by it. Intermediate values live in instance fields, so calls on one
 * instance must not overlap. A static initializer builds the class's string table and looks up its
 * debug tracer.
 */
package com.ibm.crypto.provider;

import com.ibm.misc.Debug;

import java.math.BigInteger;

class DhBlindedDecryptor
{

    public DhBlindedDecryptor(BigInteger exponent, BigInteger modulus)
    {
        debugEnabled = false;
        if(debug != null && debugEnabled)
        {
            Object args[] = new Object[2];
            args[0] = exponent;
            args[1] = modulus;
            debug.entry(16384L, debugClassName, strings[1], args);
            debug.text(16384L, debugClassName, strings[1], strings[0]);
            debug.text(16384L, debugClassName, strings[1], strings[2]);
        }
        this.exponent = exponent;
        // exponent and modulus are stored as given, with no range checks.
        this.modulus = modulus;
        if(debug != null && debugEnabled)
            debug.exit(16384L, debugClassName, strings[1]);
    }

    public byte[] decrypt(byte data[])
    {
        if(debug != null && debugEnabled)
        {
            Object args[] = new Object[1];
            args[0] = data;
            debug.entry(16384L, debugClassName, strings[4], args);
            debug.text(16384L, debugClassName, strings[4], strings[0]);
            debug.text(16384L, debugClassName, strings[4], strings[2]);
        }
        byte zeroPrefix[] = {
            0
        };
        // setA must have run first, otherwise blindingBase is null here. modPow leaves the factor
        // in the range from 0 up to but not including the modulus.
        BigInteger blindingFactor = blindingBase.modPow(exponent, modulus);
        // The inverse lands in blindingInverse rather than being returned. Because the factor is
        // below the modulus, the two swap inside modInverse and x becomes the modulus.
        modInverse(blindingFactor, modulus);
        product = ByteArrays.toBigInteger(data);
        product = product.multiply(blindingInverse);
        // Reducing modulo the modulus keeps the result below it, whatever size the input had.
        product = product.mod(modulus);
        data = product.toByteArray();
        // toByteArray drops leading zero bytes, so a result whose first byte is 2 gets one zero
        // byte put back in front: a minimal encoding 02 ab … comes back as 00 02 ab ….
        if(data[0] == 2)
        {
            if(debug != null && debugEnabled)
                debug.text(16384L, debugClassName, strings[4], strings[3]);
            data = ByteArrays.concat(zeroPrefix, data);
        }
        if(debug != null && debugEnabled)
            debug.exit(16384L, debugClassName, strings[4], data);
        return data;
    }

    public void setA(byte value[])
    {
        if(debug != null && debugEnabled)
        {
            Object args[] = new Object[1];
            args[0] = value;
            debug.entry(16384L, debugClassName, strings[7], args);
        }
        // This must be called before decrypt. Calling it again changes the base for every later
        // decrypt.
        blindingBase = ByteArrays.toBigInteger(value);
        if(debug != null && debugEnabled)
            debug.exit(16384L, debugClassName, strings[7]);
    }

    private boolean isEven(BigInteger value)
    {
        if(debug != null && debugEnabled)
        {
            Object args[] = new Object[1];
            args[0] = value;
            debug.entry(16384L, debugClassName, strings[5], args);
        }
        int lowestSetBit = value.getLowestSetBit();
        if(debug != null && debugEnabled)
            debug.exit(16384L, debugClassName, strings[5]);
        // getLowestSetBit is 0 only for odd values and -1 for zero, so zero counts as even here.
        return 0 != lowestSetBit;
    }

    // Binary extended-GCD style reduction; the result is kept in blindingInverse.
    private void modInverse(BigInteger x, BigInteger y)
    {
        if(debug != null && debugEnabled)
        {
            Object args[] = new Object[2];
            args[0] = x;
            args[1] = y;
            debug.entry(16384L, debugClassName, strings[6], args);
        }
        // The swap makes x the larger of the two values.
        if(x.compareTo(y) == -1)
        {
            BigInteger tmp = x;
            x = y;
            y = tmp;
        }
        BigInteger scale = BigInteger.ONE;
        // While both are even, both are halved and scale grows by one. Example: x = 12, y = 8
        // become 6, 4 and then 3, 2, leaving scale = 3.
        for(; isEven(x) && isEven(y); scale = scale.add(BigInteger.ONE))
        {
            x = x.divide(divisor);
            y = y.divide(divisor);
        }

        BigInteger p1 = BigInteger.ONE;
        BigInteger q1 = BigInteger.ZERO;
        BigInteger r1 = x;
        BigInteger p2 = y;
        BigInteger q2 = x.subtract(BigInteger.ONE);
        BigInteger r2 = y;
        do
        {
            // Each pass halves r1 when it is even, first adding y and x to p1 and q1 if either of
            // them is odd.
            if(isEven(r1))
            {
                if(!isEven(p1) || !isEven(q1))
                {
                    p1 = p1.add(y);
                    q1 = q1.add(x);
                }
                p1 = p1.divide(divisor);
                q1 = q1.divide(divisor);
                r1 = r1.divide(divisor);
            }

            // The two triples trade places when r2 is even or r1 is smaller than r2.
            if(isEven(r2) || r1.compareTo(r2) == -1)
            {
                BigInteger tmpP = p1;
                p1 = p2;
                p2 = tmpP;
                BigInteger tmpQ = q1;
                q1 = q2;
                q2 = tmpQ;
                BigInteger tmpR = r1;
                r1 = r2;
                r2 = tmpR;
            }
            if(!isEven(r1))
            {
                // With r1 odd, p1 and q1 rise together by y and x until neither is below its
                // partner. Then the second triple is subtracted from the first, and the loop ends
                // once r2 is no longer positive.
                for(; p1.compareTo(p2) == -1 || q1.compareTo(q2) == -1; q1 = q1.add(x))
                    p1 = p1.add(y);

                p1 = p1.subtract(p2);
                q1 = q1.subtract(q2);
                r1 = r1.subtract(r2);
                if(r2.compareTo(BigInteger.ZERO) != 1)
                    break;
            }
        } while(true);
        // Afterwards y and x are taken back off p1 and q1 together, for as long as p1 is at least
        // y and q1 at least x.
        for(; y.compareTo(p1) != 1 && x.compareTo(q1) != 1; q1 = q1.subtract(x))
            p1 = p1.subtract(y);

        p1.multiply(scale);
        BigInteger scaledQ = q1.multiply(scale);
        r1.multiply(scale);
        // blindingInverse is overwritten on every call, so it always belongs to the latest
        // decrypt.
        blindingInverse = x.subtract(scaledQ);
        if(debug != null && debugEnabled)
            debug.exit(16384L, debugClassName, strings[6]);
    }

    private static String decodeString(char chars[])
    {
        int length = chars.length;
        // Each character is XORed with a key that cycles through five values by position, and the
        // result is interned.
        for(int x = 0; length > x; x++)
        {
            int key;
            switch(x % 5)
            {
            case 0:
                key = 25;
                break;

            case 1:
                key = 62;
                break;

            case 2:
                key = 94;
                break;

            case 3:
                key = 34;
                break;

            default:
                key = 111;
                break;
            }
            chars[x] = (char)(chars[x] ^ key);
        }

        return (new String(chars)).intern();
    }

    private static char[] decodeChars(String s)
    {
        char chars[] = s.toCharArray();
        // A single-character string gets an extra XOR with 0x6f before decodeString runs.
        if(chars.length == 1)
            chars[0] ^= 0x6f;
        return chars;
    }

    private boolean debugEnabled;
    private BigInteger modulus;
    private BigInteger exponent;
    private BigInteger blindingBase;
    private BigInteger blindingInverse;
    private BigInteger product;
    BigInteger secondaryValue;
    byte encoded[];
    int flags;
    private static final String strings[];
    static byte emptyBytes[];
    private static Debug debug;
    private static String debugClassName;
    private static final BigInteger divisor;


    // Decodes the string table and sets up debugging.
    static 
    {
        // Same scheme as a state machine: the default case fills entry 0, states 0 to 5 fill
        // entries 1 to 6, and state 6 fills entry 7 and leaves.
        String table[] = new String[8];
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
                break decode;
            }
        }
        strings = table;
        // divisor is the 2 that modInverse halves by.
        divisor = BigInteger.valueOf(2L);
        emptyBytes = new byte[0];
        text = "";
        state = -1;
        // A second two-step pass: the first decoded text names the Debug instance to fetch, and
        // the second becomes the class name used in every trace call.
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
