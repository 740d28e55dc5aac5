/*
 * Implements the RC2 block cipher as a JCE CipherSpi with an 8-byte block, a choice of chaining
 * modes and optional padding. Each constructor creates an RC2Engine and wraps it in a mode object
 * that does the per-block work. This class picks that mode, adds or strips padding, and buffers
 * input that does not yet fill a feedback unit. Calls go: constructor, optional engineSetMode and
 * engineSetPadding, one engineInit overload to fix direction, key and IV, then engineUpdate calls
 * and an engineDoFinal that flushes and resets the buffer. Messages and names come from a string
 * table built once in the static initializer.
 */
package com.ibm.crypto.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;

/**
 * Each instance holds one mode object, one buffer and one direction flag, so a full init, update
 * and doFinal sequence must finish before another message starts on the same instance;
 * engineDoFinal clears the buffered state for reuse with the same key.
 */
public final class RC2
extends CipherSpi
implements CipherOptions {
    /**
     * Holds input that has not yet reached the mode. Sixteen bytes are enough because engineUpdate
     * leaves at most the held-back amount plus fewer than feedbackSize bytes here: 9 + 7 for CTS,
     * or 8 + 7 when decrypting with padding.
     */
    private byte[] buffer = null;
    /**
     * Bytes the mode handles per step. It is 8 for whole-block modes, and for CFB and OFB it is
     * the size parsed from the mode name, from 1 to 8. engineUpdate passes only multiples of it to
     * the mode.
     */
    private int feedbackSize = 0;
    /**
     * Count of valid bytes at the start of buffer; engineInit and engineDoFinal reset it to zero.
     */
    private int bufferedCount = 0;
    /**
     * Bytes that engineUpdate always leaves unprocessed so they reach the mode's final call. Only
     * CTS sets it, to 9, so more than one block of tail data is still buffered at doFinal.
     */
    private int reserveBytes = 0;
    /**
     * Used when feedbackSize is below 8: bytes left until the processed stream reaches the next
     * 8-byte boundary, where 8 means it sits exactly on one. Example: from 8, processing 3 bytes
     * leaves 5, and then processing 6 bytes gives 8 - (6 - 5) % 8 = 7.
     */
    private int padRemaining = 8;
    /**
     * Active padding scheme, or null when data is passed through unpadded.
     */
    private Padding padding = null;
    /**
     * Mode object that wraps blockCipher; every encrypt and decrypt goes through it.
     */
    private BlockCipher mode = null;
    /**
     * One of the MODE_ constants; it decides IV handling, the block-multiple check in cryptBlocks,
     * and which casts to FeedbackCipher are made.
     */
    private int modeId;
    /**
     * True after engineInit for decrypt or unwrap, except in CTR mode, which always runs the
     * encrypt path.
     */
    private boolean decrypting = false;
    private static final int MODE_ECB = 0;
    private static final int MODE_CBC = 1;
    private static final int MODE_CFB = 2;
    private static final int MODE_OFB = 3;
    private static final int MODE_PCBC = 4;
    private static final int MODE_CTR = 5;
    private static final int MODE_CTS = 6;
    /**
     * The single RC2Engine shared by whichever mode object is current, so changing mode keeps the
     * same engine.
     */
    private BlockCipher blockCipher;
    /**
     * Message and name table filled once by the static initializer. Every exception text and every
     * mode, padding and parameter name this class compares against is read from it by index.
     */
    private static final String[] decodedStrings;

    static {
        // Decodes the obfuscated message table.
        String[] strings = new String[38];
        String[] target = strings;
        int index = 0;
        String encoded = "";
        int phase = -1;
        // Each pass turns the current encoded text into one table entry. phase starts at -1, so
        // the default branch fills slot 0, then cases 0 through 35 fill slots 1 through 36, and
        // case 36 fills slot 37, publishes the array and leaves the loop.
        decode:
        while (true) {
            String current = encoded;
            int step = phase;
            char[] chars = current.toCharArray();
            int length = chars.length;
            char[] work = chars;
            for (int i = 0; length > i; ++i) {
                char[] slot = work;
                int pos = i;
                char c = slot[pos];
                int mask;
                // Each character is XORed with one of five masks, chosen by its position modulo 5;
                // XOR with the same mask reverses itself.
                switch (i % 5) {
                    case 0: {
                        mask = (int)'s';
                        break;
                    }
                    case 1: {
                        mask = 2;
                        break;
                    }
                    case 2: {
                        mask = 126;
                        break;
                    }
                    case 3: {
                        mask = 26;
                        break;
                    }
                    default: {
                        mask = 67;
                    }
                }
                slot[pos] = (char)(c ^ mask);
            }
            // Interning lets the decoded text share the pooled instance of any equal string.
            String decoded = new String(work).intern();
            int decodedLength = length;
            switch (step) {
                case 0: {
                    target[index = 1] = decoded;
                    target = strings;
                    index = 2;
                    encoded = "";
                    phase = 1;
                    break;
                }
                case 1: {
                    target[index = 2] = decoded;
                    target = strings;
                    index = 3;
                    encoded = "";
                    phase = 2;
                    break;
                }
                case 2: {
                    target[index = 3] = decoded;
                    target = strings;
                    index = 4;
                    encoded = "";
                    phase = 3;
                    break;
                }
                case 3: {
                    target[index = 4] = decoded;
                    target = strings;
                    index = 5;
                    encoded = "";
                    phase = 4;
                    break;
                }
                case 4: {
                    target[index = 5] = decoded;
                    target = strings;
                    index = 6;
                    encoded = "";
                    phase = 5;
                    break;
                }
                case 5: {
                    target[index = 6] = decoded;
                    target = strings;
                    index = 7;
                    encoded = "";
                    phase = 6;
                    break;
                }
                case 6: {
                    target[index = 7] = decoded;
                    target = strings;
                    index = 8;
                    encoded = "";
                    phase = 7;
                    break;
                }
                case 7: {
                    target[index = 8] = decoded;
                    target = strings;
                    index = 9;
                    encoded = "";
                    phase = 8;
                    break;
                }
                case 8: {
                    target[index = 9] = decoded;
                    target = strings;
                    index = 10;
                    encoded = "";
                    phase = 9;
                    break;
                }
                case 9: {
                    target[index = 10] = decoded;
                    target = strings;
                    index = 11;
                    encoded = "";
                    phase = 10;
                    break;
                }
                case 10: {
                    target[index = 11] = decoded;
                    target = strings;
                    index = 12;
                    encoded = "";
                    phase = 11;
                    break;
                }
                case 11: {
                    target[index = 12] = decoded;
                    target = strings;
                    index = 13;
                    encoded = "";
                    phase = 12;
                    break;
                }
                case 12: {
                    target[index = 13] = decoded;
                    target = strings;
                    index = 14;
                    encoded = "";
                    phase = 13;
                    break;
                }
                case 13: {
                    target[index = 14] = decoded;
                    target = strings;
                    index = 15;
                    encoded = "";
                    phase = 14;
                    break;
                }
                case 14: {
                    target[index = 15] = decoded;
                    target = strings;
                    index = 16;
                    encoded = "";
                    phase = 15;
                    break;
                }
                case 15: {
                    target[index = 16] = decoded;
                    target = strings;
                    index = 17;
                    encoded = "";
                    phase = 16;
                    break;
                }
                case 16: {
                    target[index = 17] = decoded;
                    target = strings;
                    index = 18;
                    encoded = "";
                    phase = 17;
                    break;
                }
                case 17: {
                    target[index = 18] = decoded;
                    target = strings;
                    index = 19;
                    encoded = "";
                    phase = 18;
                    break;
                }
                case 18: {
                    target[index = 19] = decoded;
                    target = strings;
                    index = 20;
                    encoded = "";
                    phase = 19;
                    break;
                }
                case 19: {
                    target[index = 20] = decoded;
                    target = strings;
                    index = 21;
                    encoded = "";
                    phase = 20;
                    break;
                }
                case 20: {
                    target[index = 21] = decoded;
                    target = strings;
                    index = 22;
                    encoded = "";
                    phase = 21;
                    break;
                }
                case 21: {
                    target[index = 22] = decoded;
                    target = strings;
                    index = 23;
                    encoded = "";
                    phase = 22;
                    break;
                }
                case 22: {
                    target[index = 23] = decoded;
                    target = strings;
                    index = 24;
                    encoded = "";
                    phase = 23;
                    break;
                }
                case 23: {
                    target[index = 24] = decoded;
                    target = strings;
                    index = 25;
                    encoded = "";
                    phase = 24;
                    break;
                }
                case 24: {
                    target[index = 25] = decoded;
                    target = strings;
                    index = 26;
                    encoded = "";
                    phase = 25;
                    break;
                }
                case 25: {
                    target[index = 26] = decoded;
                    target = strings;
                    index = 27;
                    encoded = "";
                    phase = 26;
                    break;
                }
                case 26: {
                    target[index = 27] = decoded;
                    target = strings;
                    index = 28;
                    encoded = "";
                    phase = 27;
                    break;
                }
                case 27: {
                    target[index = 28] = decoded;
                    target = strings;
                    index = 29;
                    encoded = "";
                    phase = 28;
                    break;
                }
                case 28: {
                    target[index = 29] = decoded;
                    target = strings;
                    index = 30;
                    encoded = "";
                    phase = 29;
                    break;
                }
                case 29: {
                    target[index = 30] = decoded;
                    target = strings;
                    index = 31;
                    encoded = "";
                    phase = 30;
                    break;
                }
                case 30: {
                    target[index = 31] = decoded;
                    target = strings;
                    index = 32;
                    encoded = "";
                    phase = 31;
                    break;
                }
                case 31: {
                    target[index = 32] = decoded;
                    target = strings;
                    index = 33;
                    encoded = "";
                    phase = 32;
                    break;
                }
                case 32: {
                    target[index = 33] = decoded;
                    target = strings;
                    index = 34;
                    encoded = "";
                    phase = 33;
                    break;
                }
                case 33: {
                    target[index = 34] = decoded;
                    target = strings;
                    index = 35;
                    encoded = "";
                    phase = 34;
                    break;
                }
                case 34: {
                    target[index = 35] = decoded;
                    target = strings;
                    index = 36;
                    encoded = "";
                    phase = 35;
                    break;
                }
                case 35: {
                    target[index = 36] = decoded;
                    target = strings;
                    index = 37;
                    encoded = "";
                    phase = 36;
                    break;
                }
                // Last step: slot 37 is the final entry of the 38-slot array, so the table is
                // assigned to decodedStrings only once it is complete.
                case 36: {
                    target[index = 37] = decoded;
                    decodedStrings = strings;
                    break decode;
                }
                // Runs only on the first pass, when phase is -1: it stores slot 0 and sets up the
                // cases that follow.
                default: {
                    target[index] = decoded;
                    target = strings;
                    index = 1;
                    encoded = "";
                    phase = 0;
                }
            }
        }
    }

    /**
     * Builds the default cipher: ECB with PKCS5Padding and an 8-byte feedback size. The class must
     * pass IBMJCE.isVerified before any state is set up.
     */
    public RC2() {
        if (!IBMJCE.isVerified(this.getClass())) {
            throw new SecurityException(decodedStrings[2]);
        }
        // A NoSuchAlgorithmException here is swallowed, so construction still returns an instance.
        try {
            this.createBlockCipher();
            this.feedbackSize = 8;
            this.buffer = new byte[16];
            this.modeId = MODE_ECB;
            EcbModeCipher ecb2 = new EcbModeCipher();
            ecb2.setCipher(this.blockCipher);
            this.mode = ecb2;
            this.padding = new PKCS5Padding();
        }
        catch (NoSuchAlgorithmException noSuchAlgorithmException) {
        }
    }

    /**
     * Builds a cipher from mode and padding names. The mode is set before the padding because
     * engineSetPadding reads modeId to reject padding for CTR and CTS. A name equal to table entry
     * 0 selects ECB directly; a padding name equal to entry 1 installs PKCS5Padding directly; any
     * other name goes through the engine setters and can throw their exceptions.
     */
    public RC2(String modeName, String paddingName) throws NoSuchAlgorithmException, NoSuchPaddingException {
        if (!IBMJCE.isVerified(this.getClass())) {
            throw new SecurityException(decodedStrings[2]);
        }
        this.createBlockCipher();
        this.feedbackSize = 8;
        this.buffer = new byte[16];
        if (modeName.equalsIgnoreCase(decodedStrings[0])) {
            this.modeId = MODE_ECB;
            EcbModeCipher ecb2 = new EcbModeCipher();
            ecb2.setCipher(this.blockCipher);
            this.mode = ecb2;
        } else {
            this.engineSetMode(modeName);
        }
        if (paddingName.equalsIgnoreCase(decodedStrings[1])) {
            this.padding = new PKCS5Padding();
        } else {
            this.engineSetPadding(paddingName);
        }
    }

    private void createBlockCipher() {
        this.blockCipher = new RC2Engine();
    }

    @Override
    protected void engineSetMode(String modeName) throws NoSuchAlgorithmException {
        if (modeName == null) {
            throw new NoSuchAlgorithmException(decodedStrings[33]);
        }
        String upperName = modeName.toUpperCase(Locale.ENGLISH);
        if (upperName.equals(decodedStrings[0])) {
            return;
        }
        if (upperName.equals(decodedStrings[34])) {
            this.modeId = MODE_CBC;
            CBCMode cbcMode = new CBCMode();
            cbcMode.setCipher(this.blockCipher);
            this.mode = cbcMode;
        } else if (upperName.equals(decodedStrings[4])) {
            // CTS clears padding, because it handles partial final blocks itself, and holds back 9
            // bytes in engineUpdate so the final call gets the tail it needs.
            this.modeId = MODE_CTS;
            this.mode = new CTSMode(this.blockCipher);
            this.reserveBytes = 9;
            this.padding = null;
        } else if (upperName.startsWith(decodedStrings[32])) {
            this.modeId = MODE_CFB;
            // The suffix after the prefix fixes the CFB feedback size in bytes; with no suffix the
            // size stays 8.
            this.feedbackSize = RC2.parseFeedbackBits(modeName, decodedStrings[32].length(), 8);
            CfbMode cfbMode = new CfbMode(this.feedbackSize);
            cfbMode.setCipher(this.blockCipher);
            this.mode = cfbMode;
        } else if (upperName.startsWith(decodedStrings[37])) {
            this.modeId = MODE_OFB;
            this.feedbackSize = RC2.parseFeedbackBits(modeName, decodedStrings[37].length(), 8);
            OFBMode ofbMode = new OFBMode(this.feedbackSize);
            ofbMode.setCipher(this.blockCipher);
            this.mode = ofbMode;
        } else if (upperName.equals(decodedStrings[36])) {
            this.modeId = MODE_PCBC;
            PCBCMode pcbcMode = new PCBCMode();
            pcbcMode.setCipher(this.blockCipher);
            this.mode = pcbcMode;
        } else if (upperName.equals(decodedStrings[7])) {
            this.modeId = MODE_CTR;
            CtrMode ctrMode = new CtrMode();
            ctrMode.setCipher(this.blockCipher);
            this.mode = ctrMode;
        } else {
            throw new NoSuchAlgorithmException(decodedStrings[31] + modeName + decodedStrings[35]);
        }
    }

    /**
     * Turns a mode-name suffix given in bits into a size in bytes. With no suffix, defaultSize is
     * returned. A suffix of 16 gives 2. A non-numeric suffix throws, as does 12 (not a multiple of
     * 8), 0 or a negative value, and 72, because 9 bytes is more than defaultSize.
     */
    private static int parseFeedbackBits(String modeName, int prefixLength, int defaultSize) throws NoSuchAlgorithmException {
        int size = defaultSize;
        if (modeName.length() > prefixLength) {
            int bits;
            try {
                bits = Integer.valueOf(modeName.substring(prefixLength));
                // The shift by 3 divides by 8 to turn bits into bytes; it runs before the validity
                // checks below, which reject any value that did not divide evenly.
                size = bits >> 3;
            }
            catch (NumberFormatException numberFormatException) {
                throw new NoSuchAlgorithmException(decodedStrings[22] + modeName + decodedStrings[6]);
            }
            int remainder = bits % 8;
            if (bits <= 0 || remainder != 0 || size > defaultSize) {
                throw new NoSuchAlgorithmException(decodedStrings[21] + modeName);
            }
        }
        return size;
    }

    @Override
    protected void engineSetPadding(String paddingName) throws NoSuchPaddingException {
        if (paddingName == null) {
            throw new NoSuchPaddingException(decodedStrings[5]);
        }
        if (paddingName.equalsIgnoreCase(decodedStrings[11])) {
            this.padding = null;
        } else if (paddingName.equalsIgnoreCase(decodedStrings[9])) {
            this.padding = new ISO10126Padding(8);
        } else if (paddingName.equalsIgnoreCase(decodedStrings[1])) {
            if (this.mode != null && (this.modeId == MODE_CTR || this.modeId == MODE_CTS)) {
                this.padding = null;
                throw new NoSuchPaddingException((this.modeId == MODE_CTR ? decodedStrings[7] : decodedStrings[4]) + decodedStrings[10]);
            }
        } else {
            throw new NoSuchPaddingException(decodedStrings[8] + paddingName + decodedStrings[6]);
        }
    }

    @Override
    protected int engineGetBlockSize() {
        // RC2 always uses 8-byte blocks, whatever the mode or feedback size.
        return 8;
    }

    @Override
    protected int engineGetOutputSize(int length) {
        int result;
        length += this.bufferedCount;
        if (this.padding == null) {
            result = length;
        } else if (this.decrypting) {
            result = length;
        } else if (this.feedbackSize != 8) {
            result = length < this.padRemaining ? this.padRemaining : length + 8 - (length - this.padRemaining) % 8;
        } else {
            result = length + this.padding.padLength(length);
        }
        return result;
    }

    @Override
    protected byte[] engineGetIV() {
        byte[] iv;
        if (this.modeId == MODE_ECB) {
            iv = null;
        } else {
            iv = ((FeedbackCipher)this.mode).getIV();
        }
        return iv;
    }

    /**
     * Effective key bits come from the RC2Engine inside blockCipher; engineGetParameters places
     * them in the RC2ParameterSpec.
     */
    protected int getEffectiveKeyBits() {
        return ((RC2Engine)this.blockCipher).getEffectiveKeyBits();
    }

    @Override
    protected AlgorithmParameters engineGetParameters() {
        AlgorithmParameters algorithmParameters;
        if (this.modeId == MODE_ECB) {
            algorithmParameters = null;
        } else {
            byte[] iv = this.engineGetIV();
            if (iv == null) {
                algorithmParameters = null;
            } else {
                RC2ParameterSpec rC2ParameterSpec = new RC2ParameterSpec(this.getEffectiveKeyBits(), iv);
                try {
                    algorithmParameters = AlgorithmParameters.getInstance(decodedStrings[20], decodedStrings[19]);
                }
                catch (NoSuchAlgorithmException noSuchAlgorithmException) {
                    throw new RuntimeException(decodedStrings[18]);
                }
                catch (NoSuchProviderException noSuchProviderException) {
                    throw new RuntimeException(decodedStrings[18]);
                }
                try {
                    algorithmParameters.init(rC2ParameterSpec);
                }
                catch (InvalidParameterSpecException invalidParameterSpecException) {
                    throw new RuntimeException(decodedStrings[17]);
                }
            }
        }
        return algorithmParameters;
    }

    @Override
    protected void engineInit(int opmode, Key key, SecureRandom secureRandom) throws InvalidKeyException {
        if (opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE) {
            if (this.modeId != MODE_ECB) {
                throw new InvalidKeyException(decodedStrings[15]);
            }
            this.decrypting = true;
        } else {
            this.decrypting = false;
        }
        if (key == null) {
            throw new InvalidKeyException(decodedStrings[14]);
        }
        this.bufferedCount = 0;
        this.padRemaining = 8;
        if (this.modeId == MODE_ECB) {
            this.mode.setKey(key);
        } else {
            // CTR always runs the encrypt path, so decrypting is cleared even for a decrypt
            // opmode.
            if (this.modeId == MODE_CTR) {
                this.decrypting = false;
            }
            byte[] iv = new byte[8];
            if (secureRandom == null) {
                secureRandom = new SecureRandom();
            }
            secureRandom.nextBytes(iv);
            IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
            try {
                this.mode.setKey(key, ivParameterSpec);
            }
            catch (InvalidAlgorithmParameterException invalidAlgorithmParameterException) {}
        }
    }

    @Override
    protected void engineInit(int opmode, Key key, AlgorithmParameterSpec algorithmParameterSpec, SecureRandom secureRandom) throws InvalidKeyException, InvalidAlgorithmParameterException {
        if (opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE) {
            if (this.modeId != MODE_ECB && algorithmParameterSpec == null) {
                throw new InvalidAlgorithmParameterException(decodedStrings[15]);
            }
            this.decrypting = true;
        } else {
            this.decrypting = false;
        }
        if (key == null) {
            throw new InvalidKeyException(decodedStrings[14]);
        }
        this.bufferedCount = 0;
        this.padRemaining = 8;
        if (this.modeId == MODE_ECB) {
            if (algorithmParameterSpec != null) {
                this.mode.setKey(key, algorithmParameterSpec);
            } else {
                this.mode.setKey(key);
            }
        } else {
            if (this.modeId == MODE_CTR) {
                this.decrypting = false;
            }
            if (algorithmParameterSpec != null) {
                if (algorithmParameterSpec instanceof RC2ParameterSpec) {
                    this.mode.setKey(key, algorithmParameterSpec);
                } else if (algorithmParameterSpec instanceof IvParameterSpec) {
                    this.mode.setKey(key, algorithmParameterSpec);
                } else {
                    throw new InvalidAlgorithmParameterException(decodedStrings[16]);
                }
            } else if (secureRandom == null) {
                this.mode.setKey(key);
            } else {
                byte[] iv = new byte[8];
                secureRandom.nextBytes(iv);
                IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
                this.mode.setKey(key, ivParameterSpec);
            }
        }
    }

    @Override
    protected void engineInit(int opmode, Key key, AlgorithmParameters algorithmParameters, SecureRandom secureRandom) throws InvalidKeyException, InvalidAlgorithmParameterException {
        RC2ParameterSpec rC2ParameterSpec = null;
        if (algorithmParameters != null) {
            try {
                rC2ParameterSpec = algorithmParameters.getParameterSpec(RC2ParameterSpec.class);
            }
            catch (InvalidParameterSpecException invalidParameterSpecException) {
                throw new InvalidAlgorithmParameterException(decodedStrings[16]);
            }
        }
        this.engineInit(opmode, key, rC2ParameterSpec, secureRandom);
    }

    @Override
    protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
        byte[] result = null;
        try {
            byte[] output = new byte[this.engineGetOutputSize(inputLen)];
            int written = this.engineUpdate(input, inputOffset, inputLen, output, 0);
            if (written == output.length) {
                result = output;
            } else {
                result = new byte[written];
                System.arraycopy(output, 0, result, 0, written);
            }
        }
        catch (ShortBufferException shortBufferException) {
            // null is returned
        }
        return result;
    }

    @Override
    protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws ShortBufferException {
        int processed;
        int available = this.bufferedCount + inputLen - this.reserveBytes;
        if (this.padding != null && this.decrypting) {
            available -= 8;
        }
        // Rounding down to a multiple of feedbackSize means the mode never sees a partial unit
        // during update; a negative count becomes zero.
        available = processed = available > 0 ? available - available % this.feedbackSize : 0;
        if (output == null || output.length - outputOffset < processed) {
            throw new ShortBufferException(decodedStrings[13] + processed + decodedStrings[12]);
        }
        if (processed != 0) {
            byte[] block = new byte[processed];
            // Buffered bytes go first, then input. When fewer bytes are released than are
            // buffered, which can happen under CTS's 9-byte reserve, only part of the buffer is
            // taken. Example: 16 buffered plus 1 new gives 17 - 9 = 8, all of it from the buffer.
            int fromInput = processed - this.bufferedCount;
            int fromBuffer = this.bufferedCount;
            if (fromInput < 0) {
                fromInput = 0;
                fromBuffer = processed;
            }
            if (this.bufferedCount != 0) {
                System.arraycopy(this.buffer, 0, block, 0, fromBuffer);
            }
            if (fromInput > 0) {
                System.arraycopy(input, inputOffset, block, fromBuffer, fromInput);
            }
            try {
                if (this.decrypting) {
                    this.mode.decrypt(block, 0, processed, output, outputOffset);
                } else {
                    this.mode.encrypt(block, 0, processed, output, outputOffset);
                }
            }
            catch (IllegalBlockSizeException illegalBlockSizeException) {
            }
            // Tracks the 8-byte boundary for sub-block feedback sizes so that engineDoFinal and
            // engineGetOutputSize know how many pad bytes finish the current block.
            if (this.feedbackSize != 8) {
                if (processed < this.padRemaining) {
                    this.padRemaining -= processed;
                } else {
                    this.padRemaining = 8 - (processed - this.padRemaining) % 8;
                }
            }
            inputLen -= fromInput;
            inputOffset += fromInput;
            outputOffset += processed;
            this.bufferedCount -= fromBuffer;
            // Moves any leftover buffered bytes to the front so that the buffer always starts at
            // index 0. In the CTS example above, 8 bytes move forward and the 1 new byte is added
            // after them, leaving 9.
            if (this.bufferedCount > 0) {
                System.arraycopy(this.buffer, fromBuffer, this.buffer, 0, this.bufferedCount);
            }
        }
        if (inputLen > 0) {
            System.arraycopy(input, inputOffset, this.buffer, this.bufferedCount, inputLen);
        }
        this.bufferedCount += inputLen;
        return processed < 0 ? 0 : processed;
    }

    @Override
    protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen) throws IllegalBlockSizeException, BadPaddingException {
        byte[] result = null;
        try {
            byte[] output = new byte[this.engineGetOutputSize(inputLen)];
            int written = this.engineDoFinal(input, inputOffset, inputLen, output, 0);
            if (written < output.length) {
                result = new byte[written];
                if (written != 0) {
                    System.arraycopy(output, 0, result, 0, written);
                }
            } else {
                result = output;
            }
        }
        catch (ShortBufferException shortBufferException) {
            // null is returned
        }
        return result;
    }

    @Override
    protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws IllegalBlockSizeException, ShortBufferException, BadPaddingException {
        int processed;
        int total = this.bufferedCount + inputLen;
        int outputLen = total;
        int padLen = 0;
        if (this.feedbackSize != 8) {
            if (total < this.padRemaining) {
                this.padRemaining -= total;
            } else {
                this.padRemaining = 8 - (total - this.padRemaining) % 8;
            }
            padLen = this.padRemaining;
        } else if (this.padding != null) {
            padLen = this.padding.padLength(total);
        }
        // This check fires only with feedback sizes below 8, because otherwise padRemaining stays
        // 8. A padded ciphertext must end on an 8-byte boundary; a 5-byte total from a fresh state
        // leaves padRemaining 3 and throws.
        if (this.padRemaining > 0 && this.padRemaining != 8 && this.padding != null && this.decrypting) {
            throw new IllegalBlockSizeException(decodedStrings[27]);
        }
        if (!this.decrypting && this.padding != null) {
            outputLen += padLen;
        }
        // When decrypting with padding, the size check waits until after unpadding, because the
        // needed space is the shorter plaintext length and not the ciphertext total.
        if (output == null || output.length - outputOffset < outputLen && (!this.decrypting || this.padding == null)) {
            throw new ShortBufferException(decodedStrings[24] + (output.length - outputOffset) + decodedStrings[25] + outputLen + decodedStrings[26]);
        }
        byte[] unpadBuffer = null;
        // No padding, or decrypting: the data is used as it is. Padded decryption writes into a
        // temporary array, so output never holds the pad bytes and is filled only after unpadding
        // succeeds.
        if (this.padding == null || this.decrypting) {
            byte[] target = output;
            int targetOffset = outputOffset;
            if (this.padding != null) {
                unpadBuffer = new byte[total];
                target = unpadBuffer;
                targetOffset = 0;
            }
            // When nothing is buffered, the input is processed in place, with no copy into a
            // joined array.
            if (this.bufferedCount == 0) {
                processed = this.cryptBlocks(input, inputOffset, target, targetOffset, inputLen);
            } else {
                byte[] joined = new byte[total];
                System.arraycopy(this.buffer, 0, joined, 0, this.bufferedCount);
                if (inputLen != 0) {
                    System.arraycopy(input, inputOffset, joined, this.bufferedCount, inputLen);
                }
                processed = this.cryptBlocks(joined, 0, target, targetOffset, total);
            }
        } else {
            // Encrypting with padding: buffered bytes and input are copied into an array of the
            // padded length, the padding fills positions from total onward, and the whole array is
            // encrypted at once.
            byte[] padded = new byte[outputLen];
            if (this.bufferedCount != 0) {
                System.arraycopy(this.buffer, 0, padded, 0, this.bufferedCount);
            }
            if (inputLen != 0) {
                System.arraycopy(input, inputOffset, padded, this.bufferedCount, inputLen);
            }
            this.padding.padWithLen(padded, total, padLen);
            processed = this.cryptBlocks(padded, 0, output, outputOffset, outputLen);
        }
        if (this.decrypting && this.padding != null) {
            // A negative result from unpad signals malformed padding; otherwise it is the
            // plaintext length, which is checked against the space in output and then copied
            // there.
            int unpadded = this.padding.unpad(unpadBuffer, 0, processed);
            if (unpadded < 0) {
                throw new BadPaddingException(decodedStrings[23]);
            }
            if (output.length - outputOffset < (processed = unpadded)) {
                throw new ShortBufferException(decodedStrings[24] + (output.length - outputOffset) + decodedStrings[25] + processed + decodedStrings[26]);
            }
            for (int i = 0; i < processed; ++i) {
                output[outputOffset + i] = unpadBuffer[i];
            }
        }
        // Clearing the buffer and padRemaining, and resetting feedback modes, readies the instance
        // for the next message with the same key.
        this.bufferedCount = 0;
        this.padRemaining = 8;
        if (this.modeId != MODE_ECB) {
            ((FeedbackCipher)this.mode).reset();
        }
        return processed;
    }

    /**
     * Runs the mode's final encrypt or decrypt over length bytes and returns length. Null input or
     * zero length returns 0 without calling the mode. ECB, CBC and PCBC require a multiple of
     * feedbackSize; the padding and no-padding cases throw with different messages. CFB, OFB, CTR
     * and CTS accept any length.
     */
    private int cryptBlocks(byte[] input, int inputOffset, byte[] output, int outputOffset, int length) throws IllegalBlockSizeException {
        if (input == null || length == 0) {
            return 0;
        }
        if (this.modeId != MODE_CFB && this.modeId != MODE_OFB && this.modeId != MODE_CTR && this.modeId != MODE_CTS && length % this.feedbackSize != 0) {
            if (this.padding != null) {
                throw new IllegalBlockSizeException(decodedStrings[28] + this.feedbackSize + decodedStrings[29]);
            }
            throw new IllegalBlockSizeException(decodedStrings[30] + this.feedbackSize + decodedStrings[29]);
        }
        if (this.decrypting) {
            this.mode.decryptFinal(input, inputOffset, length, output, outputOffset);
        } else {
            this.mode.encryptFinal(input, inputOffset, length, output, outputOffset);
        }
        return length;
    }

    @Override
    protected int engineGetKeySize(Key key) throws InvalidKeyException {
        return key.getEncoded().length * 8;
    }

    @Override
    protected byte[] engineWrap(Key key) throws IllegalBlockSizeException, InvalidKeyException {
        byte[] wrapped;
        byte[] encoded;
        byte[] result = null;
        try {
            encoded = key.getEncoded();
            if (encoded == null || encoded.length == 0) {
                throw new InvalidKeyException(decodedStrings[3]);
            }
            wrapped = this.engineDoFinal(encoded, 0, encoded.length);
        }
        catch (BadPaddingException badPaddingException) {
            return result;
        }
        result = wrapped;
        return result;
    }

    @Override
    protected Key engineUnwrap(byte[] wrappedKey, String algorithm, int keyType) throws InvalidKeyException, NoSuchAlgorithmException {
        Key key = null;
        byte[] encoded = null;
        try {
            encoded = this.engineDoFinal(wrappedKey, 0, wrappedKey.length);
        }
        catch (BadPaddingException badPaddingException) {
            throw new InvalidKeyException();
        }
        catch (IllegalBlockSizeException illegalBlockSizeException) {
            throw new InvalidKeyException();
        }
        switch (keyType) {
            case Cipher.SECRET_KEY: {
                key = ConstructKeys.secretKeyFrom(encoded, algorithm);
                break;
            }
            case Cipher.PUBLIC_KEY: {
                key = ConstructKeys.publicKeyFrom(encoded, algorithm);
                break;
            }
            case Cipher.PRIVATE_KEY: {
                key = ConstructKeys.privateKeyFrom(encoded, algorithm);
                break;
            }
        }
        return key;
    }
}
