/*
 * Computes a keyed hash in the HMAC construction over a MessageDigest obtained in the constructor.
 * engineInit turns the key into a 64-byte block and derives inner and outer pads from it. The
 * update methods feed the inner pad into the shared digest before the first data byte, tracked by
 * innerPending. engineDoFinal hashes the inner result together with the outer pad. engineInit must
 * run before updates, since the pads are all zero until then.
 */
package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.MacSpi;
import javax.crypto.SecretKey;

public final class HmacSHA1 extends MacSpi implements Cloneable {

    private final static int DIGEST_LENGTH = 20;
    /**
     * Block size in bytes. Keys are hashed or zero-padded to this length, and both pads are this
     * long.
     */
    private final static int BLOCK_LENGTH = 64;

    private MessageDigest digest = null;
    private byte[] innerPad;
    private byte[] outerPad;
    /**
     * True while the inner pad has not yet been fed for the current message. engineDoFinal and
     * engineReset set it back, so the next message starts with the pad.
     */
    private boolean innerPending = true;

    public HmacSHA1() throws NoSuchAlgorithmException {
        try {
            // Both lookup failures become an unchecked RuntimeException that keeps only the
            // message.
            digest = MessageDigest.getInstance(strings[2], strings[0]);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e.getMessage());
        } catch (NoSuchProviderException e) {
            throw new RuntimeException(e.getMessage());
        }

        innerPad = new byte[BLOCK_LENGTH];
        outerPad = new byte[BLOCK_LENGTH];

        if (!IBMJCE.isVerified(getClass()))
            throw new SecurityException(strings[1]);
    }

    protected int engineGetMacLength() {
        return digest.getDigestLength();
    }

    protected void engineInit(Key key, AlgorithmParameterSpec params)
    throws InvalidKeyException, InvalidAlgorithmParameterException {
        // Resetting first discards any half-fed message, even when the key checks below then
        // throw.
        engineReset();

        // Validate the input key
        if (key == null || !(key instanceof SecretKey))
            throw new InvalidKeyException(strings[4]);

        byte[] keyBits = key.getEncoded();
        if (keyBits == null || keyBits.length == 0)
            throw new InvalidKeyException(strings[3]);

        // Calculate the hash of the key if it's longer than the block length
        if (keyBits.length > BLOCK_LENGTH)
            keyBits = digest.digest(keyBits);

        // Obtain a k0 of appropriate block length to work with
        byte[] k0;
        if (keyBits.length == BLOCK_LENGTH)
            k0 = keyBits;
        else {
            k0 = new byte[BLOCK_LENGTH];

            System.arraycopy(keyBits, 0, k0, 0, keyBits.length);
            for (int i = keyBits.length; i < BLOCK_LENGTH; i++)
                k0[i] = 0;
        }

        // Calculate the ipad and opad
        for (int i = 0; i < BLOCK_LENGTH; i++) {
            // A zero key byte gives 0x36 in the inner pad and 0x5C in the outer pad.
            innerPad[i] = (byte) (k0[i] ^ 0x36); // XOR the byte with 00110110
            outerPad[i] = (byte) (k0[i] ^ 0x5C); // XOR the byte with 01011100
        }

        // clean the key material
        for (int i = 0; i < keyBits.length; i++)
            keyBits[i] = 0;
        // When k0 is the same array as keyBits, it was already zeroed just above.
        if (k0 != keyBits)
        for (int i = 0; i < k0.length; i++)
            k0[i] = 0;
        k0 = keyBits = null;
    }

    protected void engineUpdate(byte input) {
        if (innerPending) {
            digest.update(innerPad);
            innerPending = false;
        }
        digest.update(input);
    }

    protected void engineUpdate(byte[] input, int offset, int len) {
        if (innerPending) {
            digest.update(innerPad);
            innerPending = false;
        }
        digest.update(input, offset, len);
    }

    /**
     * With no prior update, the pad is fed here, so an empty message is still keyed. Both digest()
     * calls reset the digest, so the Mac is ready for another message under the same key.
     */
    protected byte[] engineDoFinal() {
        if (innerPending)
            digest.update(innerPad);
        else
            innerPending = true;
        byte[] temp = digest.digest();
        digest.update(outerPad);
        return digest.digest(temp);
    }

    /**
     * The pads are kept, so the current key stays in force.
     */
    protected void engineReset() {
        digest.reset();
        innerPending = true;
    }

    /**
     * The digest and both pads are copied, so the clone and the original can continue with
     * different data.
     */
    public Object clone() {
        HmacSHA1 that = null;
        try { that = (HmacSHA1) super.clone();
            that.digest = (MessageDigest) this.digest.clone();
            that.innerPad = this.innerPad.clone();
            that.outerPad = this.outerPad.clone();
            that.innerPending = this.innerPending;
        } catch (CloneNotSupportedException e) {}
        return that;
    }

private static final String[] strings;

// Decodes the obfuscated string table
static {
    String[] strs = new String[5];
    String[] tmps = strs;
    int i = 0, state = -1;
    String tmp = "";
    // Each pass XORs every character with a key picked by its position modulo 5, interns the
    // result and stores it at index i. The state goes from -1 to 3, so indexes 0 through 4 are
    // each filled once before the loop exits.
    for (;;) {
        char ctmp, ctmps[] = tmp.toCharArray();
        for (int j = 0; j < ctmps.length; j++) {
            ctmp = ctmps[j];
            switch (j % 5) {
                case 0: ctmp ^= 0x34; break;
                case 1: ctmp ^= 0x53; break;
                case 2: ctmp ^= 0x41; break;
                case 3: ctmp ^= 0x4f; break;
                default: ctmp ^= 0x0d;
            }
            ctmps[j] = ctmp;
        }
        tmp = new String(ctmps).intern();
        switch (state) {
            case 0: tmps[i] = tmp; tmps = strs; i = 2; tmp = ""; state = 1; continue;
            case 1: tmps[i] = tmp; tmps = strs; i = 3; tmp = ""; state = 2; continue;
            case 2: tmps[i] = tmp; tmps = strs; i = 4; tmp = ""; state = 3; continue;
            case 3: tmps[i] = tmp; break;
            default: tmps[i] = tmp; tmps = strs; i = 1; tmp = ""; state = 0; continue;
        }
        break;
    }
    strings = strs;
}
}
