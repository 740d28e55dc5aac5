/*
 * Offers a static helper that forces odd parity on DES key bytes; the class cannot be
 * instantiated.
 */
package com.ibm.crypto.provider;

/*
 * Helper for DES keys: the parity of DES key bytes.
 */
final class DESKeyGenerator {

    private DESKeyGenerator() {
    }

    /*
     * Sets odd parity on each of the 8 key bytes at offset.
     */
    static void setParityBits(byte[] key, int offset) {
        for (int i = offset; i < offset + 8; i++) {
            // Bit 0 is cleared, then set when the other seven bits hold an even count of ones.
            // Example: 0x00 becomes 0x01, while 0x03 becomes 0x02.
            int b = key[i] & 0xfe;
            key[i] = (byte) (b | ((Integer.bitCount(b) & 1) ^ 1));
        }
    }
}
