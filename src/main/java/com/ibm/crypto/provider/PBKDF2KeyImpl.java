/*
 * Derives and holds a PBKDF2 key. The constructor checks the requested length, keeps the password,
 * salt and count of the spec and computes the key bytes at once through PKCS5DerivedKey, so the
 * later calls only read fields. The getters for byte and char arrays hand out clones, so callers
 * cannot change the stored values.
 */
package com.ibm.crypto.provider;

import java.security.spec.InvalidKeySpecException;

import javax.crypto.spec.PBEKeySpec;

/*
 * A PBKDF2 key (RFC 8018): the key that the password, salt and iteration
 * count of a PBEKeySpec derive with the given pseudo-random function, a MAC.
 * The derivation is PKCS5DerivedKey's.
 */
final class PBKDF2KeyImpl implements javax.crypto.interfaces.PBEKey {

    static final long serialVersionUID = -2234868909660948157L;

    private final char[] password;
    private final byte[] salt;
    private final int iterationCount;
    private final String prf;
    private final byte[] key;

    PBKDF2KeyImpl(PBEKeySpec keySpec, String prf) throws InvalidKeySpecException {
        // getKeyLength counts bits, so a spec asking for fewer than 8 bits, less than one byte, is
        // rejected before any derivation starts.
        if (keySpec.getKeyLength() < 8)
            throw new InvalidKeySpecException("Key length must be at least 8 bits");
        password = keySpec.getPassword();
        salt = keySpec.getSalt();
        iterationCount = keySpec.getIterationCount();
        this.prf = prf;
        try {
            key = new PKCS5DerivedKey(new PKCS5DerivedKeySpec(password, salt, iterationCount,
                    keySpec.getKeyLength(), prf)).getEncoded();
        } catch (IllegalArgumentException e) {
            // Argument errors from the derivation reach the caller as InvalidKeySpecException,
            // with the original exception kept as the cause.
            throw (InvalidKeySpecException) new InvalidKeySpecException(e.getMessage()).initCause(e);
        }
    }

    public byte[] getEncoded() {
        return key.clone();
    }

    public String getAlgorithm() {
        // A prf of HmacSHA256 gives the name PBKDF2WithHmacSHA256.
        return "PBKDF2With" + prf;
    }

    public String getFormat() {
        return "RAW";
    }

    public char[] getPassword() {
        return password.clone();
    }

    public byte[] getSalt() {
        return salt.clone();
    }

    public int getIterationCount() {
        return iterationCount;
    }
}
