package com.ibm.crypto.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

/**
 * AES key wrap implementation.
 */
public final class AESWrapCipher extends CipherSpi implements
        AESConstants {
    // the default IV
    private final static byte[] defaultIv = { (byte) 0xA6, (byte) 0xA6,
            (byte) 0xA6, (byte) 0xA6, (byte) 0xA6, (byte) 0xA6, (byte) 0xA6,
            (byte) 0xA6 };

    // prefix placed before the key length in the alternative IV (RFC 5649)
    private final static byte[] aivPrefix = { (byte) 0xA6, (byte) 0x59,
            (byte) 0x59, (byte) 0xA6 };

    private final static int BLOCK_SIZE = 16;

    private int blockSize = 0;

    // the engine implementing the ECB block mode
    private BlockCipher engine = null;

    // the delegate to the engine maintaining ECB mode
    private AesKeyState wrapState;

    private boolean decrypting = false;

    /**
     * Create an AES Key Wrap engine.
     */
    public AESWrapCipher() {
        if (!IBMJCE.isVerified(this.getClass())) {
            throw new SecurityException(AESWrapCipher.strings[8]);
        }

        // init for wrapping mechanism
        try {
            initWrapState();

            // we're always a multiple of block size
            this.blockSize = BLOCK_SIZE;

            // setup the wrap engine
            EcbMode ecbMode = new EcbMode();
            ecbMode.setDelegate(wrapState);
            this.engine = ecbMode;
        } catch (NoSuchAlgorithmException e) {
            // ignored
        }
    }

    private void initWrapState() {
        this.wrapState = new AesKeyState();
    }

    @Override
    protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
        if (!mode.equalsIgnoreCase(AESWrapCipher.strings[6])) {
            throw new NoSuchAlgorithmException(mode + AESWrapCipher.strings[5]);
        }

    }

    @Override
    protected void engineSetPadding(String padding)
            throws NoSuchPaddingException {
        if (!padding.equalsIgnoreCase(AESWrapCipher.strings[13])) {
            throw new NoSuchPaddingException(padding + AESWrapCipher.strings[5]);
        }
    }

    @Override
    protected int engineGetBlockSize() {
        return BLOCK_SIZE;
    }

    @Override
    protected int engineGetOutputSize(int inputLen) {
        int outputLen = 0; // length to compute

        if (this.decrypting) {
            outputLen = inputLen - 8;
        } else {
            outputLen = (inputLen + 7) / 8 * 8 + 8; // padded to 8 octets
        }

        if (outputLen < 0) {
            outputLen = 0;
        }

        return outputLen;
    }

    @Override
    protected byte[] engineGetIV() {
        return null;
    }

    @Override
    protected void engineInit(int opmode, Key key, SecureRandom random)
            throws InvalidKeyException {
        // are we wrapping or unwrapping?
        if (opmode == Cipher.UNWRAP_MODE) {
            this.decrypting = true;
        } else if (opmode == Cipher.WRAP_MODE) {
            this.decrypting = false;
        } else {
            throw new UnsupportedOperationException(
                    AESWrapCipher.strings[7]);
        }

        this.engine.setKey(key);
        this.wrapState.init(); // expand the key for wrap/unwrap
    }

    @Override
    protected void engineInit(int opmode, Key key,
            AlgorithmParameterSpec algParameterSpec, SecureRandom random)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        // pass to init above, but before make certain we don't have an
        // AlgorithmParameterSpec
        if (algParameterSpec != null) {
            throw new InvalidAlgorithmParameterException(
                    AESWrapCipher.strings[4]);
        }

        this.engineInit(opmode, key, random);
    }

    @Override
    protected void engineInit(int opmode, Key key,
            AlgorithmParameters algParameterSpec, SecureRandom random)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        // pass to init above, but before make certain we don't have
        // AlgorithmParameters
        if (algParameterSpec != null) {
            throw new InvalidAlgorithmParameterException(
                    AESWrapCipher.strings[4]);
        }

        this.engineInit(opmode, key, random);
    }

    @Override
    protected byte[] engineUpdate(byte[] input, int inOffset, int inLen) {
        // only wrap/unwrap are supported, no update/dofinal calls.
        throw new IllegalStateException(AESWrapCipher.strings[3]);
    }

    @Override
    protected int engineUpdate(byte[] input, int inOffset, int inLen,
            byte[] output, int outOffset) throws ShortBufferException {
        // only wrap/unwrap are supported, no update/dofinal calls.
        throw new IllegalStateException(AESWrapCipher.strings[3]);
    }

    @Override
    protected byte[] engineDoFinal(byte[] input, int inOffset, int inLen)
            throws IllegalBlockSizeException, BadPaddingException {
        // only wrap/unwrap are supported, no update/dofinal calls.
        throw new IllegalStateException(AESWrapCipher.strings[3]);
    }

    @Override
    protected int engineDoFinal(byte[] input, int inOffset, int inLen,
            byte[] output, int outOffset) throws IllegalBlockSizeException,
            ShortBufferException, BadPaddingException {
        // only wrap/unwrap are supported, no update/dofinal calls.
        throw new IllegalStateException(AESWrapCipher.strings[3]);
    }

    @Override
    protected AlgorithmParameters engineGetParameters() {
        return null;
    }

    @Override
    protected int engineGetKeySize(Key key) throws InvalidKeyException {
        byte[] keyBytes = key.getEncoded();
        if (!AesKeyState.isValidKeyLength(keyBytes.length)) {
            throw new InvalidKeyException(AESWrapCipher.strings[15]
                    + keyBytes.length + AESWrapCipher.strings[14]);
        }

        return keyBytes.length * 8; // length in bits
    }

    @Override
    protected byte[] engineWrap(Key key) throws IllegalBlockSizeException,
            InvalidKeyException {
        byte[] wrappedKey = null; // for the wrapped key
        // get bytes to wrap
        byte[] keyBytes = key.getEncoded();

        if (keyBytes == null || keyBytes.length == 0) {
            throw new InvalidKeyException(AESWrapCipher.strings[12]);
        }

        wrappedKey = new byte[keyBytes.length + 8];

        // a key of exactly one 64-bit block is encrypted directly
        // together with the default IV
        if (keyBytes.length == BLOCK_SIZE / 2) {
            System
                    .arraycopy(AESWrapCipher.defaultIv, 0, wrappedKey, 0,
                            AESWrapCipher.defaultIv.length);
            System.arraycopy(keyBytes, 0, wrappedKey,
                    AESWrapCipher.defaultIv.length, BLOCK_SIZE / 2);
            this.engine.encrypt(wrappedKey, 0, wrappedKey.length, wrappedKey,
                    0);
        } else if (keyBytes.length % 8 != 0) {
            // if our wrapping data is not a multiple of 8 octets, then we
            // need to pad the data and use the padded wrapping mode
            wrappedKey = this.wrapPadded(key);
        } else {
            // our data is a multiple of 8 octets, use regular octet mode
            this.wrapRounds(AESWrapCipher.defaultIv, keyBytes, wrappedKey);
        }

        // if we get here then we had no problems wrapping the key
        return wrappedKey;
    }

    private byte[] wrapPadded(final Key key) throws InvalidKeyException,
            IllegalBlockSizeException {

        byte[] keyBytes = key.getEncoded();

        if (keyBytes == null || keyBytes.length == 0) {
            throw new InvalidKeyException(AESWrapCipher.strings[12]);
        }

        byte[] wrappedKey = null; // for the wrapped key

        // build the alternative IV: prefix followed by the key length
        int keyLength = keyBytes.length;

        byte[] aiv = new byte[8]; // temp storage
        System.arraycopy(AESWrapCipher.aivPrefix, 0, aiv, 0,
                AESWrapCipher.aivPrefix.length);

        byte[] field = AESWrapCipher.intToBytes(keyLength);
        System.arraycopy(field, 0, aiv, AESWrapCipher.aivPrefix.length,
                field.length);

        // if keyLength <= 8, only one block
        // and the shortened wrap process is necessary, else the regular
        // wrap rounds are used

        // We need to pad the data out to a multiple of 8 octets
        byte[] paddedKeyBytes = null;
        int n = keyBytes.length / 8;
        if (keyBytes.length % 8 != 0) {
            n++;
        }

        // we now have the AIV + keyBytes that we need to pad out
        // it becomes (n+1) * 8.
        wrappedKey = new byte[(n + 1) * 8];
        paddedKeyBytes = new byte[n * 8];

        // pad with zeroes up to the next multiple of 8 octets
        Arrays.fill(paddedKeyBytes, (byte) 0);

        System.arraycopy(keyBytes, 0, paddedKeyBytes, 0, keyBytes.length);

        if (n == 1) {
            // singular case: AIV | P[1] is encrypted as one block
            byte[] paddedBlock = new byte[BLOCK_SIZE];

            System.arraycopy(aiv, 0, paddedBlock, 0, aiv.length);
            System.arraycopy(paddedKeyBytes, 0, paddedBlock, aiv.length,
                    paddedKeyBytes.length);

            this.engine.encrypt(paddedBlock, 0, paddedBlock.length, wrappedKey,
                    0);
        } else {
            // otherwise use the same mechanic as rfc3394
            this.wrapRounds(aiv, paddedKeyBytes, wrappedKey);
        }

        return wrappedKey;
    }

    private void wrapRounds(byte[] ai, byte[] keyBytes, byte[] wrappedKey)
            throws IllegalBlockSizeException, InvalidKeyException {

        // ai is the initial value A
        // wrappedKey holds A followed by the R[i] blocks

        // step 1 of key wrap is to set A = IV
        System.arraycopy(ai, 0, wrappedKey, 0, ai.length);

        // Copy the key material in
        System.arraycopy(keyBytes, 0, wrappedKey, ai.length, keyBytes.length);

        // calculate key bytes / 8
        int n = keyBytes.length / 8;

        // B, holding A and one R[i]
        byte[] block = new byte[BLOCK_SIZE];

        // Step 2 of RFC says:
        // 2. Calculate intermediate values. For j=0 to 5
        for (int j = 0; j < 6; j++) {
            for (int i = 1; i <= n; i++) {
                // Our 't' is a big-endian 64-bit integer.
                // We use an int to reduce the times we need to execute the
                // loop
                int t = i + j * (n);

                // B = AES(K, A || R[i]),
                System.arraycopy(wrappedKey, 0, block, 0, ai.length);
                System.arraycopy(wrappedKey, i * (BLOCK_SIZE / 2), block,
                        ai.length, BLOCK_SIZE / 2);

                this.engine.encrypt(block, 0, block.length, block, 0);

                // A = MSB(64, B) ^ t where t = (n*j)+i
                // This section takes t and XORs bits from it into the first
                // 8 octets of B.
                int index = 1; // start with an index of 1
                while (t != 0) {
                    // start xor operation
                    block[ai.length - index] ^= (byte) t;
                    t >>>= 8;
                    index++; // increase our index
                }

                // R[i] = LSB(64, B)
                // copy A and R[i] back
                System.arraycopy(block, 0, wrappedKey, 0, ai.length);
                System.arraycopy(block, BLOCK_SIZE / 2, wrappedKey, i
                        * (BLOCK_SIZE / 2), BLOCK_SIZE / 2);
            } // end for each block of the input key
        } // end for 0 to 5

    }

    @Override
    protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm,
            int wrappedKeyType) throws InvalidKeyException,
            NoSuchAlgorithmException {
        int c = wrappedKey.length; // gets the length of the wrapped key

        if (c == 0) {
            throw new InvalidKeyException(AESWrapCipher.strings[9]);
        }

        if (c % 8 != 0) {
            throw new InvalidKeyException(AESWrapCipher.strings[10]);
        }

        byte[] key = new byte[c - 8];

        byte[] ai = new byte[BLOCK_SIZE];

        if (c == 16) {
            try {
                this.engine.decrypt(wrappedKey, 0, wrappedKey.length, ai, 0);
            } catch (IllegalBlockSizeException e) {
                throw new InvalidKeyException(AESWrapCipher.strings[11]);
            }

            // divide up our return values
            byte[] a = new byte[AESWrapCipher.defaultIv.length];
            System.arraycopy(ai, 0, a, 0, AESWrapCipher.defaultIv.length);
            System.arraycopy(ai, AESWrapCipher.defaultIv.length, key, 0,
                    key.length);

            // did our IV check out? If not, treat it as a padded key
            if (!Arrays.equals(AESWrapCipher.defaultIv, a)) {
                key = this.unwrapAndTrim(a, key);
            }

        } else {
            // put them into our temporary variables
            System.arraycopy(wrappedKey, 0, ai, 0,
                    AESWrapCipher.defaultIv.length);
            System.arraycopy(wrappedKey, AESWrapCipher.defaultIv.length, key, 0,
                    key.length);

            // RFC 3394 says this:
            // 1. Initialize variables.
            // a. Set A = C[0],

            // b) calculate n (number of 64bit blocks)
            int n = key.length / 8;

            // Step 2 states:
            // 2. Calculate intermediate values.
            // for j = 5 to 0
            for (int j = 5; j >= 0; j--) {
                // for (i = n to 1, b. calculate t representing the step number
                for (int i = n; i > 0; i--) {
                    // (where t = num of 64-bit blocks * j + i)
                    int t = i + j * (n);

                    // B = AES^-1(K, (A ^ t) || R[i])
                    System.arraycopy(key, 8 * (i - 1), ai,
                            AESWrapCipher.defaultIv.length, 8);
                    // Bitwise XOR

                    int index = 1; // start with an index of 1
                    while (t != 0) {
                        // start xor operation
                        ai[AESWrapCipher.defaultIv.length - index] ^= (byte) t;
                        t >>>= 8;
                        index++; // increase our index
                    }

                    try {
                        this.engine
                                .decrypt(ai, 0, ai.length, ai, 0);
                    } catch (IllegalBlockSizeException e) {
                        throw new InvalidKeyException(AESWrapCipher.strings[11]);
                    }

                    // R[i] = LSB(64, B)
                    System.arraycopy(ai, AESWrapCipher.defaultIv.length,
                            key, 8 * (i - 1), 8);

                } // end for i = n to 1
            } // end for j = 5 to 0

            // 3. Output the results.
            // Set "A = ai" and for "R[i] = key"
            byte[] a = new byte[AESWrapCipher.defaultIv.length];
            System.arraycopy(ai, 0, a, 0, AESWrapCipher.defaultIv.length);

            // did our IV check out?
            if (!Arrays.equals(AESWrapCipher.defaultIv, a)) {
                key = this.unwrapAndTrim(a, key);
            }
        }

        return ConstructKeys.keyFrom(key, wrappedKeyAlgorithm, wrappedKeyType);
    }

    private byte[] unwrapAndTrim(byte[] a, byte[] key)
            throws InvalidKeyException, NoSuchAlgorithmException {

        // check the prefix of the alternative IV
        for (int i = 0; i < AESWrapCipher.aivPrefix.length; i++) {
            if (AESWrapCipher.aivPrefix[i] != a[i]) {
                throw new InvalidKeyException(AESWrapCipher.strings[1]);
            }
        }

        // have a temporary array for holding the original length
        byte[] origLengthBytes = new byte[4];

        // copy it
        System.arraycopy(a, AESWrapCipher.aivPrefix.length, origLengthBytes,
                0, origLengthBytes.length);

        // the octets following the length field in the alternative IV are
        // always zero when wrapping
        for (int i = AESWrapCipher.aivPrefix.length + origLengthBytes.length; i < a.length; i++) {
            if (a[i] != 0) {
                throw new InvalidKeyException(AESWrapCipher.strings[1]);
            }
        }

        // decode the big-endian original length
        int origLength = AESWrapCipher.bytesToInt(origLengthBytes);

        // if we somehow have a length that's outside the range of the wrapped
        // blob then throw an exception
        if (origLength > key.length || origLength <= key.length - 8) {
            throw new InvalidKeyException(AESWrapCipher.strings[2]);
        }

        // check for zero padding
        for (int i = origLength; i < key.length; i++) {
            if (key[i] != 0) {
                throw new InvalidKeyException(AESWrapCipher.strings[0]);
            }
        }

        // the key without its padding
        byte[] trimmed = new byte[origLength];

        // copy our original bytes into the destination array
        System.arraycopy(key, 0, trimmed, 0, origLength);

        return trimmed;
    }

    static byte[] intToBytes(int i) {
        byte[] bytes = new byte[4];

        for (int b = 0; b < 4; b++) {
            bytes[b] = (byte) ((i >>> (8 * (3 - b))) & 0xff);
        }

        return bytes;
    }

    static final int bytesToInt(byte[] b) {
        return (b[0] << 24) + ((b[1] & 0xff) << 16) + ((b[2] & 0xff) << 8)
                + (b[3] & 0xff);
    }

    private static final String[] strings = {
        AESWrapCipher.decodeString(""),
        AESWrapCipher.decodeString(""),
        AESWrapCipher.decodeString(""),
        AESWrapCipher.decodeString(""),
        AESWrapCipher.decodeString(""),
        AESWrapCipher.decodeString(""),
        AESWrapCipher.decodeString(""),
        AESWrapCipher.decodeString(""),
        AESWrapCipher.decodeString(""),
        AESWrapCipher.decodeString(""),
        AESWrapCipher.decodeString(""),
        AESWrapCipher.decodeString(""),
        AESWrapCipher.decodeString(""),
        AESWrapCipher.decodeString(""),
        AESWrapCipher.decodeString(""),
        AESWrapCipher.decodeString(""),
    };

    private static String decodeString(String value) {
        char[] data = value.toCharArray();
        int len = data.length;

        for (int i = 0; i < len; i++) {
            char datum = data[i];
            switch (i % 5) {
            case 0:
                datum ^= 81; // capital Q
                break;
            case 1:
                datum ^= 57; // '9', number 9
                break;
            case 2:
                datum ^= 53; // '5', number 5
                break;
            case 3:
                datum ^= 12; // form feed
                break;
            default:
                datum ^= 80; // capital P
                break;
            }
            data[i] = datum;
        }

        return (new String(data)).intern();
    }

}
