/*
 * Converts Diffie-Hellman keys between this provider's DHPublicKey and DHPrivateKey objects and
 * key specs, in either the parameter form (y or x with p and g) or the encoded X.509 and PKCS#8
 * forms. engineGeneratePublic and engineGeneratePrivate build keys from specs, and
 * engineGetKeySpec goes the other way. engineTranslateKey chains the two to copy a DH key from
 * another provider into this provider's classes. Every failure message, and each spec class name
 * looked up at run time, comes from the STRINGS table, which is filled when the class loads.
 * Lower-level InvalidKeyException and ClassNotFoundException failures are rethrown as
 * InvalidKeySpecException, and spec failures during translation are rethrown as
 * InvalidKeyException.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPrivateKeySpec;
import javax.crypto.spec.DHPublicKeySpec;

/**
 * This class implements the Diffie-Hellman key factory of the IBMJCE.
 */
public final class DHKeyFactory extends KeyFactorySpi {

    // messages and class names, XOR-encoded with a five-character key
    private static final String[] STRINGS;

    static {
        // Each entry is decoded once, at class load. Every char is XORed with one of five keys
        // chosen by its index mod 5, so the key cycles through cases 0 to 4 along the string, and
        // the result is interned.
        String[] encoded = { "", "", "", "", "", "", "", "", "", "" };
        STRINGS = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int key;
                switch (i % 5) {
                    case 0:
                        key = 55;
                        break;
                    case 1:
                        key = 48;
                        break;
                    case 2:
                        key = 58;
                        break;
                    case 3:
                        key = 115;
                        break;
                    default:
                        key = 35;
                        break;
                }
                // Example: the char at index 7 falls in case 2, since 7 % 5 = 2, so it is XORed
                // with 58.
                chars[i] = (char) (chars[i] ^ key);
            }
            STRINGS[n] = new String(chars).intern();
        }
    }

    /**
     * Construction throws SecurityException unless IBMJCE.isVerified returns true for this class.
     */
    public DHKeyFactory() {
        if (IBMJCE.isVerified(getClass()) == false)
            throw new SecurityException(STRINGS[7]);
    }

    @Override
    protected PublicKey engineGeneratePublic(KeySpec keySpec)
	    throws InvalidKeySpecException {

        // A DHPublicKeySpec is read field by field (y, p, g), and an X509EncodedKeySpec is passed
        // as bytes to the DHPublicKey parsing constructor. Any other spec type, null included,
        // fails the instanceof tests and is rejected.
        try {
            if (keySpec instanceof DHPublicKeySpec) {
                DHPublicKeySpec dhPubKeySpec = (DHPublicKeySpec) keySpec;

                return new DHPublicKey(dhPubKeySpec.getY(), dhPubKeySpec
                        .getP(), dhPubKeySpec.getG());
            } else if (keySpec instanceof X509EncodedKeySpec) {
                X509EncodedKeySpec dhPubKeySpec = (X509EncodedKeySpec) keySpec;
                return new DHPublicKey(dhPubKeySpec.getEncoded());
            } else {
                throw new InvalidKeySpecException(STRINGS[0]);
            }
        } catch (InvalidKeyException ike) {
            // An InvalidKeyException from either DHPublicKey constructor is rethrown with the same
            // fixed message used for an unsupported spec, so the cause's own text is not passed
            // on.
            throw new InvalidKeySpecException(STRINGS[0]);
        }
    }

    @Override
    protected PrivateKey engineGeneratePrivate(KeySpec keySpec)
	    throws InvalidKeySpecException {

        // Mirrors engineGeneratePublic for private keys. A DHPrivateKeySpec supplies x, p and g,
        // PKCS8EncodedKeySpec bytes go to the DHPrivateKey parsing constructor, and null or any
        // other type is rejected.
        try {
            if (keySpec instanceof DHPrivateKeySpec) {
                DHPrivateKeySpec dhPrivKeySpec = (DHPrivateKeySpec) keySpec;
                return new DHPrivateKey(dhPrivKeySpec.getX(), dhPrivKeySpec
                        .getP(), dhPrivKeySpec.getG());
            } else if (keySpec instanceof PKCS8EncodedKeySpec) {
                PKCS8EncodedKeySpec dhPrivKeySpec = (PKCS8EncodedKeySpec) keySpec;
                return new DHPrivateKey(dhPrivKeySpec.getEncoded());
            } else {
                throw new InvalidKeySpecException(STRINGS[0]);
            }
        } catch (InvalidKeyException ike) {
            throw new InvalidKeySpecException(STRINGS[0]);
        }
    }

    @Override
    protected KeySpec engineGetKeySpec(Key key, Class keySpec)
            throws InvalidKeySpecException {

        // The requested spec class is matched against classes loaded by name from STRINGS, and
        // isAssignableFrom(keySpec) accepts the named class or any subclass of it. The key is
        // tested against the javax.crypto DH interfaces rather than this provider's classes, so
        // keys from other providers are read too.
        try {
            KeySpec dhKeySpec = null;
            if (key instanceof javax.crypto.interfaces.DHPublicKey) {
                Class publicSpecClass = Class.forName(STRINGS[1]);
                Class encodedSpecClass =  Class.forName(STRINGS[4]);

                if (publicSpecClass.isAssignableFrom(keySpec)) {
                    javax.crypto.interfaces.DHPublicKey dhPubKey =
                            (javax.crypto.interfaces.DHPublicKey) key;
                    // p and g come from the key's DHParameterSpec, and its private value length is
                    // not carried into the resulting spec.
                    DHParameterSpec dhParam = dhPubKey.getParams();

                    dhKeySpec = new DHPublicKeySpec(dhPubKey.getY(),
                        dhParam.getP(), dhParam.getG());
                } else if (encodedSpecClass.isAssignableFrom(keySpec)) {
                    // The encoded form is whatever key.getEncoded() returns, wrapped as is.
                    dhKeySpec = new X509EncodedKeySpec(key.getEncoded());
                } else {
                    throw new InvalidKeySpecException(STRINGS[0]);
                }
            } else if (key instanceof javax.crypto.interfaces.DHPrivateKey) {
                Class privateSpecClass  = Class.forName(STRINGS[3]);
                Class encodedSpecClass  = Class.forName(STRINGS[6]);
                if (privateSpecClass.isAssignableFrom(keySpec)) {
                    javax.crypto.interfaces.DHPrivateKey dhPrivKey =
                            (javax.crypto.interfaces.DHPrivateKey) key;
                    DHParameterSpec dhParam = dhPrivKey.getParams();

                    dhKeySpec = new DHPrivateKeySpec(dhPrivKey.getX(),
                        dhParam.getP(), dhParam.getG());
                } else if (encodedSpecClass.isAssignableFrom(keySpec)) {
                    dhKeySpec = new PKCS8EncodedKeySpec(key.getEncoded());
                } else {
                    throw new InvalidKeySpecException(STRINGS[0]);
                }
            } else {
                // A key that implements neither DH interface, including null, ends here with its
                // own message.
                throw new InvalidKeySpecException(STRINGS[5]);
            }
            return dhKeySpec;
        } catch(ClassNotFoundException cnf) {
            // A failed Class.forName lookup is reported as InvalidKeySpecException, with the
            // lookup exception's message appended to a fixed prefix.
            throw new InvalidKeySpecException(STRINGS[2] + cnf.getMessage());
        }
    }

    @Override
    protected Key engineTranslateKey(Key key) throws InvalidKeyException {
        // Keys already of this provider's classes are returned unchanged. Any other DH key is
        // copied by reading it into a parameter spec with engineGetKeySpec and rebuilding it with
        // the matching generate method, and non-DH keys, including null, are rejected.
        try {
            if (key instanceof javax.crypto.interfaces.DHPublicKey) {
                if (key instanceof DHPublicKey)
                    return key;

                DHPublicKeySpec dhPubKeySpec =
                        (DHPublicKeySpec) engineGetKeySpec(key,
                            DHPublicKeySpec.class);
                return  engineGeneratePublic(dhPubKeySpec);
            } else if (key instanceof javax.crypto.interfaces.DHPrivateKey) {
                if (key instanceof DHPrivateKey)
                    return key;
                DHPrivateKeySpec dhPrivKeySpec =
                        (DHPrivateKeySpec) engineGetKeySpec(key,
                            DHPrivateKeySpec.class);
                return engineGeneratePrivate(dhPrivKeySpec);
            } else {
                throw new InvalidKeyException(STRINGS[8]);
            }
        } catch (InvalidKeySpecException iks) {
            // Spec failures from either step are rethrown as InvalidKeyException with a fixed
            // message, because engineTranslateKey may only declare InvalidKeyException.
            throw new InvalidKeyException(STRINGS[9]);
        }
    }
}
