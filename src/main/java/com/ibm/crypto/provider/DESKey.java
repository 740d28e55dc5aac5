package com.ibm.crypto.provider;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.security.InvalidKeyException;
import java.util.Arrays;

import javax.crypto.SecretKey;

class DESKey implements SecretKey {

    DESKey(byte[] keyBytes)
            throws InvalidKeyException {
        this(keyBytes, 0);
    }

    DESKey(byte[] keyBytes, int offset)
            throws InvalidKeyException {

        /*
         * check if the keyBytes is null or shorter than 8 bytes from offset
         */
        if (keyBytes == null || (keyBytes.length - offset < 8)) {
            throw new InvalidKeyException(strings[2]);
        }
        key = new byte[8];
        System.arraycopy(keyBytes, offset, key, 0, 8);

        // Set the parity bits correctly
        DESKeyGenerator.setParityBits(key, 0);
    }

    public byte[] getEncoded() {
        return key.clone();
    }

    public String getAlgorithm() {
        return strings[1];
    }

    public String getFormat() {
        return strings[3];
    }

    public int hashCode() {
        // result for byte[] key is i * key[i] summed for
        //  all values of i between 0 and key.length
        int result = 0;
        for (int i = 1; i < key.length; i++) {
            result += key[i] * i;
        }
        result ^= strings[0].hashCode();
        return result;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof SecretKey)) {
            return false;
        }

        SecretKey that = (SecretKey) obj;
        if (!that.getAlgorithm().equalsIgnoreCase(strings[1])) {
            return false;
        }

        byte[] thatEncoded = that.getEncoded();
        boolean result = Arrays.equals(key, thatEncoded);
        Arrays.fill(thatEncoded, (byte) 0);
        return result;
    }

    /**
     * Restores the state of this object from the stream.
     *
     * @param stream the <code>ObjectInputStream</code> from which data is
     * read
     * @exception IOException if an I/O error occurs
     * @exception ClassNotFoundException if a serialized class cannot be
     * loaded
     */
    private void readObject(ObjectInputStream stream)
            throws IOException, ClassNotFoundException {
        stream.defaultReadObject();
        key = key.clone();
    }

    protected void finalize() {
        if (key != null) {
            Arrays.fill(key, (byte) 0);
            key = null;
        }
    }

    private byte[] key;

    static final long serialVersionUID = 3275551846378258804L;

    private static final String[] strings;

    // Decodes the XOR-masked strings
    static {
        String[] encoded = { "", "", "", "" };
        String[] decoded = new String[encoded.length];

        for (int index = 0; index < encoded.length; index++) {
            char[] indices = encoded[index].toCharArray();

            for (int i = 0; i < indices.length; i++) {
                indices[i] ^= ((i % 5) == 0) ? 0x5F : ((i % 5) == 1) ? 0x7F
                        : ((i % 5) == 2) ? 0x08 : ((i % 5) == 3) ? 0x66
                        : 0x65;
            }

            decoded[index] = new String(indices).intern();
        }
        strings = decoded;
    }
}
