/*
 * Implements a JCE cipher that encrypts with a Diffie-Hellman public key and decrypts with the
 * matching private key, one message at a time. engineInit checks the key, derives the block size
 * from the byte length of the prime p and creates either a DhBlindedCipher or a
 * DhBlindedDecryptor. engineUpdate and engineDoFinal add input to a shared byte buffer, and
 * processBlocks consumes as many blocks as it safely can. finishBlock then handles the last block
 * and engineDoFinal resets the per-message state. Ciphertext is the ephemeral value A in exactly
 * one block, followed by one encrypted block per padded chunk of plaintext.
 */
package com.ibm.crypto.provider;

import com.ibm.misc.Debug;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.interfaces.DHPublicKey;

/**
 * Holds per-message state (buffer, ephemeralA) between calls, so one instance serves one stream at
 * a time. It must be initialised through the key-only engineInit before update, doFinal or
 * getOutputSize.
 */
public final class ELGamalCipher extends CipherSpi
{
    /**
     * The ephemeral value A for the current message, always blockSize bytes once set. Encryption
     * generates it and emits it as the first output block. Decryption reads it from the first
     * blockSize input bytes and hands it to the decryptor. Null means no block of the message has
     * been started.
     */
    private byte[] ephemeralA = null;
    // cipher mode passed to engineInit; 1 means encrypt
    private int opMode;
    /**
     * After a successful init exactly one of encrypter and decrypter is non-null. When both are
     * null the cipher is uninitialised, and update, doFinal and getOutputSize throw
     * IllegalStateException.
     */
    private DhBlindedCipher encrypter;
    private DhBlindedDecryptor decrypter;
    /**
     * Input bytes received but not yet turned into output. processBlocks appends to it and trims
     * whole blocks from the front, and finishBlock empties it.
     */
    private byte[] buffer = new byte[0];
    /**
     * Byte length of the unsigned prime p, for example 256 for a 2048-bit p. It is the size of A,
     * of every padded plaintext block and of every ciphertext block read during decryption.
     */
    private int blockSize = 0;
    private static Debug debug;
    private static String debugSourceName;
    private int paddingMode = 0;
    /**
     * Source of the non-zero padding bytes, also handed to the encrypter. When init passes null it
     * is created on first use in processBlocks or finishBlock.
     */
    private SecureRandom random = null;
    private boolean debugEnabled = false;
    private static final String[] strings;
    
    /**
     * Initialising with AlgorithmParameters is not supported: this overload always throws a
     * RuntimeException once the optional trace is written.
     */
    @Override
    protected void engineInit(final int opmode, final Key key, final AlgorithmParameters params, final SecureRandom secureRandom) throws InvalidKeyException, InvalidAlgorithmParameterException {
        if (ELGamalCipher.debug != null && this.debugEnabled) {
            final Object[] traceArgs = {opmode, key, params, secureRandom};
            ELGamalCipher.debug.entry(16384L, ELGamalCipher.debugSourceName, ELGamalCipher.strings[10], traceArgs);
            ELGamalCipher.debug.text(16384L, ELGamalCipher.debugSourceName, ELGamalCipher.strings[10], ELGamalCipher.strings[26]);
            ELGamalCipher.debug.exit(16384L, ELGamalCipher.debugSourceName, ELGamalCipher.strings[10]);
        }
        throw new RuntimeException(ELGamalCipher.strings[26]);
    }
    
    /**
     * Initialising with an AlgorithmParameterSpec is likewise rejected with a RuntimeException on
     * every call; only the key-and-random overload sets up the cipher.
     */
    @Override
    protected void engineInit(final int opmode, final Key key, final AlgorithmParameterSpec spec, final SecureRandom secureRandom) {
        if (ELGamalCipher.debug != null && this.debugEnabled) {
            final Object[] traceArgs = {opmode, key, spec, secureRandom};
            ELGamalCipher.debug.entry(16384L, ELGamalCipher.debugSourceName, ELGamalCipher.strings[10], traceArgs);
            ELGamalCipher.debug.text(16384L, ELGamalCipher.debugSourceName, ELGamalCipher.strings[10], ELGamalCipher.strings[29]);
            ELGamalCipher.debug.exit(16384L, ELGamalCipher.debugSourceName, ELGamalCipher.strings[10]);
        }
        throw new RuntimeException(ELGamalCipher.strings[29]);
    }
    
    /**
     * Validates the key for the requested mode and builds the matching DH engine. A null key is
     * rejected before any state is touched, so a failed call leaves the previous setup intact.
     */
    @Override
    protected void engineInit(final int opmode, final Key key, final SecureRandom secureRandom) throws InvalidKeyException {
        if (ELGamalCipher.debug != null && this.debugEnabled) {
            final Object[] traceArgs = {opmode, key, secureRandom};
            ELGamalCipher.debug.entry(16384L, ELGamalCipher.debugSourceName, ELGamalCipher.strings[10], traceArgs);
        }
        if (key == null) {
            if (ELGamalCipher.debug != null && this.debugEnabled) {
                ELGamalCipher.debug.text(16384L, ELGamalCipher.debugSourceName, ELGamalCipher.strings[10], ELGamalCipher.strings[6]);
                ELGamalCipher.debug.exit(16384L, ELGamalCipher.debugSourceName, ELGamalCipher.strings[10]);
            }
            throw new InvalidKeyException(ELGamalCipher.strings[6]);
        }
        // Clearing every per-message field means a re-init in the middle of a message discards
        // buffered input and the old A instead of mixing them into the new key's output.
        this.ephemeralA = null;
        this.encrypter = null;
        this.decrypter = null;
        this.buffer = new byte[0];
        this.blockSize = 0;
        this.opMode = opmode;
        this.random = secureRandom;
        // Only ENCRYPT_MODE takes the public-key path; every other opmode, such as decrypt or
        // unwrap, requires a DHPrivateKey.
        if (this.opMode == Cipher.ENCRYPT_MODE) {
            if (!(key instanceof DHPublicKey)) {
                if (ELGamalCipher.debug != null && this.debugEnabled) {
                    ELGamalCipher.debug.text(16384L, ELGamalCipher.debugSourceName, ELGamalCipher.strings[10], ELGamalCipher.strings[8]);
                    ELGamalCipher.debug.exit(16384L, ELGamalCipher.debugSourceName, ELGamalCipher.strings[10]);
                }
                throw new InvalidKeyException(ELGamalCipher.strings[8]);
            }
            final DHPublicKey dhPublicKey = (DHPublicKey)key;
            final BigInteger p = dhPublicKey.getParams().getP();
            // The block size comes from the minimal unsigned encoding of p, so a 1024-bit p gives
            // 128 bytes and a 4096-bit p gives 512.
            this.blockSize = ByteArrays.toUnsignedBytes(p).length;
            // Accepted sizes are 128 to 512 bytes in steps of 8. A 1032-bit p, for instance, gives
            // 129 bytes and fails the multiple-of-8 test with InvalidKeyException.
            if (this.blockSize < 128 || this.blockSize > 512 || this.blockSize % 8 != 0) {
                throw new InvalidKeyException(ELGamalCipher.strings[7] + this.blockSize + ELGamalCipher.strings[9]);
            }
            // The encrypter gets y, p, g, the block size and the random source; the random may
            // still be null at this point.
            this.encrypter = new DhBlindedCipher(dhPublicKey.getY(), p, dhPublicKey.getParams().getG(), this.blockSize, this.random);
        }
        else {
            if (!(key instanceof DHPrivateKey)) {
                if (ELGamalCipher.debug != null && this.debugEnabled) {
                    ELGamalCipher.debug.text(16384L, ELGamalCipher.debugSourceName, ELGamalCipher.strings[10], ELGamalCipher.strings[5]);
                    ELGamalCipher.debug.exit(16384L, ELGamalCipher.debugSourceName, ELGamalCipher.strings[10]);
                }
                throw new InvalidKeyException(ELGamalCipher.strings[5]);
            }
            final DHPrivateKey dhPrivateKey = (DHPrivateKey)key;
            final BigInteger p2 = dhPrivateKey.getParams().getP();
            this.blockSize = ByteArrays.toUnsignedBytes(p2).length;
            if (this.blockSize < 128 || this.blockSize > 512 || this.blockSize % 8 != 0) {
                throw new InvalidKeyException(ELGamalCipher.strings[7] + this.blockSize + ELGamalCipher.strings[9]);
            }
            // Decryption needs only the private exponent x and p; A is supplied later from the
            // ciphertext through setA.
            this.decrypter = new DhBlindedDecryptor(dhPrivateKey.getX(), p2);
        }
        if (ELGamalCipher.debug != null && this.debugEnabled) {
            ELGamalCipher.debug.exit(16384L, ELGamalCipher.debugSourceName, ELGamalCipher.strings[10]);
        }
    }
    
    /**
     * No parameters are produced, so callers always get null and must carry the DH parameters with
     * the key.
     */
    @Override
    protected AlgorithmParameters engineGetParameters() {
        if (ELGamalCipher.debug != null && this.debugEnabled) {
            ELGamalCipher.debug.entry(16384L, ELGamalCipher.debugSourceName, ELGamalCipher.strings[17]);
            ELGamalCipher.debug.exit(16384L, ELGamalCipher.debugSourceName, ELGamalCipher.strings[17], null);
        }
        return null;
    }
    
    /**
     * There is no IV; asking for one always throws a RuntimeException.
     */
    @Override
    protected byte[] engineGetIV() {
        if (ELGamalCipher.debug != null && this.debugEnabled) {
            ELGamalCipher.debug.entry(16384L, ELGamalCipher.debugSourceName, ELGamalCipher.strings[28]);
            ELGamalCipher.debug.text(16384L, ELGamalCipher.debugSourceName, ELGamalCipher.strings[28], ELGamalCipher.strings[27]);
            ELGamalCipher.debug.exit(16384L, ELGamalCipher.debugSourceName, ELGamalCipher.strings[28]);
        }
        throw new RuntimeException(ELGamalCipher.strings[27]);
    }
    
    @Override
    protected int engineGetOutputSize(final int inputLen) {
        if (ELGamalCipher.debug != null && this.debugEnabled) {
            ELGamalCipher.debug.entry(16384L, ELGamalCipher.debugSourceName, ELGamalCipher.strings[30], new Object[] { inputLen });
        }
        // Both engines null means engineInit has not succeeded yet.
        if (this.encrypter == null && this.decrypter == null) {
            if (ELGamalCipher.debug != null && this.debugEnabled) {
                ELGamalCipher.debug.text(16384L, ELGamalCipher.debugSourceName, ELGamalCipher.strings[30], ELGamalCipher.strings[12]);
                ELGamalCipher.debug.exit(16384L, ELGamalCipher.debugSourceName, ELGamalCipher.strings[30]);
            }
            throw new IllegalStateException(ELGamalCipher.strings[12]);
        }
        // Each block carries at most blockSize - 10 data bytes, because ten bytes are taken by the
        // header and the separator.
        if (inputLen + this.buffer.length > this.blockSize - 10) {
            // Two blocks cover A and the final block, plus one block per full data chunk. For
            // blockSize 128 and 300 pending bytes: 300 / 118 = 2, so 128 * 2 + 2 * 128 = 512.
            final int multiBlockSize = this.blockSize * 2 + (inputLen + this.buffer.length) / (this.blockSize - 10) * this.blockSize;
            if (ELGamalCipher.debug != null && this.debugEnabled) {
                ELGamalCipher.debug.exit(16384L, ELGamalCipher.debugSourceName, ELGamalCipher.strings[30], multiBlockSize);
            }
            return multiBlockSize;
        }
        // Input that fits in one chunk needs A plus one encrypted block, for example 256 bytes for
        // a 128-byte block size.
        final int singleBlockSize = this.blockSize * 2;
        if (ELGamalCipher.debug != null && this.debugEnabled) {
            ELGamalCipher.debug.exit(16384L, ELGamalCipher.debugSourceName, ELGamalCipher.strings[30], singleBlockSize);
        }
        return singleBlockSize;
    }
    
    /**
     * Returns 0 until engineInit has set the block size from p.
     */
    @Override
    protected int engineGetBlockSize() {
        if (ELGamalCipher.debug != null && this.debugEnabled) {
            ELGamalCipher.debug.entry(16384L, ELGamalCipher.debugSourceName, ELGamalCipher.strings[25]);
            ELGamalCipher.debug.exit(16384L, ELGamalCipher.debugSourceName, ELGamalCipher.strings[25], this.blockSize);
        }
        return this.blockSize;
    }
    
    @Override
    protected void engineSetPadding(final String padding) throws NoSuchPaddingException {
        if (ELGamalCipher.debug != null && this.debugEnabled) {
            ELGamalCipher.debug.entry(16384L, ELGamalCipher.debugSourceName, ELGamalCipher.strings[19], new Object[] { padding });
            ELGamalCipher.debug.exit(16384L, ELGamalCipher.debugSourceName, ELGamalCipher.strings[19], padding);
        }
        // Only one padding name, compared case-insensitively, is accepted; anything else throws
        // NoSuchPaddingException.
        if (padding.equalsIgnoreCase(ELGamalCipher.strings[18])) {
            this.paddingMode = 0;
            return;
        }
        final NoSuchPaddingException ex = new NoSuchPaddingException(ELGamalCipher.strings[20] + padding + ELGamalCipher.strings[14]);
        if (ELGamalCipher.debug != null && this.debugEnabled) {
            ELGamalCipher.debug.text(16384L, ELGamalCipher.debugSourceName, ELGamalCipher.strings[19], ELGamalCipher.strings[20] + padding + ELGamalCipher.strings[14]);
            ELGamalCipher.debug.exception(16384L, ELGamalCipher.debugSourceName, ELGamalCipher.strings[19], ex);
            ELGamalCipher.debug.exit(16384L, ELGamalCipher.debugSourceName, ELGamalCipher.strings[19]);
        }
        throw ex;
    }
    
    @Override
    protected void engineSetMode(final String mode) throws NoSuchAlgorithmException {
        if (ELGamalCipher.debug != null && this.debugEnabled) {
            ELGamalCipher.debug.entry(16384L, ELGamalCipher.debugSourceName, ELGamalCipher.strings[16], new Object[] { mode });
        }
        // A single space, an empty string or the one named mode are accepted, and none of them
        // changes any state.
        if (mode != null && (mode.equals(" ") || mode.equals("") || mode.equals(ELGamalCipher.strings[13]))) {
            if (ELGamalCipher.debug != null && this.debugEnabled) {
                ELGamalCipher.debug.exit(16384L, ELGamalCipher.debugSourceName, ELGamalCipher.strings[16]);
            }
            return;
        }
        // A null mode falls through both checks and is accepted silently; any other string throws
        // NoSuchAlgorithmException.
        if (mode != null) {
            final NoSuchAlgorithmException ex = new NoSuchAlgorithmException(ELGamalCipher.strings[15] + mode + ELGamalCipher.strings[14]);
            if (ELGamalCipher.debug != null && this.debugEnabled) {
                ELGamalCipher.debug.text(16384L, ELGamalCipher.debugSourceName, ELGamalCipher.strings[16], ELGamalCipher.strings[15] + mode + ELGamalCipher.strings[14]);
                ELGamalCipher.debug.exception(16384L, ELGamalCipher.debugSourceName, ELGamalCipher.strings[16], ex);
                ELGamalCipher.debug.exit(16384L, ELGamalCipher.debugSourceName, ELGamalCipher.strings[16]);
            }
            throw ex;
        }
    }
    
    @Override
    protected int engineUpdate(final byte[] input, final int inputOffset, final int inputLen, final byte[] output, final int outputOffset) throws ShortBufferException {
        if (ELGamalCipher.debug != null && this.debugEnabled) {
            ELGamalCipher.debug.entry(16384L, ELGamalCipher.debugSourceName, ELGamalCipher.strings[22], new Object[] { input, inputOffset, inputLen, output, outputOffset });
        }
        // The buffer and A are captured first so that a too-small output array can roll back the
        // work of the inner engineUpdate and leave the cipher as it was before this call.
        final byte[] bufferBefore = this.buffer;
        final byte[] ephemeralABefore = this.ephemeralA;
        final byte[] result = this.engineUpdate(input, inputOffset, inputLen);
        // When no complete block was ready the input stays buffered and nothing is written to the
        // output.
        if (result == null || result.length == 0) {
            return 0;
        }
        // Restoring the old buffer, which does not yet include this input, lets the caller retry
        // with the same input and a larger output array.
        if (result.length > output.length - outputOffset) {
            this.buffer = bufferBefore;
            this.ephemeralA = ephemeralABefore;
            if (ELGamalCipher.debug != null && this.debugEnabled) {
                ELGamalCipher.debug.text(16384L, ELGamalCipher.debugSourceName, ELGamalCipher.strings[22], ELGamalCipher.strings[21] + (output.length - outputOffset) + ELGamalCipher.strings[24] + result.length);
                ELGamalCipher.debug.exit(16384L, ELGamalCipher.debugSourceName, ELGamalCipher.strings[22]);
            }
            throw new ShortBufferException(ELGamalCipher.strings[21] + (output.length - outputOffset) + ELGamalCipher.strings[24] + result.length + ELGamalCipher.strings[23]);
        }
        System.arraycopy(result, 0, output, outputOffset, result.length);
        if (ELGamalCipher.debug != null && this.debugEnabled) {
            ELGamalCipher.debug.exit(16384L, ELGamalCipher.debugSourceName, ELGamalCipher.strings[22], result.length);
        }
        return result.length;
    }
    
    /**
     * Returns only the output for blocks completed so far; bytes short of a full block remain in
     * the buffer for later calls or doFinal.
     */
    @Override
    protected byte[] engineUpdate(final byte[] input, final int inputOffset, final int inputLen) {
        if (ELGamalCipher.debug != null && this.debugEnabled) {
            ELGamalCipher.debug.entry(16384L, ELGamalCipher.debugSourceName, ELGamalCipher.strings[22], new Object[] { input, inputOffset, inputLen });
        }
        if (this.encrypter == null && this.decrypter == null) {
            if (ELGamalCipher.debug != null && this.debugEnabled) {
                ELGamalCipher.debug.text(16384L, ELGamalCipher.debugSourceName, ELGamalCipher.strings[22], ELGamalCipher.strings[12]);
                ELGamalCipher.debug.exit(16384L, ELGamalCipher.debugSourceName, ELGamalCipher.strings[22]);
            }
            throw new IllegalStateException(ELGamalCipher.strings[12]);
        }
        // The input range is copied out, so processBlocks never holds on to the caller's array.
        final byte[] processed = this.processBlocks(ByteArrays.copyRange(input, inputOffset, inputLen));
        if (ELGamalCipher.debug != null && this.debugEnabled) {
            ELGamalCipher.debug.exit(16384L, ELGamalCipher.debugSourceName, ELGamalCipher.strings[22]);
        }
        return processed;
    }
    
    /**
     * Like the array-output engineUpdate, this snapshots the state before finishing, because the
     * inner doFinal clears buffer and A. A ShortBufferException then restores the unfinished
     * message so doFinal can be repeated.
     */
    @Override
    protected int engineDoFinal(final byte[] input, final int inputOffset, final int inputLen, final byte[] output, final int outputOffset) throws IllegalBlockSizeException, ShortBufferException, BadPaddingException {
        if (ELGamalCipher.debug != null && this.debugEnabled) {
            ELGamalCipher.debug.entry(16384L, ELGamalCipher.debugSourceName, ELGamalCipher.strings[11], new Object[] { input, inputOffset, inputLen, output, outputOffset });
        }
        final byte[] bufferBefore = this.buffer;
        final byte[] ephemeralABefore = this.ephemeralA;
        final byte[] result = this.engineDoFinal(input, inputOffset, inputLen);
        if (result.length > output.length - outputOffset) {
            this.buffer = bufferBefore;
            this.ephemeralA = ephemeralABefore;
            if (ELGamalCipher.debug != null && this.debugEnabled) {
                ELGamalCipher.debug.text(16384L, ELGamalCipher.debugSourceName, ELGamalCipher.strings[11], ELGamalCipher.strings[21] + (output.length - outputOffset) + ELGamalCipher.strings[24] + result.length);
                ELGamalCipher.debug.exit(16384L, ELGamalCipher.debugSourceName, ELGamalCipher.strings[11]);
            }
            throw new ShortBufferException(ELGamalCipher.strings[21] + (output.length - outputOffset) + ELGamalCipher.strings[24] + result.length + ELGamalCipher.strings[23]);
        }
        System.arraycopy(result, 0, output, outputOffset, result.length);
        if (ELGamalCipher.debug != null && this.debugEnabled) {
            ELGamalCipher.debug.exit(16384L, ELGamalCipher.debugSourceName, ELGamalCipher.strings[11], result.length);
        }
        return result.length;
    }
    
    @Override
    protected byte[] engineDoFinal(final byte[] input, final int inputOffset, final int inputLen) throws IllegalBlockSizeException, BadPaddingException {
        if (ELGamalCipher.debug != null && this.debugEnabled) {
            ELGamalCipher.debug.entry(16384L, ELGamalCipher.debugSourceName, ELGamalCipher.strings[11], new Object[] { input, inputOffset, inputLen });
        }
        if (this.encrypter == null && this.decrypter == null) {
            if (ELGamalCipher.debug != null && this.debugEnabled) {
                ELGamalCipher.debug.text(16384L, ELGamalCipher.debugSourceName, ELGamalCipher.strings[11], ELGamalCipher.strings[12]);
                ELGamalCipher.debug.exit(16384L, ELGamalCipher.debugSourceName, ELGamalCipher.strings[11]);
            }
            throw new IllegalStateException(ELGamalCipher.strings[12]);
        }
        // With input, it is first run through engineUpdate, which in encrypt mode also creates and
        // emits A. So doFinal on an empty array with no prior input still yields A plus one padded
        // block.
        if (input != null) {
            final byte[] updated = this.engineUpdate(input, inputOffset, inputLen);
            final byte[] finishBlock = this.finishBlock();
            // Clearing A and the buffer after the final block lets the same instance start a new
            // message with the same key; the next encryption generates a fresh A.
            this.ephemeralA = null;
            this.buffer = new byte[0];
            if (ELGamalCipher.debug != null && this.debugEnabled) {
                ELGamalCipher.debug.exit(16384L, ELGamalCipher.debugSourceName, ELGamalCipher.strings[11]);
            }
            return ByteArrays.concat(updated, finishBlock);
        }
        // With a null input and nothing buffered, finishBlock returns an empty array, so the
        // result is empty and no A is emitted.
        final byte[] finishBlock2 = this.finishBlock();
        this.ephemeralA = null;
        this.buffer = new byte[0];
        if (ELGamalCipher.debug != null && this.debugEnabled) {
            ELGamalCipher.debug.exit(16384L, ELGamalCipher.debugSourceName, ELGamalCipher.strings[11]);
        }
        return finishBlock2;
    }
    
    /**
     * Appends data to the buffer and turns every block that is certainly not the last into output.
     * Encryption holds back up to blockSize - 10 bytes, and decryption holds back the final
     * ciphertext block, so that finishBlock can handle the padding of the last block.
     */
    private byte[] processBlocks(final byte[] data) {
        if (ELGamalCipher.debug != null && this.debugEnabled) {
            ELGamalCipher.debug.entry(16384L, ELGamalCipher.debugSourceName, ELGamalCipher.strings[31], new Object[] { data });
        }
        byte[] ciphertext = new byte[0];
        byte[] plaintext = new byte[0];
        final byte[] scratch = new byte[0];
        // One-byte array reused to draw padding bytes one at a time.
        final byte[] rndArray1 = new byte[] { 0 };
        try {
            // A random source is created here only when init was given none; a failure is reported
            // to the trace only.
            if (this.random == null) {
                this.random = SecureRandom.getInstance(ELGamalCipher.strings[3], ELGamalCipher.strings[4]);
            }
        }
        catch (Exception ex) {
            if (ELGamalCipher.debug != null && this.debugEnabled) {
                ELGamalCipher.debug.exit(16384L, ELGamalCipher.debugSourceName, ELGamalCipher.strings[31]);
                ELGamalCipher.debug.exception(16384L, ELGamalCipher.debugSourceName, ELGamalCipher.strings[31], ex);
            }
        }
        this.buffer = ByteArrays.concat(this.buffer, data);
        if (this.opMode == Cipher.ENCRYPT_MODE) {
            // A is generated once per message, at the first call, and placed ahead of any
            // encrypted block in the output.
            if (this.ephemeralA == null) {
                this.ephemeralA = this.encrypter.calculateA();
                int i = 0;
                // calculateA is repeated until its encoding is exactly blockSize bytes, because
                // the decryptor splits off A by that fixed length.
                while (this.ephemeralA.length != this.blockSize) {
                    if (ELGamalCipher.debug != null && this.debugEnabled) {
                        ELGamalCipher.debug.text(16384L, ELGamalCipher.debugSourceName, ELGamalCipher.strings[31], ELGamalCipher.strings[33] + i++);
                    }
                    this.ephemeralA = this.encrypter.calculateA();
                }
                ciphertext = ByteArrays.concat(ciphertext, this.ephemeralA);
            }
            if (ELGamalCipher.debug != null && this.debugEnabled) {
                ELGamalCipher.debug.text(16384L, ELGamalCipher.debugSourceName, ELGamalCipher.strings[31], ELGamalCipher.strings[32]);
            }
            // The strict comparison keeps a chunk of exactly blockSize - 10 bytes buffered. For
            // blockSize 128, 236 buffered bytes yield one block here and leave 118 for
            // finishBlock.
            while (this.buffer.length > this.blockSize - 10) {
                // block layout: 0x00, 0x02, seven non-zero random bytes, 0x00, data
                final byte[] block = new byte[this.blockSize];
                int pos = 0;
                block[pos++] = 0;
                block[pos++] = 2;
                // Positions 2 to 8 get seven random bytes, redrawn while zero, so the first zero
                // after the header is always the separator at position 9.
                for (; pos < 9; ++pos) {
                    do {
                        this.random.nextBytes(rndArray1);
                    } while (rndArray1[0] == 0);
                    block[pos] = rndArray1[0];
                }
                block[pos++] = 0;
                int srcIndex = 0;
                // The remaining blockSize - 10 positions are filled straight from the front of the
                // buffer; the loop condition guarantees that many bytes exist.
                for (; pos < this.blockSize; ++pos) {
                    block[pos] = this.buffer[srcIndex];
                    ++srcIndex;
                }
                ciphertext = ByteArrays.concat(ciphertext, this.encrypter.encrypt(block));
                // Drops the consumed bytes from the front; srcIndex equals blockSize - 10 here.
                this.buffer = ByteArrays.copyRange(this.buffer, srcIndex, this.buffer.length - srcIndex);
            }
            if (ELGamalCipher.debug != null && this.debugEnabled) {
                ELGamalCipher.debug.exit(16384L, ELGamalCipher.debugSourceName, ELGamalCipher.strings[31]);
            }
            return ciphertext;
        }
        // Strictly greater keeps at least one ciphertext block buffered, so the last block, and
        // for a one-block message the lone A block, is always left to finishBlock.
        while (this.buffer.length > this.blockSize) {
            // The first blockSize bytes of the ciphertext are A; they give no plaintext and are
            // not decrypted.
            if (this.ephemeralA == null) {
                // the first block of the ciphertext carries A
                this.ephemeralA = ByteArrays.copyRange(this.buffer, 0, this.blockSize);
                this.decrypter.setA(this.ephemeralA);
                this.buffer = ByteArrays.copyRange(this.buffer, this.blockSize, this.buffer.length - this.blockSize);
            }
            else {
                final byte[] cipherBlock = ByteArrays.copyRange(this.buffer, 0, this.blockSize);
                final byte[] decrypted = this.decrypter.decrypt(cipherBlock);
                // Scans for the separator zero after the two-byte header; pos ends at blockSize if
                // none is found.
                int pos = 2;
                while (pos < decrypted.length && decrypted[pos] != 0) {
                    ++pos;
                }
                // A block is accepted only if it is full length, starts with 0x00 0x02 and
                // contains a separator. Otherwise a RuntimeException is thrown, not
                // BadPaddingException.
                if (decrypted.length != this.blockSize || decrypted[0] != 0 || decrypted[1] != 2 || pos == this.blockSize) {
                    throw new RuntimeException(ELGamalCipher.strings[0]);
                }
                // Skips the separator, so the plaintext is everything after the first zero past
                // the header.
                ++pos;
                plaintext = ByteArrays.concat(plaintext, ByteArrays.copyRange(decrypted, pos, this.blockSize - pos));
                this.buffer = ByteArrays.copyRange(this.buffer, this.blockSize, this.buffer.length - this.blockSize);
            }
        }
        if (ELGamalCipher.debug != null && this.debugEnabled) {
            ELGamalCipher.debug.exit(16384L, ELGamalCipher.debugSourceName, ELGamalCipher.strings[31]);
        }
        return plaintext;
    }
    
    /**
     * Turns the remaining buffer into the last output block. In encrypt mode it pads and encrypts
     * what is left; in decrypt mode it takes A if still missing, decrypts the rest and strips the
     * padding, signalling bad padding with BadPaddingException.
     */
    private byte[] finishBlock() throws IllegalBlockSizeException, BadPaddingException {
        if (ELGamalCipher.debug != null && this.debugEnabled) {
            ELGamalCipher.debug.entry(16384L, ELGamalCipher.debugSourceName, ELGamalCipher.strings[1]);
        }
        try {
            if (this.random == null) {
                this.random = SecureRandom.getInstance(ELGamalCipher.strings[3], ELGamalCipher.strings[4]);
            }
        }
        catch (Exception ex) {
            if (ELGamalCipher.debug != null && this.debugEnabled) {
                ELGamalCipher.debug.exit(16384L, ELGamalCipher.debugSourceName, ELGamalCipher.strings[1]);
                ELGamalCipher.debug.exception(16384L, ELGamalCipher.debugSourceName, ELGamalCipher.strings[1], ex);
            }
        }
        // No A and no buffered bytes means nothing was ever fed in, so there is no block to
        // produce.
        if (this.ephemeralA == null && this.buffer.length == 0) {
            if (ELGamalCipher.debug != null && this.debugEnabled) {
                ELGamalCipher.debug.text(16384L, ELGamalCipher.debugSourceName, ELGamalCipher.strings[1], ELGamalCipher.strings[2]);
                ELGamalCipher.debug.exit(16384L, ELGamalCipher.debugSourceName, ELGamalCipher.strings[1]);
            }
            return new byte[0];
        }
        // One-byte array and a zeroed block, reused by both the encrypt and decrypt branches
        // below.
        final byte[] rndArray1 = { 0 };
        final byte[] block = new byte[this.blockSize];
        if (this.opMode == Cipher.ENCRYPT_MODE) {
            // pad the remaining data to a full block: 0x00, 0x02, non-zero random bytes, 0x00, data
            int pos = 0;
            block[pos++] = 0;
            block[pos++] = 2;
            // The padding fills exactly up to the separator so the data ends at the last position.
            // With blockSize 128 and 50 bytes left, positions 2 to 76 are random, the zero is at
            // 77 and data fills 78 to 127. An empty buffer gives random bytes up to blockSize - 2
            // and a trailing zero.
            for (; pos < this.blockSize - this.buffer.length - 1; ++pos) {
                do {
                    this.random.nextBytes(rndArray1);
                } while (rndArray1[0] == 0);
                block[pos] = rndArray1[0];
            }
            block[pos++] = 0;
            int srcIndex = 0;
            for (; pos < this.blockSize; ++pos) {
                block[pos] = this.buffer[srcIndex];
                ++srcIndex;
            }
            // The buffer is emptied before encrypting; engineDoFinal then also clears A.
            this.buffer = new byte[0];
            final byte[] encrypted = this.encrypter.encrypt(block);
            if (ELGamalCipher.debug != null && this.debugEnabled) {
                ELGamalCipher.debug.exit(16384L, ELGamalCipher.debugSourceName, ELGamalCipher.strings[1]);
            }
            return encrypted;
        }
        // If processBlocks never split off A, the whole message is at most one block long; fewer
        // than blockSize bytes cannot even hold A, so a RuntimeException is thrown.
        if (this.ephemeralA == null) {
            if (this.buffer.length < this.blockSize) {
                if (ELGamalCipher.debug != null && this.debugEnabled) {
                    ELGamalCipher.debug.text(16384L, ELGamalCipher.debugSourceName, ELGamalCipher.strings[1], ELGamalCipher.strings[0]);
                    ELGamalCipher.debug.exit(16384L, ELGamalCipher.debugSourceName, ELGamalCipher.strings[1]);
                }
                throw new RuntimeException(ELGamalCipher.strings[0]);
            }
            this.ephemeralA = ByteArrays.copyRange(this.buffer, 0, this.blockSize);
            this.decrypter.setA(this.ephemeralA);
            this.buffer = ByteArrays.copyRange(this.buffer, this.blockSize, this.buffer.length - this.blockSize);
        }
        // Whatever follows A, whether a full block or fewer or no bytes, is passed to the
        // decryptor as the final ciphertext block.
        final byte[] cipherBlock = ByteArrays.copyRange(this.buffer, 0, this.buffer.length);
        final byte[] decrypted = this.decrypter.decrypt(cipherBlock);
        // The recovered block must be exactly blockSize bytes and start with 0x00 0x02, or
        // BadPaddingException is thrown.
        if (decrypted.length != this.blockSize || decrypted[0] != 0 || decrypted[1] != 2) {
            if (ELGamalCipher.debug != null && this.debugEnabled) {
                ELGamalCipher.debug.text(16384L, ELGamalCipher.debugSourceName, ELGamalCipher.strings[1], ELGamalCipher.strings[0]);
                ELGamalCipher.debug.exit(16384L, ELGamalCipher.debugSourceName, ELGamalCipher.strings[1]);
            }
            throw new BadPaddingException(ELGamalCipher.strings[0]);
        }
        // Finds the separator after the header; pos stops at blockSize if none exists.
        int pos = 2;
        while (pos < this.blockSize && decrypted[pos] != 0) {
            ++pos;
        }
        // Data begins just after the separator. A zero in the last position gives dataStart equal
        // to blockSize and an empty result, while no zero at all gives blockSize + 1.
        final int dataStart = pos + 1;
        this.buffer = new byte[0];
        // dataStart beyond blockSize means no separator was found, which is treated as bad
        // padding.
        if (this.blockSize < dataStart) {
            if (ELGamalCipher.debug != null && this.debugEnabled) {
                ELGamalCipher.debug.text(16384L, ELGamalCipher.debugSourceName, ELGamalCipher.strings[1], ELGamalCipher.strings[0]);
                ELGamalCipher.debug.exit(16384L, ELGamalCipher.debugSourceName, ELGamalCipher.strings[1]);
            }
            throw new BadPaddingException(ELGamalCipher.strings[0]);
        }
        // Returns the bytes from dataStart to the end of the block, for example 50 bytes when the
        // separator is at 77 in a 128-byte block.
        final byte[] result = ByteArrays.copyRange(decrypted, dataStart, this.blockSize - dataStart);
        if (ELGamalCipher.debug != null && this.debugEnabled) {
            ELGamalCipher.debug.exit(16384L, ELGamalCipher.debugSourceName, ELGamalCipher.strings[1]);
        }
        return result;
    }
    
    // string table entries are stored masked and unmasked when the class loads
    private static char[] prepare(final String s) {
        // Only one-character strings get an extra XOR with 0x5f here; longer strings pass through
        // unchanged to decode.
        final char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x5f;
        }
        return chars;
    }
    
    /**
     * XORs each character in place with one of five masks picked by its index modulo 5, so the
     * pattern repeats every five characters. It then returns the interned result.
     */
    private static String decode(final char[] chars) {
        for (int i = 0; i < chars.length; ++i) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 116;
                    break;
                case 1:
                    mask = 55;
                    break;
                case 2:
                    mask = 111;
                    break;
                case 3:
                    mask = 4;
                    break;
                default:
                    mask = 95;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        // Interning makes equal decoded strings share one instance.
        return new String(chars).intern();
    }
    
    static {
        // The 34 entries are looked up by index for exception messages and trace method names
        // throughout the class.
        final String[] table = new String[34];
        table[0] = decode(prepare(""));
        table[1] = decode(prepare(""));
        table[2] = decode(prepare(""));
        table[3] = decode(prepare(""));
        table[4] = decode(prepare(""));
        table[5] = decode(prepare(""));
        table[6] = decode(prepare(""));
        table[7] = decode(prepare(""));
        table[8] = decode(prepare(""));
        table[9] = decode(prepare(""));
        table[10] = decode(prepare(""));
        table[11] = decode(prepare(""));
        table[12] = decode(prepare(""));
        table[13] = decode(prepare(""));
        table[14] = decode(prepare(""));
        table[15] = decode(prepare(""));
        table[16] = decode(prepare(""));
        table[17] = decode(prepare(""));
        table[18] = decode(prepare(""));
        table[19] = decode(prepare(""));
        table[20] = decode(prepare(""));
        table[21] = decode(prepare(""));
        table[22] = decode(prepare(""));
        table[23] = decode(prepare(""));
        table[24] = decode(prepare(""));
        table[25] = decode(prepare(""));
        table[26] = decode(prepare(""));
        table[27] = decode(prepare(""));
        table[28] = decode(prepare(""));
        table[29] = decode(prepare(""));
        table[30] = decode(prepare(""));
        table[31] = decode(prepare(""));
        table[32] = decode(prepare(""));
        table[33] = decode(prepare(""));
        strings = table;
        // A null Debug instance turns every trace call off, since each is guarded by a null check
        // on debug and the debugEnabled flag.
        ELGamalCipher.debug = Debug.getInstance(decode(prepare("")));
        ELGamalCipher.debugSourceName = decode(prepare(""));
    }
}
