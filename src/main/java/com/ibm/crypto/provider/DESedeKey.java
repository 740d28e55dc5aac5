/*
 * Represents a 24-byte secret key whose bytes are copied in and forced to odd parity in three
 * 8-byte groups. getEncoded hands out copies. Equality compares encodings with any SecretKey whose
 * algorithm is DESede, ignoring case.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.util.Arrays;

import javax.crypto.SecretKey;

/*
 * A DESede (triple DES) key: 24 bytes with odd parity.
 */
final class DESedeKey implements SecretKey {

    static final long serialVersionUID = 2463986565756745178L;

    private byte[] key;

    DESedeKey(byte[] keyBytes) throws InvalidKeyException {
        // Longer input is accepted, and only its first 24 bytes are used.
        if (keyBytes == null || keyBytes.length < 24) {
            throw new InvalidKeyException("DESede key must be 24 bytes long");
        }
        key = new byte[24];
        System.arraycopy(keyBytes, 0, key, 0, 24);
        DESKeyGenerator.setParityBits(key, 0);
        DESKeyGenerator.setParityBits(key, 8);
        DESKeyGenerator.setParityBits(key, 16);
    }

    public byte[] getEncoded() {
        // A clone is returned, so callers cannot alter the stored key.
        return key.clone();
    }

    public String getAlgorithm() {
        return "DESede";
    }

    public String getFormat() {
        return "RAW";
    }

    public int hashCode() {
        return Arrays.hashCode(key);
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SecretKey)) {
            return false;
        }
        SecretKey that = (SecretKey) obj;
        if (!that.getAlgorithm().equalsIgnoreCase("DESede")) {
            return false;
        }
        byte[] thatEncoded = that.getEncoded();
        boolean result = Arrays.equals(key, thatEncoded);
        // The other key's encoded bytes are zeroed once the comparison is done.
        Arrays.fill(thatEncoded, (byte) 0);
        return result;
    }
}
