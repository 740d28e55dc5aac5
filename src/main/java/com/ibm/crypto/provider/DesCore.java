/*
 * Implements the DES block cipher on 8-byte blocks, and runs further 16-round passes when the key
 * schedule is longer than 32 words. The static initializer builds two tables that merge each S-box
 * with the permutation P, plus a table that applies PC-2 six bits at a time. computeRoundKeys uses
 * the PC-2 table to turn the key bytes into roundKeys, and processBlock and processBlocks look up
 * the S-box tables in every round. Callers run setKey, then setMode, then encrypt, decrypt or
 * processBlocks; processBlocks can chain blocks through an 8-byte iv that it updates in place.
 * Helpers for little-endian words and for unpacking and unmasking strings complete the class.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.IllegalBlockSizeException;

class DesCore extends BlockCipher implements KeyHolder {
    /**
     * S1..S4, 64 entries each, with every entry already put through P, so one lookup per S-box
     * gives that box's share of the round output and the eight shares are ORed together.
     */
    private static final int[] spTable0;
    /**
     * Same layout for S5..S8; the round loop picks the S-box within a table by the top two bits of
     * its byte index.
     */
    private static final int[] spTable1;
    /**
     * Messages that setKey, encrypt and decrypt pass to their exceptions, plus the algorithm name
     * (index 6) and key format (index 1) that setKey compares against.
     */
    private static final String[] strings;

    static {
        strings = new String[] {
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars(""))
        };
        // Both tables start zeroed and the loop below only sets bits; each i owns a distinct bit,
        // so entries never collide.
        spTable0 = new int[256];
        spTable1 = new int[256];
        // The S-boxes S1..S8 and the permutation P of FIPS 46-3.
        final byte[][] sBoxes = {
                { 14,  4, 13,  1,  2, 15, 11,  8,  3, 10,  6, 12,  5,  9,  0,  7,
                   0, 15,  7,  4, 14,  2, 13,  1, 10,  6, 12, 11,  9,  5,  3,  8,
                   4,  1, 14,  8, 13,  6,  2, 11, 15, 12,  9,  7,  3, 10,  5,  0,
                  15, 12,  8,  2,  4,  9,  1,  7,  5, 11,  3, 14, 10,  0,  6, 13 },
                { 15,  1,  8, 14,  6, 11,  3,  4,  9,  7,  2, 13, 12,  0,  5, 10,
                   3, 13,  4,  7, 15,  2,  8, 14, 12,  0,  1, 10,  6,  9, 11,  5,
                   0, 14,  7, 11, 10,  4, 13,  1,  5,  8, 12,  6,  9,  3,  2, 15,
                  13,  8, 10,  1,  3, 15,  4,  2, 11,  6,  7, 12,  0,  5, 14,  9 },
                { 10,  0,  9, 14,  6,  3, 15,  5,  1, 13, 12,  7, 11,  4,  2,  8,
                  13,  7,  0,  9,  3,  4,  6, 10,  2,  8,  5, 14, 12, 11, 15,  1,
                  13,  6,  4,  9,  8, 15,  3,  0, 11,  1,  2, 12,  5, 10, 14,  7,
                   1, 10, 13,  0,  6,  9,  8,  7,  4, 15, 14,  3, 11,  5,  2, 12 },
                {  7, 13, 14,  3,  0,  6,  9, 10,  1,  2,  8,  5, 11, 12,  4, 15,
                  13,  8, 11,  5,  6, 15,  0,  3,  4,  7,  2, 12,  1, 10, 14,  9,
                  10,  6,  9,  0, 12, 11,  7, 13, 15,  1,  3, 14,  5,  2,  8,  4,
                   3, 15,  0,  6, 10,  1, 13,  8,  9,  4,  5, 11, 12,  7,  2, 14 },
                {  2, 12,  4,  1,  7, 10, 11,  6,  8,  5,  3, 15, 13,  0, 14,  9,
                  14, 11,  2, 12,  4,  7, 13,  1,  5,  0, 15, 10,  3,  9,  8,  6,
                   4,  2,  1, 11, 10, 13,  7,  8, 15,  9, 12,  5,  6,  3,  0, 14,
                  11,  8, 12,  7,  1, 14,  2, 13,  6, 15,  0,  9, 10,  4,  5,  3 },
                { 12,  1, 10, 15,  9,  2,  6,  8,  0, 13,  3,  4, 14,  7,  5, 11,
                  10, 15,  4,  2,  7, 12,  9,  5,  6,  1, 13, 14,  0, 11,  3,  8,
                   9, 14, 15,  5,  2,  8, 12,  3,  7,  0,  4, 10,  1, 13, 11,  6,
                   4,  3,  2, 12,  9,  5, 15, 10, 11, 14,  1,  7,  6,  0,  8, 13 },
                {  4, 11,  2, 14, 15,  0,  8, 13,  3, 12,  9,  7,  5, 10,  6,  1,
                  13,  0, 11,  7,  4,  9,  1, 10, 14,  3,  5, 12,  2, 15,  8,  6,
                   1,  4, 11, 13, 12,  3,  7, 14, 10, 15,  6,  8,  0,  5,  9,  2,
                   6, 11, 13,  8,  1,  4, 10,  7,  9,  5,  0, 15, 14,  2,  3, 12 },
                { 13,  2,  8,  4,  6, 15, 11,  1, 10,  9,  3, 14,  5,  0, 12,  7,
                   1, 15, 13,  8, 10,  3,  7,  4, 12,  5,  6, 11,  0, 14,  9,  2,
                   7, 11,  4,  1,  9, 12, 14,  2,  0,  6, 10, 13, 15,  3,  5,  8,
                   2,  1, 14,  7,  4, 10,  8, 13, 15, 12,  9,  0,  3,  5,  6, 11 }
        };
        final byte[] p = { 16, 7, 20, 21, 29, 12, 28, 17, 1, 15, 23, 26, 5, 18, 31, 10,
                2, 8, 24, 14, 32, 27, 3, 9, 19, 13, 30, 6, 22, 11, 4, 25 };
        // Entry 64 * s + v of the two tables (S1..S4, then S5..S8) holds the output of S-box
        // s + 1 for the input whose bits b1..b6 are bits 0..5 of v, put through P: bit i of
        // the round function's output goes to bit i of the word (bit 32 to bit 0).
        for (int i = 0; i < 32; i++) {
            // Worked example: i = 0 has p[0] = 16, giving box 3 (S4) and shift 0, the last of S4's
            // four output bits; it sets bit 1 of the word. i = 31 sets bit 0 through the & 31
            // wrap.
            final int box = (p[i] - 1) >> 2;
            final int shift = 3 - ((p[i] - 1) & 3);
            final int[] table = box < 4 ? DesCore.spTable0 : DesCore.spTable1;
            for (int v = 0; v < 64; v++) {
                // The row comes from b1 (bit 0 of v) and b6 (bit 5): v = 1 gives row 2, and v = 32
                // gives row 1.
                final int row = (v & 1) << 1 | v >> 5 & 1;
                // The column gathers b2..b5 (bits 1..4 of v) with b2 as its top bit; for example,
                // v = 2 gives column 8.
                final int column = (v & 2) << 2 | v & 4 | (v & 8) >> 2 | (v & 16) >> 4;
                if ((sBoxes[box][row * 16 + column] >> shift & 1) != 0) {
                    // box & 3 selects the 64-entry quarter within the chosen table, the same
                    // ranges the round loop builds with its OR constants.
                    table[(box & 3) * 64 + v] |= 1 << (i + 1 & 31);
                }
            }
        }
        // Eight 64-entry groups, four for C and four for D; an entry is the OR of the target bits
        // of the set bits in its 6-bit index.
        keyPermTable = new int[512];
        // PC-2 of FIPS 46-3 in this class's bit order: for each bit of C, then of D, the bit
        // it sets in the low (C) or high (D) word of computeRoundKeys; 32 for the bits PC-2 drops.
        final byte[] permBytes = {  4, 29, 16, 11,  5, 19, 25, 13, 32, 21,  2, 10, 28,  0,
                18, 24,  1, 32,  9, 27, 20, 32,  8,  3, 32, 12, 26, 17,
                28, 16,  2, 29, 20, 12, 32, 27,  3, 32, 10, 17,  0, 25,
                32,  8, 19, 24,  4, 21,  9, 26, 18,  1, 13, 32,  5, 11 };
        // bitIndex runs 0..5 within the current group, and base moves on by 64 after every sixth
        // kept entry. The eight entries marked 32 consume neither, which leaves 48 kept bits for
        // exactly 512 slots.
        int bitIndex = 0;
        int base = 0;
        int entry = 0;
        do {
            final byte target = permBytes[entry];
            if (target != 32) {
                int index = 0;
                do {
                    if ((1 << bitIndex & index) != 0) {
                        // Every index with bit bitIndex set receives the target bit, so looking up
                        // a 6-bit chunk ORs together the targets of all its ones.
                        DesCore.keyPermTable[base + index] |= 1 << target;
                    }
                } while (++index < 64);
                if ((bitIndex = (bitIndex + 1) % 6) == 0) {
                    base += 64;
                }
            }
        } while (++entry < 56);
    }

    /**
     * Two words per round and 32 words per 8-byte part of key, built by setMode; it stays null
     * until then, so block processing needs setMode first.
     */
    protected int[] roundKeys;
    /**
     * Raw key bytes: setKey stores an 8-byte copy, and computeRoundKeys reads them in 8-byte parts
     * and sizes the schedule from their count.
     */
    byte[] key;
    /**
     * Last direction chosen by setMode, encrypt or decrypt.
     */
    protected boolean decrypting;
    private static final int[] keyPermTable;

    /**
     * Starts without a key or schedule; setKey and then setMode must run before any block is
     * processed.
     */
    DesCore() {
        this.roundKeys = null;
        this.key = null;
        this.decrypting = false;
    }

    @Override
    int getBlockSize() {
        return 8;
    }

    /**
     * Checks in order: null key, algorithm name, format name (both ignoring case), null encoding,
     * and an encoding length other than 8. It stores its own copy, so later changes to the array
     * from getEncoded do not reach this instance. roundKeys is left as it was, so setMode must
     * follow.
     */
    @Override
    void setKey(final Key key) throws InvalidKeyException {
        if (key == null) {
            throw new InvalidKeyException(DesCore.strings[3]);
        }
        if (!key.getAlgorithm().equalsIgnoreCase(DesCore.strings[6])) {
            throw new InvalidKeyException(DesCore.strings[5]);
        }
        if (!key.getFormat().equalsIgnoreCase(DesCore.strings[1])) {
            throw new InvalidKeyException(DesCore.strings[4]);
        }
        final byte[] encoded = key.getEncoded();
        if (encoded == null) {
            throw new InvalidKeyException(DesCore.strings[7]);
        }
        if (encoded.length != 8) {
            throw new InvalidKeyException(DesCore.strings[2]);
        }
        this.key = new byte[encoded.length];
        System.arraycopy(encoded, 0, this.key, 0, encoded.length);
    }

    /**
     * The parameter spec is ignored; only the key is checked and copied.
     */
    @Override
    void setKey(final Key key, final AlgorithmParameterSpec algorithmParameterSpec) throws InvalidKeyException {
        this.setKey(key);
    }

    /**
     * decrypting is updated before the length check, so it changes even when the block is
     * rejected. processBlock then receives its negation, true here, as the direction; the message
     * is strings[0] followed by the rejected length.
     */
    @Override
    void encrypt(final byte[] input, final int inputOffset, final int inputLen, final byte[] output, final int outputOffset) throws IllegalBlockSizeException {
        this.decrypting = false;
        if (inputLen != 8) {
            throw new IllegalBlockSizeException(DesCore.strings[0] + inputLen);
        }
        this.processBlock(!this.decrypting, input, inputOffset, output, outputOffset);
    }

    /**
     * Same as encrypt, except that the negated flag is false, so processBlock walks the schedule
     * from its end.
     */
    @Override
    void decrypt(final byte[] input, final int inputOffset, final int inputLen, final byte[] output, final int outputOffset) throws IllegalBlockSizeException {
        this.decrypting = true;
        if (inputLen != 8) {
            throw new IllegalBlockSizeException(DesCore.strings[0] + inputLen);
        }
        this.processBlock(!this.decrypting, input, inputOffset, output, outputOffset);
    }

    /**
     * Loads the block as two little-endian words, applies the initial permutation, runs the rounds
     * over roundKeys forwards or backwards, applies the final permutation and stores the words
     * little-endian. A null roundKeys or an out-of-range offset raises an exception inside the
     * try; it is printed and replaced by a NullPointerException.
     */
    private void processBlock(final boolean encrypt, final byte[] input, int inputOffset, final byte[] output, int outputOffset) {
        try {
            final int[] sp0 = DesCore.spTable0;
            final int[] sp1 = DesCore.spTable1;
            final int[] keys = this.roundKeys;
            final int keysLength = keys.length;
            int left = input[inputOffset] & 0xFF | (input[inputOffset + 1] & 0xFF) << 8
                    | (input[inputOffset + 2] & 0xFF) << 16 | (input[inputOffset + 3] & 0xFF) << 24;
            int right = input[inputOffset + 4] & 0xFF | (input[inputOffset + 4 + 1] & 0xFF) << 8
                    | (input[inputOffset + 4 + 2] & 0xFF) << 16 | (input[inputOffset + 4 + 3] & 0xFF) << 24;
            inputOffset += 8;
            // initial permutation
            int t = (right >>> 4 ^ left) & 0x0F0F0F0F;
            left ^= t;
            right ^= t << 4;
            t = (left >>> 16 ^ right) & 0x0000FFFF;
            right ^= t;
            left ^= t << 16;
            t = (right >>> 2 ^ left) & 0x33333333;
            left ^= t;
            right ^= t << 2;
            t = (left >>> 8 ^ right) & 0x00FF00FF;
            right ^= t;
            left ^= t << 8;
            t = (right >>> 1 ^ left) & 0x55555555;
            left ^= t;
            right ^= t << 1;
            // The extra one-bit left rotation, together with the 4-bit rotation in the round loop,
            // places each S-box's six input bits in the low six bits of one byte. The final
            // permutation undoes it with a right rotation.
            right = right << 1 | right >>> 31;
            left = left << 1 | left >>> 31;
            int stop;
            int k;
            int step;
            // Encryption runs from word 0 to stop 32, and decryption from the last pair down to 32
            // words lower. With a 32-word schedule, k goes 30, 26, ..., 2 and the pass ends when k
            // reaches -2.
            if (encrypt) {
                stop = 32;
                k = 0;
                step = 2;
            } else {
                step = -2;
                k = keysLength - 2;
                stop = k - 32;
            }
            // sixteen rounds per pass; longer key schedules run further passes with swapped halves
            int acc;
            // Each do iteration runs two rounds, one into acc and one into left, and uses four
            // words. Eight iterations therefore cover 16 rounds without an explicit swap of
            // halves.
            while (true) {
                acc = right;
                int next;
                do {
                    int rotated = left ^ keys[k + 1];
                    // Rotating right after the XOR cancels the left rotation by 4 that
                    // computeRoundKeys gave this word, so key bits meet data bits at matching
                    // positions.
                    rotated = rotated >>> 4 | rotated << 28 | 0xC040C040;
                    int plain = left ^ keys[k] | 0x80008000;
                    // The OR constants fix the top two bits of each byte index before masking. In
                    // rotated, byte 0 has 0x40 set, so & 0x7F yields 64 plus six data bits (S2);
                    // the other bytes give S4 (192..255), S6 and S8. In plain, the bytes give S1
                    // (0..63), S3 (128..191), S5 and S7.
                    acc ^= sp0[rotated & 0x7F] | sp0[rotated >>> 8 & 0xFF] | sp1[rotated >>> 16 & 0x7F] | sp1[rotated >>> 24]
                            | sp0[plain & 0x3F] | sp0[plain >>> 8 & 0xBF] | sp1[plain >>> 16 & 0x3F] | sp1[plain >>> 24 & 0xBF];
                    next = k + step;
                    rotated = acc ^ keys[next + 1];
                    rotated = rotated >>> 4 | rotated << 28 | 0xC040C040;
                    plain = acc ^ keys[next] | 0x80008000;
                    left ^= sp0[rotated & 0x7F] | sp0[rotated >>> 8 & 0xFF] | sp1[rotated >>> 16 & 0x7F] | sp1[rotated >>> 24]
                            | sp0[plain & 0x3F] | sp0[plain >>> 8 & 0xBF] | sp1[plain >>> 16 & 0x3F] | sp1[plain >>> 24 & 0xBF];
                } while ((k = next + step) != stop);
                // stop moves on by 16 words, and the loop ends once it falls below -4 or passes
                // the schedule length. With 32 words, encryption gives 64 > 32 and decryption
                // gives -34, so one pass runs; with 96 words, three passes run.
                if ((stop += 16 * step) < -4 || stop > keysLength) {
                    break;
                }
                // Undoes the swap implied by the last round, so the next pass starts from this
                // pass's output.
                right = left;
                left = acc;
            }
            // final permutation
            int out0 = acc >>> 1 | acc << 31;
            int out1 = left >>> 1 | left << 31;
            t = (out1 >>> 1 ^ out0) & 0x55555555;
            out0 ^= t;
            out1 ^= t << 1;
            t = (out0 >>> 8 ^ out1) & 0x00FF00FF;
            out1 ^= t;
            out0 ^= t << 8;
            t = (out1 >>> 2 ^ out0) & 0x33333333;
            out0 ^= t;
            out1 ^= t << 2;
            t = (out0 >>> 16 ^ out1) & 0x0000FFFF;
            out1 ^= t;
            out0 ^= t << 16;
            t = (out1 >>> 4 ^ out0) & 0x0F0F0F0F;
            out0 ^= t;
            out1 ^= t << 4;
            // With a null output the block is computed but not stored.
            if (output != null) {
                output[outputOffset] = (byte) out0;
                output[outputOffset + 1] = (byte) (out0 >>> 8);
                output[outputOffset + 2] = (byte) (out0 >>> 16);
                output[outputOffset + 3] = (byte) (out0 >>> 24);
                output[outputOffset + 4] = (byte) out1;
                output[outputOffset + 4 + 1] = (byte) (out1 >>> 8);
                output[outputOffset + 4 + 2] = (byte) (out1 >>> 16);
                output[outputOffset + 4 + 3] = (byte) (out1 >>> 24);
                outputOffset += 8;
            }
        } catch (final Exception ex) {
            ex.printStackTrace();
            throw new NullPointerException();
        }
    }

    /**
     * Runs the same rounds as processBlock over inputLen bytes, 8 at a time, so inputLen is taken
     * as a multiple of 8. With a non-null iv it chains blocks CBC-style and writes the final
     * chaining value back into iv, so a further call continues the chain. Output may share input
     * at the same offset, since each block is fully read before it is written. Exceptions become
     * NullPointerException without being printed.
     */
    protected void processBlocks(final boolean encrypt, final byte[] input, int inputOffset, final int inputLen, final byte[] output, int outputOffset, final byte[] iv) {
        try {
            final int[] sp0 = DesCore.spTable0;
            final int[] sp1 = DesCore.spTable1;
            final int[] keys = this.roundKeys;
            int ivLeft = 0;
            int ivRight = 0;
            int savedLeft = 0;
            int savedRight = 0;
            final int keysLength = keys.length;
            if (iv != null) {
                // The iv is read as two little-endian words like a data block, so XORing the words
                // equals XORing the bytes.
                ivLeft = (iv[0] & 0xFF) | (iv[1] & 0xFF) << 8 | (iv[2] & 0xFF) << 16 | (iv[3] & 0xFF) << 24;
                ivRight = (iv[4] & 0xFF) | (iv[5] & 0xFF) << 8 | (iv[6] & 0xFF) << 16 | (iv[7] & 0xFF) << 24;
            }
            final int end = inputLen + inputOffset;
            while (inputOffset < end) {
                int left = input[inputOffset] & 0xFF | (input[inputOffset + 1] & 0xFF) << 8
                        | (input[inputOffset + 2] & 0xFF) << 16 | (input[inputOffset + 3] & 0xFF) << 24;
                int right = input[inputOffset + 4] & 0xFF | (input[inputOffset + 4 + 1] & 0xFF) << 8
                        | (input[inputOffset + 4 + 2] & 0xFF) << 16 | (input[inputOffset + 4 + 3] & 0xFF) << 24;
                inputOffset += 8;
                // chaining: encryption mixes in the previous block, decryption keeps the ciphertext
                if (iv != null) {
                    if (encrypt) {
                        left ^= ivLeft;
                        right ^= ivRight;
                    } else {
                        // The raw ciphertext words are kept from before the permutation, because
                        // they become the chaining value for the next block.
                        savedLeft = left;
                        savedRight = right;
                    }
                }
                // initial permutation
                int t = (right >>> 4 ^ left) & 0x0F0F0F0F;
                left ^= t;
                right ^= t << 4;
                t = (left >>> 16 ^ right) & 0x0000FFFF;
                right ^= t;
                left ^= t << 16;
                t = (right >>> 2 ^ left) & 0x33333333;
                left ^= t;
                right ^= t << 2;
                t = (left >>> 8 ^ right) & 0x00FF00FF;
                right ^= t;
                left ^= t << 8;
                t = (right >>> 1 ^ left) & 0x55555555;
                left ^= t;
                right ^= t << 1;
                right = right << 1 | right >>> 31;
                left = left << 1 | left >>> 31;
                int stop;
                int k;
                int step;
                if (encrypt) {
                    stop = 32;
                    k = 0;
                    step = 2;
                } else {
                    step = -2;
                    k = keysLength - 2;
                    stop = k - 32;
                }
                // sixteen rounds per pass; longer key schedules run further passes with swapped halves
                int acc;
                while (true) {
                    acc = right;
                    int next;
                    do {
                        int rotated = left ^ keys[k + 1];
                        rotated = rotated >>> 4 | rotated << 28 | 0xC040C040;
                        int plain = left ^ keys[k] | 0x80008000;
                        acc ^= sp0[rotated & 0x7F] | sp0[rotated >>> 8 & 0xFF] | sp1[rotated >>> 16 & 0x7F] | sp1[rotated >>> 24]
                                | sp0[plain & 0x3F] | sp0[plain >>> 8 & 0xBF] | sp1[plain >>> 16 & 0x3F] | sp1[plain >>> 24 & 0xBF];
                        next = k + step;
                        rotated = acc ^ keys[next + 1];
                        rotated = rotated >>> 4 | rotated << 28 | 0xC040C040;
                        plain = acc ^ keys[next] | 0x80008000;
                        left ^= sp0[rotated & 0x7F] | sp0[rotated >>> 8 & 0xFF] | sp1[rotated >>> 16 & 0x7F] | sp1[rotated >>> 24]
                                | sp0[plain & 0x3F] | sp0[plain >>> 8 & 0xBF] | sp1[plain >>> 16 & 0x3F] | sp1[plain >>> 24 & 0xBF];
                    } while ((k = next + step) != stop);
                    if ((stop += 16 * step) < -4 || stop > keysLength) {
                        break;
                    }
                    right = left;
                    left = acc;
                }
                // final permutation
                int out0 = acc >>> 1 | acc << 31;
                int out1 = left >>> 1 | left << 31;
                t = (out1 >>> 1 ^ out0) & 0x55555555;
                out0 ^= t;
                out1 ^= t << 1;
                t = (out0 >>> 8 ^ out1) & 0x00FF00FF;
                out1 ^= t;
                out0 ^= t << 8;
                t = (out1 >>> 2 ^ out0) & 0x33333333;
                out0 ^= t;
                out1 ^= t << 2;
                t = (out0 >>> 16 ^ out1) & 0x0000FFFF;
                out1 ^= t;
                out0 ^= t << 16;
                t = (out1 >>> 4 ^ out0) & 0x0F0F0F0F;
                out0 ^= t;
                out1 ^= t << 4;
                // Worked example for decryption of C1, C2 under IV: P1 = D(C1) ^ IV, then the
                // chain holds C1, and P2 = D(C2) ^ C1. The XOR must come before the replacement,
                // or a block would be XORed with its own ciphertext.
                if (iv != null) {
                    if (encrypt) {
                        ivLeft = out0;
                        ivRight = out1;
                    } else {
                        out0 ^= ivLeft;
                        out1 ^= ivRight;
                        ivLeft = savedLeft;
                        ivRight = savedRight;
                    }
                }
                if (output != null) {
                    output[outputOffset] = (byte) out0;
                    output[outputOffset + 1] = (byte) (out0 >>> 8);
                    output[outputOffset + 2] = (byte) (out0 >>> 16);
                    output[outputOffset + 3] = (byte) (out0 >>> 24);
                    output[outputOffset + 4] = (byte) out1;
                    output[outputOffset + 4 + 1] = (byte) (out1 >>> 8);
                    output[outputOffset + 4 + 2] = (byte) (out1 >>> 16);
                    output[outputOffset + 4 + 3] = (byte) (out1 >>> 24);
                    outputOffset += 8;
                }
            }
            // The iv is written back even when output is null. After inputLen 0 it is unchanged;
            // otherwise it holds the last ciphertext block in both directions.
            if (iv != null) {
                iv[0] = (byte) ivLeft;
                iv[1] = (byte) (ivLeft >>> 8);
                iv[2] = (byte) (ivLeft >>> 16);
                iv[3] = (byte) (ivLeft >>> 24);
                iv[4] = (byte) ivRight;
                iv[5] = (byte) (ivRight >>> 8);
                iv[6] = (byte) (ivRight >>> 16);
                iv[7] = (byte) (ivRight >>> 24);
            }
        } catch (final Exception ex) {
            throw new NullPointerException();
        }
    }

    /**
     * Needs key set first, since computeRoundKeys reads its length.
     */
    protected void setMode(final boolean encrypt) {
        this.roundKeys = this.computeRoundKeys(encrypt);
        this.decrypting = !encrypt;
    }

    /**
     * For each 8-byte part of key, it permutes the 64 key bits into two 28-bit halves (PC-1), then
     * for 16 rounds rotates both halves and gathers PC-2 through keyPermTable. Each round yields
     * two words, so the schedule has key.length * 4 words, 32 per part.
     */
    private int[] computeRoundKeys(final boolean encrypt) {
        final int[] keyPermTable = DesCore.keyPermTable;
        final int length = this.key.length;
        final int[] schedule = new int[length * 4];
        int i = 0;
        int keyOffset = 0;
        // alternates between filling the schedule forwards and backwards for each 8-byte key part
        int inOrder = 1;
        do {
            int left = readIntLE(this.key, keyOffset);
            int right = readIntLE(this.key, keyOffset + 4);
            int t = (right >>> 4 ^ left) & 0x0F0F0F0F;
            left ^= t;
            right ^= t << 4;
            t = (left << 18 ^ left) & 0xCCCC0000;
            left ^= t ^ t >>> 18;
            t = (right << 18 ^ right) & 0xCCCC0000;
            right ^= t ^ t >>> 18;
            t = (right >>> 1 ^ left) & 0x55555555;
            left ^= t;
            right ^= t << 1;
            t = (left >>> 8 ^ right) & 0x00FF00FF;
            right ^= t;
            left ^= t << 8;
            t = (right >>> 1 ^ left) & 0x55555555;
            left ^= t;
            right ^= t << 1;
            // dHalf collects 28 bits from the bytes of right plus the top nibble of left, and
            // cHalf keeps the low 28 bits of left.
            int dHalf = right << 16 & 0xFF0000 | right & 0xFF00 | right >> 16 & 0xFF | left >> 4 & 0xF000000;
            int cHalf = left & 0x0FFFFFFF;
            do {
                // Two bits of the constant per round give the rotation amount. Java masks int
                // shift counts to five bits, so i = 32 or 64 reads the same bits as i = 0, and
                // every part uses the same sequence.
                final int shift = 1789504165 >> i & 3;
                // Rotates within 28 bits; the mask clears whatever the left shift pushes above bit
                // 27.
                cHalf = (cHalf >>> shift | cHalf << 28 - shift) & 0x0FFFFFFF;
                // Four 6-bit chunks index C's groups 0..3, skipping bits 8, 17, 21 and 24 of
                // cHalf; that leaves the 24 bits the permBytes entries describe.
                final int low = keyPermTable[cHalf & 0x3F]
                        | keyPermTable[0x40 | cHalf >> 6 & 3 | cHalf >> 7 & 0x3C]
                        | keyPermTable[0x80 | cHalf >> 13 & 0xF | cHalf >> 14 & 0x30]
                        | keyPermTable[0xC0 | cHalf >> 20 & 1 | cHalf >> 21 & 6 | cHalf >> 22 & 0x38];
                dHalf = (dHalf >>> shift | dHalf << 28 - shift) & 0x0FFFFFFF;
                // Same for dHalf in groups 4..7, skipping bits 6, 9, 14 and 25.
                final int high = keyPermTable[0x100 | dHalf & 0x3F]
                        | keyPermTable[0x140 | dHalf >> 7 & 3 | dHalf >> 8 & 0x3C]
                        | keyPermTable[0x180 | dHalf >> 15 & 0x3F]
                        | keyPermTable[0x1C0 | dHalf >> 21 & 0xF | dHalf >> 22 & 0x30];
                // A part with inOrder 0 fills its 32 slots from the top down in pairs: i = 32
                // writes slots 62 and 63, and i = 62 writes 32 and 33. An encryption walk
                // therefore runs that part in decryption order, so 24 key bytes give encrypt,
                // decrypt and encrypt passes.
                schedule[inOrder != 0 ? i : 94 - i] = high << 16 | low & 0xFFFF;
                // The even word takes the low 16 bits of both results and the odd word the high 16
                // bits, stored rotated left by 4 to match the right rotation in the round loop.
                final int mixed = low >>> 16 | high & ~0xFFFF;
                schedule[inOrder != 0 ? i + 1 : 95 - i] = mixed << 4 | mixed >>> 28;
                i += 2;
            } while ((i & 0x1F) != 0);
            inOrder ^= 1;
            // The offset wraps to 0, so an 8-byte key ends after one part and a 24-byte key visits
            // offsets 0, 8 and 16.
            keyOffset = (keyOffset + 8) % length;
        } while (i < schedule.length);
        return schedule;
    }

    /**
     * Packs the low 7 bits of each char into bytes, most significant first, so n chars yield n * 7
     * / 8 bytes; for example, 8 chars give 7. High bits may overflow the accumulator, but each
     * byte uses only the 8 bits just below pendingBits. An empty string fails at charAt(0),
     * because the loop body runs before the test.
     */
    static final byte[] unpackString(final String s) {
        final int length = s.length();
        final byte[] bytes = new byte[length * 7 / 8];
        int charIndex = 0;
        int byteIndex = 0;
        int accumulator = 0;
        int pendingBits = 0;
        do {
            accumulator = (accumulator << 7) + s.charAt(charIndex);
            pendingBits += 7;
            if (pendingBits >= 8) {
                bytes[byteIndex++] = (byte) (accumulator >> (pendingBits -= 8));
            }
        } while (++charIndex < length);
        return bytes;
    }

    /**
     * Reads bitCount bits starting at bitOffset from a stream of 7-bit chars. Worked example:
     * offset 10 and count 8 give char 1, bitInChar 3, four bits kept and shift 4, so the top four
     * bits of char 2 are appended below them.
     */
    private static byte extractByte(final String s, final int bitOffset, final int bitCount) {
        final int charIndex = bitOffset / 7;
        final int bitInChar = bitOffset % 7;
        // 127 >>> bitInChar is the mask, since >>> binds tighter than &; it keeps the 7 -
        // bitInChar bits of this char that are still unread.
        final byte value = (byte) ((byte) s.charAt(charIndex) & 127 >>> bitInChar);
        final int shift = bitCount - (7 - bitInChar);
        if (shift > 0) {
            return (byte) (value << shift | (byte) s.charAt(charIndex + 1) >>> 7 - shift);
        }
        if (shift < 0) {
            return (byte) (value >>> -shift);
        }
        return value;
    }

    /**
     * Little-endian: the byte at offset becomes the low 8 bits, the same layout the block loaders
     * use.
     */
    private static int readIntLE(final byte[] bytes, final int offset) {
        return (bytes[offset] & 0xFF) | (bytes[offset + 1] & 0xFF) << 8 | (bytes[offset + 2] & 0xFF) << 16 | (bytes[offset + 3] & 0xFF) << 24;
    }

    /**
     * Inverse of readIntLE, storing the low byte first.
     */
    private static void writeIntLE(final int value, final byte[] bytes, final int offset) {
        bytes[offset] = (byte) value;
        bytes[offset + 1] = (byte) (value >>> 8);
        bytes[offset + 2] = (byte) (value >>> 16);
        bytes[offset + 3] = (byte) (value >>> 24);
    }

    /**
     * Returns the chars of s, XORing a lone char with 0x1c in place; longer arrays pass through
     * unchanged.
     */
    private static char[] decodeChars(final String s) {
        final char[] charArray = s.toCharArray();
        if (charArray.length == 1) {
            charArray[0] ^= '\u001c';
        }
        return charArray;
    }

    /**
     * XORs each char in place with one of five constants chosen by its index modulo 5, then
     * returns the interned result, so equal decoded texts share one String.
     */
    private static String decodeString(final char[] chars) {
        for (int i = 0, length = chars.length; i < length; ++i) {
            chars[i] ^= (char) ((i % 5 != 0) ? ((i % 5 != 1) ? ((i % 5 != 2) ? ((i % 5 != 3) ? 28 : 96) : 80) : 79) : 72);
        }
        return new String(chars).intern();
    }
}
