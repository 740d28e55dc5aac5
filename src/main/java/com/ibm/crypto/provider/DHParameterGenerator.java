/*
 * Produces Diffie-Hellman domain parameters. It asks an AlgorithmParameterGenerator, found by
 * name, for parameters and reads them out as a DSAParameterSpec. It then repackages p and g with
 * an exponent size into a DHParameterSpec inside a new AlgorithmParameters object. Either
 * engineInit sets the prime size and random source, and engineGenerateParameters fills in defaults
 * for anything still unset, so it also runs without a prior init. Algorithm names, the provider
 * name and all messages come from the STRINGS table decoded at class load.
 */
package com.ibm.crypto.provider;

import java.security.AlgorithmParameterGenerator;
import java.security.AlgorithmParameterGeneratorSpi;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.DSAParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.spec.DHGenParameterSpec;
import javax.crypto.spec.DHParameterSpec;

/**
 * This class generates parameters for the Diffie-Hellman algorithm.
 */
public final class DHParameterGenerator extends AlgorithmParameterGeneratorSpi {

    /**
     * Stays null until engineInit supplies one or engineGenerateParameters looks one up.
     */
    private java.security.SecureRandom random;
    private int primeSize = 1024; // in bits
    /**
     * Private exponent size in bits; 0 means unset and is replaced by primeSize - 1 at generation.
     */
    private int exponentSize;

    // messages and algorithm names, XOR-encoded with a five-character key
    private static final String[] STRINGS;

    static {
        // Decoded like the other tables: each char is XORed with the key for its index mod 5, then
        // interned.
        String[] encoded = { "", "", "", "", "", "", "", "", "" };
        STRINGS = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int key;
                switch (i % 5) {
                    case 0:
                        key = 83;
                        break;
                    case 1:
                        key = 52;
                        break;
                    case 2:
                        key = 81;
                        break;
                    case 3:
                        key = 111;
                        break;
                    default:
                        key = 50;
                        break;
                }
                chars[i] = (char) (chars[i] ^ key);
            }
            STRINGS[n] = new String(chars).intern();
        }
    }

    public DHParameterGenerator() {
    }

    @Override
    protected void engineInit(int size,
            java.security.SecureRandom random) {

        // check size
        if ((size < 256) || (size > 2048) || (size % 64 != 0)) {
            // The size rule matches the key pair generator's: 256 to 2048 bits in steps of 64.
            // This overload leaves exponentSize as it was.
            throw new InvalidParameterException(STRINGS[4]);
        }

        primeSize = size;
        this.random = random;
    }

    @Override
    protected void engineInit(AlgorithmParameterSpec params,
            java.security.SecureRandom random)
            throws InvalidAlgorithmParameterException {

        // make sure we're using an DHGenParameterSpec
        if (!(params instanceof DHGenParameterSpec))
            throw new InvalidAlgorithmParameterException(STRINGS[3]);

        DHGenParameterSpec dhParams = (DHGenParameterSpec) params;

        primeSize = dhParams.getPrimeSize();
        if ((primeSize < 256) || (primeSize > 2048) || (primeSize % 64 != 0)) {
            throw new InvalidAlgorithmParameterException(STRINGS[0]);
        }

        exponentSize = dhParams.getExponentSize();
        // The exponent size must lie strictly between 0 and the prime size. With primeSize 1024,
        // both 512 and 1023 pass, while 1024 fails at the next check.
        if( exponentSize <= 0 ) {
            throw new InvalidAlgorithmParameterException(STRINGS[2]);
        }
        if (exponentSize >= primeSize) {
            throw new InvalidAlgorithmParameterException(STRINGS[1]);
        }
        this.random = random;
    }

    @Override
    protected AlgorithmParameters engineGenerateParameters() {

        // Example: with the default primeSize of 1024 and no exponent set, the exponent size
        // becomes 1023, and the field keeps that value for later calls.
        if( exponentSize == 0 )
            exponentSize = primeSize - 1;

        // get a SecureRandom if necessary
        if (random == null) {
            try {
                // The SecureRandom is requested by algorithm name, and the platform default is
                // used if that algorithm is unavailable.
                random = java.security.SecureRandom.getInstance(STRINGS[7]);
            } catch (NoSuchAlgorithmException nsae) {
                random = new java.security.SecureRandom();
            }
        }

        // generate parameters
        try {

            // p and g come from a generator looked up by algorithm and provider name. Its output
            // must convert to a DSAParameterSpec, whose p and g are reused while its q is dropped.
            AlgorithmParameterGenerator apg =
                    AlgorithmParameterGenerator.getInstance(STRINGS[6],
                            STRINGS[5]);
            apg.init(primeSize, random);
            DSAParameterSpec dsap =
                    apg
                            .generateParameters().getParameterSpec(
                                DSAParameterSpec.class);

            DHParameterSpec dhp;
            if (exponentSize > 0)
                dhp = new DHParameterSpec(dsap.getP(), dsap.getG(), exponentSize);
            else
                dhp = new DHParameterSpec(dsap.getP(), dsap.getG());

            // get instance
            AlgorithmParameters parameters = AlgorithmParameters
                    .getInstance(STRINGS[8], STRINGS[5]);

            // init with DHParameterSpec
            parameters.init(dhp);

            // The parameters are built from the same provider name, so callers can read them back
            // with getParameterSpec(DHParameterSpec.class), as DHKeyPairGenerator does.
            return parameters;
        } catch (InvalidParameterSpecException e) {
            // Lookup and spec-conversion failures become RuntimeException carrying only the
            // message, because engineGenerateParameters declares no checked exceptions.
            throw new RuntimeException(e.getMessage());
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e.getMessage());
        } catch (NoSuchProviderException e) {
            throw new RuntimeException(e.getMessage());
        }
    }
}
