/*
 * Defines an RsaSignature subclass whose constructor passes two strings and a byte array, all set
 * in the static initializer by running each encoded string through toXorChars and then
 * fromXorChars.
 */
package com.ibm.crypto.provider;

// Standard MD2withRSA Signature.
public final class MD2withRSA extends RsaSignature {
    private static String oid;
    private static byte[] args;
    private static final String[] strings;

    public MD2withRSA() {
        super(strings[0], args, strings[1]);
    }

    /**
     * Applies one XOR with 0x56 only to one-char input; longer input passes through unchanged,
     * leaving the work to fromXorChars.
     */
    private static final char[] toXorChars(final String s)
    {
        final char[] xorChars = s.toCharArray();
        if (xorChars.length == 1)
        {
            xorChars[0] ^= 0x56;
        }
        return xorChars;
    }

    private static final String fromXorChars(final char[] xorChars)
    {
        // XORs the given array in place with a key chosen by position modulo 5, so the argument
        // itself is modified.
        for (int i = 0; i < xorChars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 0x1d;
                    break;
                case 1:
                    key = 0x6a;
                    break;
                case 2:
                    key = 0x55;
                    break;
                case 3:
                    key = 0x5d;
                    break;
                default:
                    key = 0x56;
                    break;
            }
            xorChars[i] ^= key;
        }
        return new String(xorChars).intern();
    }

    static {
        final String[] decoded = new String[2];
        int index = 0;
        // State -1 on the first pass stores decoded[0] and moves to state 0 with index 1. The
        // second pass stores decoded[1], publishes the array, sets oid and args, and then exits
        // the loop.
        int state = -1;
        String encoded = "";
        while (true) {
            final String value = fromXorChars(toXorChars(encoded));
            switch (state) {
                case 0: {
                    decoded[index] = value;
                    strings = decoded;
                    oid = fromXorChars(toXorChars(""));
                    args = new byte[0];
                    break;
                }
                default: {
                    decoded[index] = value;

                    state = 0;
                    encoded = "";
                    index = 1;
                    continue;
                }
            }
            break;
        }
    }
}
