/*
 * Generates Diffie-Hellman key pairs from either a key size or a caller-supplied DHParameterSpec.
 * The initialize methods only record settings in instance fields. generateKeyPair then fills in
 * anything still unset, namely a SecureRandom, a private value length, and p and g obtained from
 * DHParameterGenerator. It draws a private value x and returns it with y = g^x mod p in matching
 * key objects. Because p, g and the length stay in the fields after a call, later pairs reuse the
 * same parameters until initialize is called again, and checked failures during generation surface
 * as RuntimeException.
 */
package com.ibm.crypto.provider;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.KeyPairGeneratorSpi;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.spec.DHGenParameterSpec;
import javax.crypto.spec.DHParameterSpec;

/**
 * This class generate Diffie-Hellman keys.
 */
public final class DHKeyPairGenerator extends KeyPairGeneratorSpi {

    /**
     * Stays null until initialize supplies one or generateKeyPair looks one up.
     */
    private java.security.SecureRandom random;
    /**
     * Prime size in bits, used when no parameters are given and recomputed from p when a
     * DHParameterSpec is supplied.
     */
    private int keySize = 1024; // default key size
    private BigInteger prime;
    private BigInteger base;
    private BigInteger privateValue;
    private BigInteger publicValue;
    /**
     * Bit length of the private value; 0 means not yet chosen, and generateKeyPair then derives it
     * from keySize.
     */
    private int privateValueLength;

    // messages and algorithm names, XOR-encoded with a five-character key
    private static final String[] STRINGS;

    static {
        // Decoded at class load in the same way as the key factory's table but with its own five
        // keys: each char is XORed with the key for its index mod 5, then interned.
        String[] encoded = { "", "", "", "", "", "" };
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
                        key = 79;
                        break;
                    case 2:
                        key = 89;
                        break;
                    case 3:
                        key = 98;
                        break;
                    default:
                        key = 118;
                        break;
                }
                chars[i] = (char) (chars[i] ^ key);
            }
            STRINGS[n] = new String(chars).intern();
        }
    }

    @Override
    public void initialize(int keySize, java.security.SecureRandom random) {

        // check key size
        if ((keySize < 256) || (keySize > 2048) || (keySize % 64 != 0)) {
            // Accepted sizes run from 256 to 2048 bits in steps of 64. For example, 1024 passes,
            // while 1000 fails because 1000 % 64 = 40.
            throw new InvalidParameterException(STRINGS[5]);
        }

        this.keySize = keySize;
        // Clearing the length and parameters makes the next generateKeyPair derive a new length
        // and generate fresh p and g of the new size.
        privateValueLength = 0;
        prime = null;
        base = null;
        this.random = random;
    }

    @Override
    public void initialize(AlgorithmParameterSpec params,
            java.security.SecureRandom random) throws InvalidAlgorithmParameterException {

        // check parameter type
        if (!(params instanceof DHParameterSpec))
            throw new InvalidAlgorithmParameterException(STRINGS[2]);

        prime = ((DHParameterSpec) params).getP();
        // The size is taken from p itself, so p's bit length must meet the same 256 to 2048,
        // multiple-of-64 rule, and a 1023-bit p is rejected.
        keySize = prime.bitLength();
        // check key size
        if ((keySize < 256) || (keySize > 2048) || (keySize % 64 != 0)) {
            throw new InvalidAlgorithmParameterException(STRINGS[0]);
        }

        base = ((DHParameterSpec) params).getG();
        privateValueLength = ((DHParameterSpec) params).getL();
        this.random = random;

        // An l of 0 means unspecified and is filled in at generation. Otherwise l may not exceed
        // the bit length of p, so l = 1100 with a 1024-bit p fails.
        if ((privateValueLength != 0) && (privateValueLength > keySize)) {
            throw new InvalidAlgorithmParameterException(STRINGS[1]);
        }

        return;
    }

    @Override
    public KeyPair generateKeyPair() {

        BigInteger modulus;


        // get a SecureRandom if necessary
        if (random == null) {
            try {
                // Without a supplied SecureRandom, one is requested using an algorithm name and a
                // provider name from STRINGS.
                random = java.security.SecureRandom.getInstance(STRINGS[3], STRINGS[4]);
            } catch (NoSuchProviderException nspe) {
            } catch (NoSuchAlgorithmException e) {
            }
        }

        // default private value length: half the key size, at least 384 bits,
        // at most the key size
        if (privateValueLength <= 0) {
            // Example: keySize 1024 gives max(384, 512) = 512 and keySize 512 gives 384. keySize
            // 256 also gives 384, which min then caps to 256.
            privateValueLength = Math.max(384, keySize >> 1);
            privateValueLength = Math.min(privateValueLength, keySize);
        }

        // check to see if parameters are set
        // if not, use defaults
        // generate key pair
        try {
            // New parameters are generated only when p or g is missing, with the exponent size set
            // to the private value length. Null is passed as the random source, so
            // DHParameterGenerator picks its own SecureRandom.
            if ((prime == null) || (base == null)) {

                DHGenParameterSpec genspec = new DHGenParameterSpec(keySize,
                    privateValueLength);
                DHParameterGenerator dhpg = new DHParameterGenerator();
                dhpg.engineInit(genspec, null);
                DHParameterSpec dhspec = dhpg
                .engineGenerateParameters().getParameterSpec(
                    DHParameterSpec.class);

                prime = dhspec.getP();
                base = dhspec.getG();
            } //else no need to get values

            modulus = prime.subtract(BigInteger.valueOf(2L));

            // draw a private value in the range [1, p - 2]
            do {
                // new BigInteger(len, random) is uniform over 0 to 2^len - 1, and the loop rejects
                // draws below 1 or above p - 2, so x ends in [1, p - 2]. When len is smaller than
                // the bit length of p, only 0 can be rejected.
                privateValue = new BigInteger(privateValueLength, random);
            } while ((privateValue.compareTo(BigInteger.ONE) < 0)
                    || (privateValue.compareTo(modulus) > 0));

            publicValue = base.modPow(privateValue, prime);

            // set up keys for return
            DHPublicKey publicKey = new DHPublicKey(publicValue, prime, base,
                privateValueLength);
            DHPrivateKey privateKey = new DHPrivateKey(privateValue, prime,
                base, privateValueLength);

            return new KeyPair(publicKey, privateKey);
        } catch (InvalidAlgorithmParameterException e) {
            // Checked exceptions from parameter generation or key construction are wrapped in
            // RuntimeException carrying only their message, because generateKeyPair declares none.
            throw new RuntimeException(e.getMessage());
        } catch (InvalidParameterSpecException e) {
            throw new RuntimeException(e.getMessage());
        } catch (InvalidKeyException e) {
            throw new RuntimeException(e.getMessage());
        }
    }
}
