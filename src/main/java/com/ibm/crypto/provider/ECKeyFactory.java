/*
 * Builds EC private and public key objects for a KeyFactory from key specs. Private keys come from
 * PKCS#8 encodings, or from an ECPrivateKeySpec's scalar and parameters. Public keys come from
 * X.509 encodings, or from an ECPublicKeySpec's point and parameters, and in every case the
 * provider's ECPrivateKey or ECPublicKey constructor builds the key. Constructor failures are
 * rethrown as InvalidKeySpecException with the original message. Turning a key back into a spec,
 * and translating a key, are not supported.
 */
package com.ibm.crypto.provider;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

public final class ECKeyFactory extends KeyFactorySpi
{
    private static final String[] strings;

    static
    {
        // Message strings are stored XOR-masked and unmasked once at class load.
        String[] encoded = { "", "", "" };
        strings = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            char[] chars = encoded[i].toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int mask;
                switch (j % 5) {
                    case 0:
                        mask = 34;
                        break;
                    case 1:
                        mask = 27;
                        break;
                    case 2:
                        mask = 25;
                        break;
                    case 3:
                        mask = 33;
                        break;
                    default:
                        mask = 39;
                        break;
                }
                chars[j] = (char) (chars[j] ^ mask);
            }
            strings[i] = new String(chars).intern();
        }
    }

    /**
     * Always throws UnsupportedOperationException, whatever key or spec class is passed.
     */
    protected KeySpec engineGetKeySpec(Key key, Class keySpec)
            throws InvalidKeySpecException
    {
        throw new UnsupportedOperationException(
                strings[2]);
    }

    /**
     * Always throws UnsupportedOperationException, so keys from other providers cannot be
     * converted here.
     */
    protected Key engineTranslateKey(Key key)
            throws InvalidKeyException
    {
        throw new UnsupportedOperationException(
                strings[1]);
    }

    /**
     * Only PKCS8EncodedKeySpec and ECPrivateKeySpec are accepted; any other spec, including null,
     * reaches the final throw.
     */
    protected PrivateKey engineGeneratePrivate(KeySpec keySpec)
            throws InvalidKeySpecException
    {
        try {
            if ((keySpec instanceof PKCS8EncodedKeySpec)) {
                byte[] encoding = ((PKCS8EncodedKeySpec)keySpec).getEncoded();
                return new ECPrivateKey(encoding);
            }
            if ((keySpec instanceof ECPrivateKeySpec)) {
                ECParameterSpec params = ((ECPrivateKeySpec)keySpec).getParams();
                BigInteger d = ((ECPrivateKeySpec)keySpec).getS();
                return new ECPrivateKey(d, params);
            }

            throw new InvalidKeySpecException(
                    strings[0]);
        }
        catch (InvalidKeyException e)
        {
            // Only the message is kept, so the original exception's type and stack trace are lost.
            throw new InvalidKeySpecException(e.getMessage());
        } catch (InvalidParameterSpecException e) {
            throw new InvalidKeySpecException(e.getMessage());
        }
    }

    /**
     * Only X509EncodedKeySpec and ECPublicKeySpec are accepted. The point is passed on as given,
     * with no on-curve check here.
     */
    protected PublicKey engineGeneratePublic(KeySpec keySpec)
            throws InvalidKeySpecException
    {
        try {
            if ((keySpec instanceof X509EncodedKeySpec)) {
                byte[] encoding = ((X509EncodedKeySpec)keySpec).getEncoded();
                return new ECPublicKey(encoding);
            }
            if ((keySpec instanceof ECPublicKeySpec)) {
                ECParameterSpec params = ((ECPublicKeySpec)keySpec).getParams();
                ECPoint w = ((ECPublicKeySpec)keySpec).getW();
                return new ECPublicKey(w, params);
            }

            // Shares its message with the private-key path for every unsupported spec type.
            throw new InvalidKeySpecException(
                    strings[0]);
        }
        catch (InvalidKeyException e)
        {
            throw new InvalidKeySpecException(e.getMessage());
        } catch (InvalidParameterSpecException e) {
            throw new InvalidKeySpecException(e.getMessage());
        }
    }
}
