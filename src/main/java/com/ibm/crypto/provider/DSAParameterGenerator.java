package com.ibm.crypto.provider;

import java.math.BigInteger;
import java.security.AlgorithmParameterGeneratorSpi;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.DSAParameterSpec;
import java.security.spec.InvalidParameterSpecException;

/**
  * Engine for DSA algorithm parameter generation (p, q and g).
  */
public class DSAParameterGenerator 
extends AlgorithmParameterGeneratorSpi {

    private int keySize = 2048;
    private SecureRandom random;
    private AlgorithmParameters params;

    private static final String[] strings;

    static {
        final String[] table = new String[17];

        // each entry is decoded by XOR with a repeating five-value key
        for (int s = 0; s < table.length; s++) {
            String k = "";
            char[] data = k.toCharArray();

            for (int j = 0; j < data.length; j++) {

                int m;
                switch (j % 5) {
                    case 0: {
                        m = 0x42;
                        break;
                    }
                    case 1: {
                        m = 0x78;
                        break;
                    }
                    case 2: {
                        m = 0x59;
                        break;
                    }
                    case 3: {
                        m = 0x42;
                        break;
                    }
                    default: {
                        m = 0x6f;
                        break;
                    }
                }
                data[j] ^= m;
            }
            table[s] = new String(data).intern();
        }

        strings = table;
    }

    final static BigInteger constantD = new BigInteger(strings[10], 16);
    final static BigInteger constantE = new BigInteger(strings[5], 16);
    final static BigInteger constantF = new BigInteger(strings[7], 16);
    final static BigInteger constantG = new BigInteger(strings[12], 16);
    final static BigInteger constantH = new BigInteger(strings[15], 16);
    final static BigInteger constantI = new BigInteger(strings[8], 16);
    final static BigInteger constantJ = new BigInteger(strings[9], 16);
    final static BigInteger constantK = new BigInteger(strings[16], 16);
    final static BigInteger constantL = new BigInteger(strings[11], 16);
    final static BigInteger constantM = new BigInteger(strings[14], 16);
    final static BigInteger constantN = new BigInteger(strings[13], 16);
    final static BigInteger constantO = new BigInteger(strings[6], 16);

    protected AlgorithmParameters engineGenerateParameters() {
        if (params == null) {
            generateParameters();
        }
        return params;
    }

    protected void engineInit(AlgorithmParameterSpec parameterSpec,
            SecureRandom random) throws InvalidAlgorithmParameterException {

        this.random = random;
        initParams(parameterSpec);
    }

    private void initParams(AlgorithmParameterSpec parameterSpec)
        throws InvalidAlgorithmParameterException
    {
        AlgorithmParameters params = null;
        try {
            params = AlgorithmParameters.getInstance(strings[1], strings[0]);
        } catch (NoSuchAlgorithmException e) {
            // no parameters available; leave them unset
            this.params = null;
            return;
        } catch (NoSuchProviderException e) {
            throw new RuntimeException(e.getMessage());
        }

        try {
            params.init(parameterSpec);
        } catch (InvalidParameterSpecException e) {
           throw new InvalidAlgorithmParameterException();
        }

        this.params = params;
    }
   
    protected void engineInit(int keySize, SecureRandom random) {
        if (keySize >= 512 && keySize <= 2048 && keySize%64 == 0) {
            this.keySize = keySize;
            this.random = random;
            this.params = null;
        } else {
            throw new InvalidParameterException(strings[4]);
        }
    }

    private BigInteger generateGenerator(BigInteger p, BigInteger q) {

        BigInteger g = null;
        BigInteger h, pm1 = p.subtract(BigInteger.ONE);
        BigInteger e = pm1.divide(q);
        
        do {

            // randomly generate h, 1 < h < p
            do {
                int p_bitlength = p.bitLength();
                h = new BigInteger(p_bitlength, random);
            } while (!(h.compareTo(p) < 0 && h.compareTo(BigInteger.ONE) > 0));

            // g = h^((p-1)/q) mod p 
            g  = h.modPow(e,p);

        } while (!(g.compareTo(BigInteger.ONE) != 0));

        return g;
    }

    private void initFromValues(BigInteger p, BigInteger q, BigInteger g) {
        DSAParameterSpec paramSpec = new DSAParameterSpec(p, q, g);

        try {
            initParams(paramSpec);
        } catch (InvalidAlgorithmParameterException e) {
            throw new RuntimeException(e.toString());
        }

    }

    private byte[] xorBytes(byte[] b1, byte[] b2) {
        byte[] out = new byte[b1.length];
        for (int j = 0 ; j < out.length ; j++) 
            out[j] = (byte) (b1[j] ^ b2[j]);
        return out;
    }

    private void generateParameters() {

        final BigInteger bigOne = BigInteger.ONE;
        final BigInteger bigTwo = BigInteger.valueOf(2);
        final BigInteger bigLimit = bigTwo.pow(keySize-1);
        int seedSize = (keySize == 2048? 256 : 160);
        final int nRuns = 4096;
        final int certainty = 80; // probabilistic primality test

        BigInteger bigS, bigQ;

        final BigInteger bigSeedLimit = bigTwo.pow(seedSize);
        
        int nBirth = (keySize == 2048? 256 : 160);
        
        // L = the length of p in bits => keySize
        int n = (keySize-1) / nBirth;    
        // remaining bits of the highest-order piece of X
        int b = (keySize-1) % nBirth;
        final BigInteger bigHighLimit = bigTwo.pow(b);
        
        final String algorithm = keySize == 2048? strings[2] : strings[3];

        // start over with a new seed whenever nRuns candidates for p fail
        while (true) {

            // generate the prime q from a random seed
            do {
                byte[] bigSeed =  new byte[seedSize/8];
                random.nextBytes(bigSeed);

                bigS = new BigInteger(1, bigSeed);

                MessageDigest SHAhash = null;

                try {
                    SHAhash = MessageDigest.getInstance(algorithm, strings[0]);
                } catch ( NoSuchAlgorithmException e ) {
                    throw new RuntimeException( e.getMessage() );
                } catch ( NoSuchProviderException e ) {
                    throw new RuntimeException( e.getMessage() );
                }

                SHAhash.update(bigSeed, 0, bigSeed.length);
                byte[] U = SHAhash.digest();

                byte[] T = (bigS.add(BigInteger.ONE)).mod(bigSeedLimit)
                        .toByteArray();
                SHAhash.reset();
                SHAhash.update(T, 0, T.length);
                byte[] V = SHAhash.digest();

                byte[] W = xorBytes(U, V);

                bigQ = new BigInteger(1, W).setBit(0)
                        .setBit(seedSize-1);

            } while (!bigQ.isProbablePrime(certainty));
            
            // search for p using successive offsets
            BigInteger offset = bigTwo;
            for (int counter = 0; counter != nRuns;
                    counter++, offset = offset.add(offset).add(BigInteger.valueOf(n)).add(bigOne)) {
                
                BigInteger[] bigPiKey = new BigInteger[n+1];
                BigInteger rawX = bigS.add(offset);
                for (int j = 0 ; j <= n ; j++) {
                    BigInteger kj = rawX.add(BigInteger.valueOf(j));
                    bigPiKey[j] = kj.mod(bigSeedLimit);
                }

                // X = 2^(L-1) + W0 + W1*2^N + ... + (Wn mod 2^b)*2^(n*N)
                BigInteger ElevenBigX_0 = bigPiKey[0];
                for (int k = 1 ; k < n ; k++) {
                    ElevenBigX_0 = ElevenBigX_0.add(bigPiKey[k].shiftLeft(nBirth*k));
                }
                BigInteger ElevenBigX_1 = bigPiKey[n].mod(bigHighLimit);
                ElevenBigX_1 = ElevenBigX_1.shiftLeft(nBirth*n);
                BigInteger ElevenBigX = ElevenBigX_0.add(ElevenBigX_1);
                ElevenBigX = ElevenBigX.add(bigLimit);
                // p candidate = X - ((X mod 2q) - 1)
                BigInteger ElevenBigT = ElevenBigX.subtract(ElevenBigX.mod(bigTwo.multiply(bigQ))
                                              .subtract(bigOne));
                if (ElevenBigT.compareTo(bigLimit) < 0)
                    continue;

                if (ElevenBigT.isProbablePrime(certainty)) {
                    BigInteger p = ElevenBigT;

                    // select a generator g, using p
                    BigInteger g =  generateGenerator(p,bigQ);

                    initFromValues(p, bigQ, g);
                    return;
                }
            }
        }
    }

}
