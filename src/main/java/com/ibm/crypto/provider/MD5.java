/*
 * Computes MD5 over bytes fed in through engineUpdate, folding each full 64-byte block into the
 * four state words as soon as it fills. engineDigest pads, emits the 16-byte hash little-endian
 * and resets the object so it can be used again.
 */
package com.ibm.crypto.provider;

/*
 * The MD5 message digest (RFC 1321).
 */
final class MD5 {

    // the shift amounts of each round
    private static final int[] S = { 7, 12, 17, 22, 5, 9, 14, 20, 4, 11, 16, 23, 6, 10, 15, 21 };

    // T[i] = floor(2^32 * abs(sin(i + 1))), as RFC 1321 defines the table
    private static final int[] T = new int[64];

    static {
        // StrictMath gives the same values on every platform. The product exceeds the int range,
        // so it goes through long and keeps only the low 32 bits.
        for (int i = 0; i < 64; i++)
            T[i] = (int) (long) StrictMath.floor(StrictMath.abs(StrictMath.sin(i + 1)) * 4294967296.0);
    }

    private final int[] state = new int[4];

    private final byte[] buffer = new byte[64];

    private long count; // the bytes hashed so far

    MD5() {
        reset();
    }

    private void reset() {
        state[0] = 0x67452301;
        state[1] = 0xefcdab89;
        state[2] = 0x98badcfe;
        state[3] = 0x10325476;
        count = 0;
    }

    /**
     * Update the digest with len bytes of input, starting at offset.
     */
    void engineUpdate(byte[] input, int offset, int len) {
        for (int i = 0; i < len; i++) {
            // count mod 64 is the next free slot in the buffer.
            buffer[(int) (count++ & 63)] = input[offset + i];
            if ((count & 63) == 0)
                transform();
        }
    }

    /**
     * Complete the digest, return its 16 bytes and reset.
     */
    byte[] engineDigest() {
        // Taken before padding, because engineUpdate below advances count.
        long bits = count << 3;
        // Pads so that the 8 length bytes end a block: count 0 gives 64 bytes in all, and count 56
        // gives 72 more, 128 in all.
        byte[] padding = new byte[(int) ((55 - count) & 63) + 9];
        padding[0] = (byte) 0x80;
        for (int i = 0; i < 8; i++)
            padding[padding.length - 8 + i] = (byte) (bits >>> (8 * i));
        engineUpdate(padding, 0, padding.length);

        byte[] digest = new byte[16];
        for (int i = 0; i < 16; i++)
            digest[i] = (byte) (state[i >> 2] >>> (8 * (i & 3)));
        reset();
        return digest;
    }

    private void transform() {
        int[] x = new int[16];
        // The 64 bytes become sixteen little-endian words.
        for (int i = 0; i < 64; i++)
            x[i >> 2] |= (buffer[i] & 0xff) << (8 * (i & 3));

        int a = state[0], b = state[1], c = state[2], d = state[3];
        for (int i = 0; i < 64; i++) {
            int f, k;
            switch (i >> 4) {
                case 0:
                    f = (b & c) | (~b & d);
                    k = i;
                    break;
                case 1:
                    f = (b & d) | (c & ~d);
                    k = (5 * i + 1) & 15;
                    break;
                case 2:
                    f = b ^ c ^ d;
                    k = (3 * i + 5) & 15;
                    break;
                default:
                    f = c ^ (b | ~d);
                    k = (7 * i) & 15;
            }
            int temp = d;
            d = c;
            c = b;
            // The shift row is the round (i >> 4) and the column is i & 3.
            b += Integer.rotateLeft(a + f + T[i] + x[k], S[((i >> 4) << 2) | (i & 3)]);
            a = temp;
        }
        state[0] += a;
        state[1] += b;
        state[2] += c;
        state[3] += d;
    }
}
