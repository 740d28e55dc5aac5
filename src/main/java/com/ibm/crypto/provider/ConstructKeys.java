/*
 * Static helpers rebuild a Key from its encoded bytes, given an algorithm name and a Cipher
 * key-type constant. keyFrom dispatches on the type to one of three builders. Private keys
 * (PKCS#8) and public keys (X.509) go through a KeyFactory: first from the provider named by
 * strings[2], then from any installed provider. Secret keys are wrapped as given in a
 * SecretKeySpec. Encoding errors come back as InvalidKeyException, and an algorithm that no
 * provider supports comes back as NoSuchAlgorithmException.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

final class ConstructKeys {

    static final PublicKey publicKeyFrom(byte[] bytes, String algorithm)
            throws InvalidKeyException, NoSuchAlgorithmException {
        PublicKey rtn = null;
        try {
            // A missing provider or algorithm here is not final; the catch below retries the
            // lookup without naming a provider.
            rtn = KeyFactory.getInstance(algorithm, strings[2]).generatePublic(
                    new X509EncodedKeySpec(bytes));
        } catch (NoSuchAlgorithmException | NoSuchProviderException nsae1) {
            try {
                // Try just plain vanilla, no provider. . .
                rtn = KeyFactory.getInstance(algorithm).generatePublic(new X509EncodedKeySpec(bytes));
            } catch (NoSuchAlgorithmException nsae2) {
                // Reached only when no installed provider supports the algorithm; the message
                // wraps the algorithm name between two decoded strings.
                throw new NoSuchAlgorithmException(strings[1] + algorithm + strings[0]);
            } catch (InvalidKeySpecException ikse2) {
                throw new InvalidKeyException(ikse2);
            }
        } catch (InvalidKeySpecException ikse1) {
            // An encoding that the provider cannot parse becomes InvalidKeyException, with the
            // spec error kept as its cause.
            throw new InvalidKeyException(ikse1);
        }
        return rtn;
    }

    static final PrivateKey privateKeyFrom(byte[] bytes, String algorithm)
            throws InvalidKeyException, NoSuchAlgorithmException {
        PrivateKey rtn = null;
        try {
            rtn = KeyFactory.getInstance(algorithm, strings[2]).generatePrivate(
                    new PKCS8EncodedKeySpec(bytes));
            // A successful first attempt returns here, so the fallback runs only after a lookup
            // failure.
            return rtn;
        } catch (NoSuchAlgorithmException | NoSuchProviderException nsae3) {
            try {
                // The fallback parses the same PKCS#8 bytes with the platform's default choice of
                // provider.
                rtn = KeyFactory.getInstance(algorithm).generatePrivate(new PKCS8EncodedKeySpec(
                        bytes));
            } catch (NoSuchAlgorithmException nsae4) {
                throw new NoSuchAlgorithmException(strings[1] + algorithm
                        + strings[0]);
            } catch (InvalidKeySpecException ikse2) {
                throw new InvalidKeyException(ikse2);
            }
        } catch (InvalidKeySpecException ikse3) {
            throw new InvalidKeyException(ikse3);
        }
        return rtn;
    }

    static final SecretKey secretKeyFrom(byte[] bytes, String algorithm) {
        // No length or format check is made, so any byte array becomes a secret key under the
        // given name.
        return new SecretKeySpec(bytes, algorithm);
    }

    static final Key keyFrom(byte[] bytes, String algorithm,
            int keyType) throws
            InvalidKeyException,
            NoSuchAlgorithmException {
        Key theKey = null;

        // Only PRIVATE_KEY, PUBLIC_KEY and SECRET_KEY build a key; any other constant leaves
        // theKey null, and null is returned.
        switch (keyType) {
            case Cipher.PRIVATE_KEY:
                theKey = privateKeyFrom(bytes, algorithm);
                break;
            case Cipher.PUBLIC_KEY:
                theKey = publicKeyFrom(bytes, algorithm);
                break;
            case Cipher.SECRET_KEY:
                theKey = secretKeyFrom(bytes, algorithm);
                break;
            default:
        }

        return theKey;
    }

    private static final String[] strings;

    // Decodes the XOR-masked message strings
    static {
        // Each character is XORed with one of five key values chosen by its position mod 5, and
        // the interned results are indexed by the methods above.
        String[] encoded = { "", "", "" };
        String[] decoded = new String[encoded.length];

        for (int index = 0; index < encoded.length; index++) {
            char[] indices = encoded[index].toCharArray();

            for (int i = 0; i < indices.length; i++) {
                indices[i] ^= ((i % 5) == 0) ? 0x7A : ((i % 5) == 1) ? 0x2C
                        : ((i % 5) == 2) ? 0x4E : ((i % 5) == 3) ? 0x03
                        : 0x05;
            }

            decoded[index] = new String(indices).intern();
        }
        strings = decoded;
    }
}
