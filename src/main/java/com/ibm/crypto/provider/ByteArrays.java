/*
 * Static helpers for big-endian byte arrays read as unsigned numbers: trimming, joining and
 * slicing arrays, testing bits from the most significant end, and converting to and from
 * BigInteger. toBigInteger adds a zero byte so a set top bit reads as positive, and
 * toUnsignedBytes strips the leading zero bytes BigInteger adds. Text for hex dumps and trace
 * output comes from the strings table, which the static initializer fills once. The same
 * initializer looks up the Debug instance that toBigInteger reports to.
 */
package com.ibm.crypto.provider;

import com.ibm.misc.Debug;
import com.ibm.misc.HexDumpEncoder;

import java.math.BigInteger;

class ByteArrays
{

    /**
     * Drops the leading zero bytes of the two's-complement encoding. For example, 255 encodes as
     * {0x00,0xFF} and returns {0xFF}, and zero encodes as {0x00} and returns an empty array. A
     * negative value starts with a non-zero sign byte and comes back unchanged.
     */
    protected static byte[] toUnsignedBytes(BigInteger value)
    {
        byte bytes[] = value.toByteArray();
        int i = 0;
        do
            if(bytes[i] != 0)
                break;
        while(++i < bytes.length);
        // i is the index of the first non-zero byte, or bytes.length when every byte is zero.
        return copyRange(bytes, i, bytes.length - i);
    }

    /**
     * When either side is null or empty, the other array itself is returned rather than a copy.
     * When both are null, the result is null.
     */
    protected static final byte[] concat(byte first[], byte second[])
    {
        if(first == null || first.length == 0)
            return second;
        if(second == null || second.length == 0)
        {
            return first;
        } else
        {
            byte joined[] = new byte[first.length + second.length];
            System.arraycopy(first, 0, joined, 0, first.length);
            System.arraycopy(second, 0, joined, first.length, second.length);
            return joined;
        }
    }

    /**
     * Throws from the allocation or from System.arraycopy if length is negative or the range runs
     * past the end of source.
     */
    protected static final byte[] copyRange(byte source[], int offset, int length)
    {
        byte copy[] = new byte[length];
        System.arraycopy(source, offset, copy, 0, length);
        return copy;
    }

    /**
     * Frames the encoder output: strings[0], the label and strings[2] go before it, and strings[1]
     * goes after it.
     */
    protected static String hexDump(String label, byte data[])
    {
        String dump = strings[0] + label + strings[2];
        HexDumpEncoder encoder = new HexDumpEncoder();
        dump = dump + encoder.encodeBuffer(data);
        dump = dump + strings[1];
        return dump;
    }

    /**
     * Bit 0 is the top bit of bytes[0]. For example, bit 10 reads bytes[1], shifts it right by 7 -
     * 2 = 5 and masks the lowest bit.
     */
    protected static boolean testBit(byte bytes[], int bit)
    {
        return (bytes[bit >>> 3] >>> 7 - (bit & 7) & 1) == 1;
    }

    /**
     * Reads bytes as an unsigned big-endian number. Empty input throws inside testBit.
     */
    protected static BigInteger toBigInteger(byte bytes[])
    {
        if(debug != null && debugEnabled)
        {
            Object args[] = new Object[1];
            args[0] = bytes;
            debug.entry(16384L, debugClassName, strings[3], args);
        }
        // A set top bit would make the BigInteger constructor return a negative value. The zero
        // prefix turns {0x80} into {0x00,0x80}, which gives 128 rather than -128.
        if(testBit(bytes, 0))
        {
            BigInteger value = new BigInteger(concat(new byte[] {
                0
            }, bytes));
            if(debug != null && debugEnabled)
                debug.exit(16384L, debugClassName, strings[5], value);
            return value;
        } else
        {
            BigInteger value = new BigInteger(bytes);
            if(debug != null && debugEnabled)
                debug.exit(16384L, debugClassName, strings[4], value);
            return value;
        }
    }

    /**
     * XORs each char in place with one of five values chosen by its position modulo 5. It then
     * interns the result, so equal decoded strings share one instance.
     */
    private static String decodeString(char chars[])
    {
        int length = chars.length;
        for(int c = 0; length > c; c++)
        {
            int key;
            switch(c % 5)
            {
            case 0:
                key = 23;
                break;

            case 1:
                key = 68;
                break;

            case 2:
                key = 29;
                break;

            case 3:
                key = 86;
                break;

            default:
                key = 78;
                break;
            }
            chars[c] = (char)(chars[c] ^ key);
        }

        return (new String(chars)).intern();
    }

    /**
     * A one-char input gets one extra XOR before decodeString runs.
     */
    private static char[] decodeChars(String s)
    {
        char chars[] = s.toCharArray();
        if(chars.length == 1)
            chars[0] ^= 0x4e;
        return chars;
    }

    /**
     * Read by index in the methods above; the static initializer fills entries 0 through 5.
     */
    private static final String strings[];
    private static Debug debug;
    private static String debugClassName;
    private static boolean debugEnabled = false;

    // Decodes the string table and sets up debugging.
    static 
    {
        String table[] = new String[6];
        int index = 0;
        String text = "";
        // State -1 selects the default branch, so the first decoded text lands in table[0]. Each
        // branch then stores one entry and moves to the next index, until state 4 fills table[5]
        // and leaves the loop.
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
                break decode;
            }
        }
        strings = table;
        text = "";
        state = -1;
        // In this second pass, the first decoded text names the Debug instance and the second
        // becomes the class name passed to each trace call.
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
                debugEnabled = false;
                break lookup;
            }
        }
    }
}
