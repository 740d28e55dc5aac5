/*
 * Gives cipher implementations key wrapping and unwrapping built on their own engineDoFinal.
 * Wrapping encrypts the key's encoded bytes in one call. Unwrapping decrypts them and rebuilds a
 * key of the requested type. Private and public keys are rebuilt by a KeyFactory, trying the
 * provider named by strings[0] first and then any installed provider; secret keys become a
 * SecretKeySpec. The subclass must already be initialised in the matching mode, because both
 * operations go straight to engineDoFinal.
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

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * This class extends CipherSpi to implement the "engineWrap" and "engineUnwrap"
 * methods in terms of other implemented methods on Cipher.
 */

public abstract class CipherWithWrappingSpi extends CipherSpi {

    protected final byte[] engineWrap(Key key) throws
            IllegalBlockSizeException, InvalidKeyException {
        byte[] wrapped = null;
        try {
            byte encoded[] = key.getEncoded();
            // A key with a null or empty encoding is rejected before any cipher work.
            if (encoded == null || encoded.length == 0) {
                throw new InvalidKeyException(strings[3]);
            }
            // The whole encoding is processed in one engineDoFinal call, so the output depends on
            // the mode, padding and key the subclass was initialised with.
            wrapped = engineDoFinal(encoded, 0, encoded.length);
        } catch (BadPaddingException bpe) {
            // ignored; null is returned
        }
        return wrapped;
    }

    protected final Key engineUnwrap(byte[] wrappedKey,
            String wrappedKeyAlgorithm,
            int wrappedKeyType) throws
            InvalidKeyException,
            NoSuchAlgorithmException {
        Key theKey = null;
        byte unwrapped[];
        try {
            // Padding failures and block-size failures both become a bare InvalidKeyException, so
            // callers cannot tell them apart.
            unwrapped = engineDoFinal(wrappedKey, 0, wrappedKey.length);
        } catch (BadPaddingException bpe) {
            throw new InvalidKeyException();
        } catch (IllegalBlockSizeException ibse) {
            throw new InvalidKeyException();
        }

        // The Cipher key-type constant picks the decoder; any other value reaches default, and
        // null is returned.
        switch (wrappedKeyType) {
            case Cipher.PRIVATE_KEY:
                // Private keys are expected in PKCS#8 encoding.
                theKey = privateKeyFrom(unwrapped, wrappedKeyAlgorithm);
                break;
            case Cipher.PUBLIC_KEY:
                // Public keys are expected in X.509 SubjectPublicKeyInfo encoding.
                theKey = publicKeyFrom(unwrapped, wrappedKeyAlgorithm);
                break;
            case Cipher.SECRET_KEY:
                theKey = secretKeyFrom(unwrapped, wrappedKeyAlgorithm);
                break;
            default:
        }
        return theKey;
    }

    private final PublicKey publicKeyFrom(byte[] bytes, String algorithm)
            throws InvalidKeyException, NoSuchAlgorithmException {
        PublicKey rtn = null;
        try {
            // If the provider named by strings[0] is absent or lacks the algorithm, the catch
            // below retries with whichever installed provider supports it.
            rtn = KeyFactory.getInstance(algorithm, strings[0]).generatePublic(
                    new X509EncodedKeySpec(bytes));
        } catch (NoSuchAlgorithmException | NoSuchProviderException nsae1) {
            try {
                // Try just plain vanilla, no provider. . .
                rtn = KeyFactory.getInstance(algorithm).generatePublic(new X509EncodedKeySpec(bytes));
            } catch (NoSuchAlgorithmException nsae2) {
                // NoSuchAlgorithmException is raised only when the fallback lookup also fails, and
                // its message includes the algorithm name.
                throw new NoSuchAlgorithmException(strings[2] + algorithm + strings[1]);
            } catch (InvalidKeySpecException ikse2) {
                throw new InvalidKeyException(ikse2);
            }
        } catch (InvalidKeySpecException ikse1) {
            // A malformed encoding from either attempt surfaces as InvalidKeyException, with the
            // spec error as its cause.
            throw new InvalidKeyException(ikse1);
        }
        return rtn;
    }

    private final PrivateKey privateKeyFrom(byte[] bytes, String algorithm)
            throws InvalidKeyException, NoSuchAlgorithmException {
        PrivateKey rtn = null;
        try {
            rtn = KeyFactory.getInstance(algorithm, strings[0]).generatePrivate(
                    new PKCS8EncodedKeySpec(bytes));
            // The first attempt returns here on success; only the fallback path reaches the final
            // return.
            return rtn;
        } catch (NoSuchAlgorithmException | NoSuchProviderException nsae3) {
            try {
                rtn = KeyFactory.getInstance(algorithm).generatePrivate(new PKCS8EncodedKeySpec(bytes));
            } catch (NoSuchAlgorithmException nsae4) {
                throw new NoSuchAlgorithmException(strings[2] + algorithm
                        + strings[1]);
            } catch (InvalidKeySpecException ikse2) {
                throw new InvalidKeyException(ikse2);
            }
        } catch (InvalidKeySpecException ikse3) {
            throw new InvalidKeyException(ikse3);
        }
        return rtn;
    }

    /**
     * The bytes and algorithm name are not checked; any input becomes a secret key.
     */
    private final SecretKey secretKeyFrom(byte[] bytes, String algorithm) {
        return new SecretKeySpec(bytes, algorithm);
    }

    private static final String[] strings;

    // Decodes the XOR-masked message strings
    static {
        // Each character is XORed with one of five key values chosen by its position mod 5, and
        // the results are interned for the lookups above.
        String[] encoded = { "", "", "", "" };
        String[] decoded = new String[encoded.length];

        for (int index = 0; index < encoded.length; index++) {
            char[] indices = encoded[index].toCharArray();

            for (int i = 0; i < indices.length; i++) {
                indices[i] ^= ((i % 5) == 0) ? 0x59
                        : ((i % 5) == 1) ? 0x77
                        : ((i % 5) == 2) ? 0x72
                        : ((i % 5) == 3) ? 0x48 : 0x60;
            }

            decoded[index] = new String(indices).intern();
        }
        strings = decoded;
    }
}
