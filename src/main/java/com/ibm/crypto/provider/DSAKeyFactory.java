/*
 * Serves as the DSA key factory engine, which turns specifications into the provider's
 * DSAPublicKey and DSAPrivateKey objects and turns such keys back into specifications. Structured
 * specs are built from the p, q and g parameters plus y or x, and encoded specs carry X.509 or
 * PKCS#8 bytes. engineTranslateKey reuses engineGetKeySpec followed by the matching generate
 * method to convert keys from other providers. Messages and the class names checked by
 * engineGetKeySpec come from a string table filled in the static block.
 */
package com.ibm.crypto.provider;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.DSAParams;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

public class DSAKeyFactory extends KeyFactorySpi {
    /**
     * Table of 11 strings, filled once by the static block; slots 0, 2, 5 and 6 are class names
     * passed to Class.forName, and the others are error messages.
     */
    private static final String[] strings;
    
    // Decodes the XOR-masked string table used for class names and messages.
    static {
        // Same state machine as in the other key classes: the start state -1 fills slot 0, states
        // 0 to 8 fill slots 1 to 9, and state 9 fills slot 10 and publishes the table.
        String decoded[] = new String[11];
        byte nextState = -1;
        String[] table = decoded;
        int index = 0;
        String encoded;
        decoding:
        do {
            encoded = "";
            byte state = nextState;
            String target[] = table;
            int slot = index;
            char chars[] = encoded.toCharArray();
            int length = chars.length;
            for(int pos = 0; pos < length; pos++) {
                char c = chars[pos];
                int mask;
                // The mask depends on position modulo 5; for example, position 6 gives 1 and is
                // XORed with 76.
                switch(pos % 5) {
                case 0:
                    mask = 125;
                    break;

                case 1:
                    mask = 76;
                    break;

                case 2:
                    mask = 22;
                    break;

                case 3:
                    mask = 41;
                    break;

                default:
                    mask = 43;
                    break;
                }
                chars[pos] = (char)(c ^ mask);
            }

            String value = (new String(chars)).intern();
            int decodedLength = length;
            switch(state) {
            case 0:
                target[slot] = value;
                decoded = table;
                index = 2;
                encoded = "";
                nextState = 1;
                continue;

            case 1:
                target[slot] = value;
                decoded = table;
                index = 3;
                encoded = "";
                nextState = 2;
                continue;

            case 2:
                target[slot] = value;
                decoded = table;
                index = 4;
                encoded = "";
                nextState = 3;
                continue;

            case 3:
                target[slot] = value;
                decoded = table;
                index = 5;
                encoded = "";
                nextState = 4;
                continue;

            case 4:
                target[slot] = value;
                decoded = table;
                index = 6;
                encoded = "";
                nextState = 5;
                continue;

            case 5:
                target[slot] = value;
                decoded = table;
                index = 7;
                encoded = "";
                nextState = 6;
                continue;

            case 6:
                target[slot] = value;
                decoded = table;
                index = 8;
                encoded = "";
                nextState = 7;
                continue;

            case 7:
                target[slot] = value;
                decoded = table;
                index = 9;
                encoded = "";
                nextState = 8;
                continue;

            case 8:
                target[slot] = value;
                decoded = table;
                index = 10;
                encoded = "";
                nextState = 9;
                continue;

            case 9:
                target[slot] = value;
                strings = table;
                break decoding;
            }
            // Reached only from the start state -1; it stores slot 0 and sets up state 0 to fill
            // slot 1.
            target[slot] = value;
            decoded = table;
            index = 1;
            encoded = "";
            nextState = 0;
        } while(true);
    }

    public DSAKeyFactory() {
    }

    /**
     * Accepts only DSAPrivateKeySpec or PKCS8EncodedKeySpec; anything else, including null, fails
     * with the table message in slot 7.
     */
    protected PrivateKey engineGeneratePrivate(KeySpec keySpec) throws InvalidKeySpecException {
        try {
            if(!(keySpec instanceof DSAPrivateKeySpec)) {
                if(keySpec instanceof PKCS8EncodedKeySpec) {
                    byte encoded[] = ((PKCS8EncodedKeySpec)keySpec).getEncoded();
                    // Parsing errors from the byte constructor surface as InvalidKeyException and
                    // are converted by the outer catch.
                    return new DSAPrivateKey(encoded);
                }
                throw new InvalidKeySpecException(strings[7]);
            }
            DSAPrivateKeySpec privateSpec = (DSAPrivateKeySpec)keySpec;
            BigInteger p = privateSpec.getP();
            BigInteger q = privateSpec.getQ();
            BigInteger g = privateSpec.getG();
            BigInteger x = privateSpec.getX();
            try {
                // The broad catch here also converts runtime exceptions from the constructor into
                // InvalidKeySpecException.
                return new DSAPrivateKey(x, p, q, g);
            }
            catch(Exception e) {
                throw new InvalidKeySpecException(strings[8] + e);
            }
        }
        catch(InvalidKeyException e) {
            throw new InvalidKeySpecException(strings[8] + e);
        }
    }

    /**
     * Mirrors engineGeneratePrivate: it accepts DSAPublicKeySpec or X509EncodedKeySpec, and checks
     * the structured spec type first.
     */
    protected PublicKey engineGeneratePublic(KeySpec keySpec) throws InvalidKeySpecException {
        try {
            if(!(keySpec instanceof DSAPublicKeySpec)) {
                if(keySpec instanceof X509EncodedKeySpec) {
                    byte encoded[] = ((X509EncodedKeySpec)keySpec).getEncoded();
                    return new DSAPublicKey(encoded);
                }
                throw new InvalidKeySpecException(strings[7]);
            }
            DSAPublicKeySpec publicSpec = (DSAPublicKeySpec)keySpec;
            BigInteger p = publicSpec.getP();
            BigInteger q = publicSpec.getQ();
            BigInteger g = publicSpec.getG();
            BigInteger y = publicSpec.getY();
            try {
                return new DSAPublicKey(y, p, q, g);
            }
            catch(Exception e) {
                throw new InvalidKeySpecException(strings[8] + e);
            }
        }
        catch(InvalidKeyException e) {
            throw new InvalidKeySpecException(strings[8] + e);
        }
    }

    /**
     * Public keys are tested before private keys, so a key implementing both interfaces is handled
     * as public.
     */
    protected KeySpec engineGetKeySpec(Key key, Class specClass) throws InvalidKeySpecException {
        try {
            if(key instanceof java.security.interfaces.DSAPublicKey) {
                Class publicSpecClass = Class.forName(strings[6]);
                Class encodedSpecClass = Class.forName(strings[2]);
                // isAssignableFrom is true when specClass is the loaded class or a subclass of it;
                // the structured spec wins over the encoded one when both would match.
                if(publicSpecClass.isAssignableFrom(specClass)) {
                    java.security.interfaces.DSAPublicKey publicKey = (java.security.interfaces.DSAPublicKey)key;
                    DSAParams params = publicKey.getParams();
                    return new DSAPublicKeySpec(publicKey.getY(), params.getP(), params.getQ(), params.getG());
                }
                if(encodedSpecClass.isAssignableFrom(specClass))
                    return new X509EncodedKeySpec(key.getEncoded());
                throw new InvalidKeySpecException(strings[3]);
            }
            if(key instanceof java.security.interfaces.DSAPrivateKey) {
                Class privateSpecClass = Class.forName(strings[0]);
                Class encodedSpecClass = Class.forName(strings[5]);
                if(privateSpecClass.isAssignableFrom(specClass)) {
                    java.security.interfaces.DSAPrivateKey privateKey = (java.security.interfaces.DSAPrivateKey)key;
                    DSAParams params = privateKey.getParams();
                    return new DSAPrivateKeySpec(privateKey.getX(), params.getP(), params.getQ(), params.getG());
                }
                if(encodedSpecClass.isAssignableFrom(specClass))
                    return new PKCS8EncodedKeySpec(key.getEncoded());
                throw new InvalidKeySpecException(strings[3]);
            } else {
                throw new InvalidKeySpecException(strings[1]);
            }
        }
        catch(ClassNotFoundException e) {
            // Failure to load a class named in the table is reported as a spec error, with the
            // loader's message appended.
            throw new InvalidKeySpecException(strings[4] + e.getMessage());
        }
    }

    /**
     * Keys already of this provider's classes are returned unchanged; others are rebuilt through a
     * specification round trip.
     */
    protected Key engineTranslateKey(Key key) throws InvalidKeyException {
        try {
            if(key instanceof java.security.interfaces.DSAPublicKey) {
                if(key instanceof DSAPublicKey)
                    return key;
                // The cast assumes engineGetKeySpec answers a DSAPublicKeySpec request with a
                // DSAPublicKeySpec, which happens when the class loaded from slot 6 is assignable
                // from it.
                DSAPublicKeySpec publicSpec = (DSAPublicKeySpec)engineGetKeySpec(key, DSAPublicKeySpec.class);
                return engineGeneratePublic(publicSpec);
            }
            if(key instanceof java.security.interfaces.DSAPrivateKey) {
                if(key instanceof DSAPrivateKey)
                    return key;
                // Same round trip for private keys, which goes through slot 0 of the table and
                // engineGeneratePrivate.
                DSAPrivateKeySpec privateSpec = (DSAPrivateKeySpec)engineGetKeySpec(key, DSAPrivateKeySpec.class);
                return engineGeneratePrivate(privateSpec);
            } else {
                throw new InvalidKeyException(strings[9]);
            }
        }
        catch(InvalidKeySpecException e) {
            // Every spec failure in the round trip comes back as InvalidKeyException, prefixed
            // with the table message in slot 10.
            throw new InvalidKeyException(strings[10] + e.getMessage());
        }
    }
}
