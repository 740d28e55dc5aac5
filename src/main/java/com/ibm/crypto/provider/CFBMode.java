/*
 * Implements cipher feedback mode on top of another block cipher: the wrapped cipher only ever
 * encrypts the shift register, and that result is XORed with the input to give the output.
 * setBlockCipher must run first to size the keystream and shift register buffers and clamp the
 * segment size. Either setKey overload then loads the key and sets the IV, which is copied into
 * the shift register. encrypt and decrypt advance the register segment by segment, feeding
 * ciphertext back, so state carries across calls until reset restores the IV.
 */
package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.IvParameterSpec;

class CFBMode extends BlockCipher implements FeedbackCipher {
    private byte[] iv = null;
    private byte[] shiftRegister = null;
    private BlockCipher blockCipher;
    private int blockSize = -1;
    /**
     * Segment size in bytes, not bits; it defaults to 8 and is cut down to the block size by
     * setBlockCipher.
     */
    private int feedbackSize = 8;
    /**
     * Holds the encryption of the shift register for the current segment; only its first
     * feedbackSize bytes, or fewer for a trailing partial segment, are used.
     */
    private byte[] keyStream;
    private static final String feedbackName = "";
    private static final String[] messages = {"", "", "", ""};

    CFBMode() {
    }

    CFBMode(int feedbackSize) {
        this.feedbackSize = feedbackSize;
    }

    @Override
    public String getFeedback() {
        return feedbackName;
    }

    @Override
    public byte[] getIV() {
        return iv;
    }

    void setBlockCipher(BlockCipher cipher) throws NoSuchAlgorithmException {
        // The assignment inside the condition records blockSize even when the check fails; a null
        // cipher or a non-positive block size is rejected.
        if (cipher != null && (blockSize = cipher.getBlockSize()) > 0) {
            blockCipher = cipher;
            keyStream = new byte[blockSize];
            shiftRegister = new byte[blockSize];
            // Example: a requested segment of 16 bytes over an 8-byte block cipher becomes 8, so
            // each step uses at most one full block of keystream.
            if (feedbackSize > blockSize) {
                feedbackSize = blockSize;
            }
        } else {
            throw new NoSuchAlgorithmException(messages[0]);
        }
    }

    @Override
    int getBlockSize() {
        return blockSize;
    }

    int getFeedbackBits() {
        // Reports the segment size in bits, so 8 bytes gives 64.
        return feedbackSize * 8;
    }

    @Override
    void setKey(Key key) throws InvalidKeyException {
        blockCipher.setKey(key);
        SecureRandom randomSource = null;
        try {
            // Prefers the generator named by messages[3]; if the platform lacks it, the default
            // SecureRandom is used instead.
            randomSource = SecureRandom.getInstance(messages[3]);
        } catch (NoSuchAlgorithmException e) {
            randomSource = new SecureRandom();
        }
        // Without parameters a fresh random IV is generated; a caller reads it back through getIV
        // to decrypt later.
        iv = new byte[blockSize];
        randomSource.nextBytes(iv);
        System.arraycopy(iv, 0, shiftRegister, 0, blockSize);
    }

    @Override
    void setKey(Key key, AlgorithmParameterSpec spec)
        throws InvalidKeyException, InvalidAlgorithmParameterException {
        blockCipher.setKey(key);
        // Only an IvParameterSpec whose IV length equals the block size is accepted; the key has
        // already been set on the wrapped cipher before these checks run.
        if (spec != null && spec instanceof IvParameterSpec) {
            iv = ((IvParameterSpec) spec).getIV();
            if (iv != null && iv.length == blockSize) {
                System.arraycopy(iv, 0, shiftRegister, 0, blockSize);
            } else {
                throw new InvalidAlgorithmParameterException(messages[2]);
            }
        } else {
            throw new InvalidAlgorithmParameterException(messages[1]);
        }
    }

    @Override
    public void reset() {
        // Restarts the keystream from the IV; this needs a prior setKey, since iv is null until
        // then.
        System.arraycopy(iv, 0, shiftRegister, 0, blockSize);
    }

    /* CFB encryption: the ciphertext bytes are fed back into the shift register. */
    @Override
    void encrypt(byte[] pt, int startOffset, int length, byte[] ct,
        int offset) throws IllegalBlockSizeException {
        // length splits into whole segments and a trailing remainder; with blockSize 16,
        // feedbackSize 8 and length 20 this gives 2 steps, 4 leftover bytes and a shiftLen of 8.
        int stepsRequired = length / feedbackSize;
        int bytesToProcess = length % feedbackSize;
        int shiftLen = feedbackSize == blockSize ? 0 : blockSize - feedbackSize;
        // Full-block feedback: each ciphertext block replaces the whole register, so no shifting
        // is needed.
        if (shiftLen == 0) {
            for (int i = 0; i < stepsRequired; i++) {
                blockCipher.encrypt(shiftRegister, 0, blockSize,
                    keyStream, 0);
                for (int bc = 0; bc < blockSize; bc++) {
                    // The chained assignment writes each ciphertext byte to the output and to the
                    // register in one step.
                    shiftRegister[bc] = ct[bc + offset] =
                        (byte) (keyStream[bc] ^ pt[bc + startOffset]);
                }
                startOffset += feedbackSize;
                offset += feedbackSize;
            }
            if (bytesToProcess > 0) {
                blockCipher.encrypt(shiftRegister, 0, blockSize, keyStream,
                    0);
                // For the trailing partial segment only bytesToProcess register bytes are
                // overwritten; the rest keep the previous ciphertext.
                for (int bc = 0; bc < bytesToProcess; bc++) {
                    shiftRegister[bc] = ct[bc + offset] =
                        (byte) (keyStream[bc] ^ pt[bc + startOffset]);
                }
            }
        } else {
            for (int i = 0; i < stepsRequired; i++) {
                blockCipher.encrypt(shiftRegister, 0, blockSize, keyStream,
                    0);
                // Shifts the register left by one segment, dropping the oldest feedbackSize bytes
                // so the new ciphertext segment lands in the last feedbackSize positions.
                System.arraycopy(shiftRegister, feedbackSize, shiftRegister, 0,
                    shiftLen);
                for (int bc = 0; bc < feedbackSize; bc++) {
                    shiftRegister[bc + shiftLen] = ct[bc + offset] =
                        (byte) (keyStream[bc] ^ pt[bc + startOffset]);
                }
                startOffset += feedbackSize;
                offset += feedbackSize;
            }
            if (bytesToProcess != 0) {
                blockCipher.encrypt(shiftRegister, 0, blockSize, keyStream,
                    0);
                System.arraycopy(shiftRegister, feedbackSize, shiftRegister, 0,
                    shiftLen);
                // In the 16/8/20 example this writes 4 ciphertext bytes to register positions 8 to
                // 11, while positions 12 to 15 keep the last bytes of the previous segment.
                for (int bc = 0; bc < bytesToProcess; bc++) {
                    shiftRegister[bc + shiftLen] = ct[bc + offset] =
                        (byte) (keyStream[bc] ^ pt[bc + startOffset]);
                }
            }
        }
    }

    @Override
    void decrypt(byte[] ct, int startOffset, int length, byte[] pt, int offset)
        throws IllegalBlockSizeException {
        // Decryption mirrors encrypt and also calls the wrapped cipher's encrypt, since CFB needs
        // only the forward direction of the block cipher.
        int stepsRequired = length / feedbackSize;
        int bytesToProcess = length % feedbackSize;
        int shiftLen = feedbackSize == blockSize ? 0 : blockSize - feedbackSize;
        if (shiftLen == 0) {
            for (int i = 0; i < stepsRequired; i++) {
                blockCipher.encrypt(shiftRegister, 0, blockSize, keyStream,
                    0);
                for (int bc = 0; bc < blockSize; bc++) {
                    // The ciphertext byte is stored in the register before the plaintext byte is
                    // written, so decrypting in place with the same array and offset still feeds
                    // back ciphertext.
                    shiftRegister[bc] = ct[bc + startOffset];
                    pt[bc + offset] = (byte) (ct[bc + startOffset]
                        ^ keyStream[bc]);
                }
                offset += feedbackSize;
                startOffset += feedbackSize;
            }
            if (bytesToProcess > 0) {
                blockCipher.encrypt(shiftRegister, 0, blockSize, keyStream,
                    0);
                for (int bc = 0; bc < bytesToProcess; bc++) {
                    shiftRegister[bc] = ct[bc + startOffset];
                    pt[bc + offset] =
                        (byte) (ct[bc + startOffset] ^ keyStream[bc]);
                }
            }
        } else {
            for (int i = 0; i < stepsRequired; i++) {
                blockCipher.encrypt(shiftRegister, 0, blockSize, keyStream,
                    0);
                System.arraycopy(shiftRegister, feedbackSize, shiftRegister, 0,
                    shiftLen);
                for (int bc = 0; bc < feedbackSize; bc++) {
                    // As in encrypt, the incoming ciphertext segment fills the tail of the
                    // register after the shift.
                    shiftRegister[bc + shiftLen] = ct[bc + startOffset];
                    pt[bc + offset] = (byte) (ct[bc + startOffset]
                        ^ keyStream[bc]);
                }
                offset += feedbackSize;
                startOffset += feedbackSize;
            }
            if (bytesToProcess != 0) {
                blockCipher.encrypt(shiftRegister, 0, blockSize, keyStream,
                    0);
                System.arraycopy(shiftRegister, feedbackSize, shiftRegister, 0,
                    shiftLen);
                for (int bc = 0; bc < bytesToProcess; bc++) {
                    shiftRegister[bc + shiftLen] = ct[bc + startOffset];
                    pt[bc + offset] =
                        (byte) (ct[bc + startOffset] ^ keyStream[bc]);
                }
            }
        }
    }

}
