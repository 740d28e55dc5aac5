/*
 * Exposes Cipher's protected constructor, turning an existing CipherSpi with its provider and
 * transformation name into a usable Cipher object.
 */
package com.ibm.crypto.provider;

import java.security.Provider;

import javax.crypto.Cipher;
import javax.crypto.CipherSpi;

/**
 * A Cipher over the given PBE cipher implementation, which the key
 * protector builds directly instead of asking the JCA for it.
 */
final class CipherForKeyProtector extends Cipher {

    CipherForKeyProtector(CipherSpi cipherSpi, Provider provider,
                          String transformation) {
        super(cipherSpi, provider, transformation);
    }
}
