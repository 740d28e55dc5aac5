/*
 * Checks RSA modulus sizes, and for large moduli the public exponent size, throwing
 * InvalidKeyException on the first rule broken. validateKeyLength applies the provider limits of
 * 512 to 65536 bits through checkKeyLengths.
 */
package com.ibm.crypto.provider;

import java.math.BigInteger;
import java.security.InvalidKeyException;

/**
 * This class holds the checks of RSA key sizes.
 */
final class RSAKeyFactory {

    static final int MIN_MODLEN = 512;
    static final int MAX_MODLEN = 65536;

    // the modulus size above which the public exponent is held to 64 bits
    private static final int MAX_MODLEN_RESTRICT_EXP = 3072;
    private static final int MAX_RESTRICTED_EXPLEN = 64;

    private RSAKeyFactory() {
    }

    /**
     * Checks that a modulus of the given size lies within [minLength, maxLength]
     * and, for a modulus above 3072 bits, that the public exponent (when
     * given) has no more than 64 bits.
     */
    static void checkKeyLengths(int modulusLength, BigInteger exponent, int minLength, int maxLength)
            throws InvalidKeyException {
        // Both bounds are inclusive, so a 512-bit modulus passes the provider minimum.
        if (modulusLength < minLength)
            throw new InvalidKeyException("RSA keys must be at least " + minLength + " bits long");
        if (modulusLength > maxLength)
            throw new InvalidKeyException("RSA keys must be no longer than " + maxLength + " bits");
        // A null exponent skips this rule. At exactly 3072 bits any exponent passes; a 4096-bit
        // modulus passes with exponent 65537 (17 bits) and fails with a 65-bit exponent.
        if (exponent != null && modulusLength > MAX_MODLEN_RESTRICT_EXP
                && exponent.bitLength() > MAX_RESTRICTED_EXPLEN)
            throw new InvalidKeyException("RSA exponents can be no more than " + MAX_RESTRICTED_EXPLEN
                    + " bits if the modulus is greater than " + MAX_MODLEN_RESTRICT_EXP + " bits");
    }

    /**
     * Checks the size of an RSA key against the limits of this provider.
     */
    static void validateKeyLength(int modulusLength, BigInteger exponent) throws InvalidKeyException {
        checkKeyLengths(modulusLength, exponent, MIN_MODLEN, MAX_MODLEN);
    }
}
