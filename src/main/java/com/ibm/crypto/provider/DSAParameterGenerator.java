/*
 * Generates DSA domain parameters (a prime p of keySize bits, a prime q dividing p - 1, and a
 * generator g of order q), wrapped in an AlgorithmParameters object. Callers use one of the two
 * engineInit overloads and then engineGenerateParameters. The overload that takes a parameter spec
 * builds the result directly. The overload that takes a size clears the cached result, so the next
 * call runs the seeded hash search for q, then for p, then picks g. Algorithm and provider names
 * and an error message come from a static string table built when the class loads.
 */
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

    /**
     * Bit length L of p. It defaults to 2048 and is replaced only by a size that engineInit(int,
     * SecureRandom) accepts.
     */
    private int keySize = 2048;
    /**
     * Randomness for the q seeds and for the base h in generateGenerator. Both engineInit
     * overloads set it, so one of them must run before generation.
     */
    private SecureRandom random;
    /**
     * Cached result. While it is null, the next engineGenerateParameters call runs the search.
     * Once set, every later call returns the same object until an init replaces or clears it.
     */
    private AlgorithmParameters params;

    private static final String[] strings;

    static {
        // Holds 17 entries. The indices used below are 0 (provider name), 1 to 3 (algorithm names)
        // and 4 (message for an invalid size).
        final String[] table = new String[17];

        // each entry is decoded by XOR with a repeating five-value key
        for (int s = 0; s < table.length; s++) {
            String k = "";
            char[] data = k.toCharArray();

            for (int j = 0; j < data.length; j++) {

                int m;
                // The key depends only on the position within the string, so positions 0, 5, 10
                // and so on all use the first value.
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
            // Interning makes each entry share the pooled instance of an equal string.
            table[s] = new String(data).intern();
        }

        strings = table;
    }

    /**
     * Fixed p, q, g triples for 512, 768, 1024 and 2048 bits. Each q has 5 words (160 bits) except
     * q2048, which has 8 words (256 bits).
     */
    final static BigInteger p512 = number(new int[] {
        0x9f917ddb, 0x0648a641, 0x55d548a8, 0xd7f9767c, 0xe153a3d6, 0xe1a146a7, 0x4ea59121, 0x5197cf51,
        0x21dd89bf, 0x262aa5e1, 0xdb2e3bec, 0xbaa9cdc7, 0x2208f0a6, 0xec4f804a, 0x12f62658, 0x029444a9
    });
    final static BigInteger q512 = number(new int[] {
        0xf005f42a, 0xffceaa35, 0x18ab6809, 0x16ef8678, 0xd958ec4b
    });
    final static BigInteger g512 = number(new int[] {
        0x23ecfd8f, 0x4822b754, 0x2263dd8d, 0x5c113721, 0xe957e642, 0x2df0648e, 0xa8a8d658, 0xde362064,
        0xea878dff, 0x5e49fee0, 0xbfd154c3, 0x9a6a7cfb, 0x4436ea81, 0xf97bcd00, 0x50885429, 0xf76b817d
    });
    final static BigInteger p768 = number(new int[] {
        0xa9328bb1, 0x529ed2d1, 0xe2fda9c0, 0x7f9a5c3d, 0x73ed1c2a, 0xa807802b, 0x9a11335e, 0x3d4b43f7,
        0x05a5a02f, 0x07cb2958, 0x61335f91, 0x59d1afc8, 0x99e39c14, 0x7e55cbd3, 0xddcfb7ce, 0x8f486714,
        0xbd241e3e, 0xcc16166a, 0x6caaba75, 0xe641a2ad, 0x69d749c1, 0xb2dd4872, 0x0a712839, 0xcbe18c5d
    });
    final static BigInteger q768 = number(new int[] {
        0xff35a8c1, 0x35fdb34a, 0x2383abb5, 0x357200e1, 0xc7cf2e2b
    });
    final static BigInteger g768 = number(new int[] {
        0xa5324e72, 0x93973585, 0x094a67c0, 0xe6e66ed8, 0x1c666a4d, 0x7599bc2f, 0x920e0967, 0xfc69eccc,
        0xb1632ff3, 0xc6e92947, 0x7063636e, 0x80ae6a07, 0xbdbb37fb, 0x7211d63e, 0xfeaa7352, 0xd667f9a1,
        0x59fd1884, 0x77cce7b1, 0x3da30f2e, 0xff2b8b2f, 0xce3e81a3, 0x4790b7dd, 0x6b9ec6b2, 0x3c3e650a
    });
    final static BigInteger p1024 = number(new int[] {
        0xd350d73d, 0x84e53a24, 0x4d362551, 0xbffc7366, 0xeab41017, 0xfbe4ae64, 0xccb66ec9, 0x75897506,
        0x859cebf6, 0xf5dd09a7, 0xe675202a, 0x1c351832, 0xc4e60ea8, 0x757bb651, 0x17e04f66, 0x3c7e855a,
        0x64f8f686, 0x08ebdc7a, 0x2d2d4f50, 0xeec616bf, 0x150ae305, 0x46ddb0a0, 0x0af5e560, 0x980a15a9,
        0x91585a87, 0xfa3e526b, 0x028e2635, 0xcb74859d, 0xd3db3a4f, 0x6806ee29, 0x9ce1225e, 0x07526989
    });
    final static BigInteger q1024 = number(new int[] {
        0x92c04c59, 0xa808fbf5, 0xda0dac57, 0x593cfe64, 0x792a0d9d
    });
    final static BigInteger g1024 = number(new int[] {
        0x0c64e084, 0xecf01f57, 0x3a4eb0f9, 0x8ad1ddca, 0x03158775, 0x07200557, 0x9e44d99e, 0x038eb513,
        0x2038f534, 0x07679a11, 0xce5ffe2a, 0x1644077b, 0xffab0fef, 0xc3ec5637, 0x463292d8, 0x12d3d491,
        0x18a97cad, 0xacf360f2, 0x7985844d, 0x85d069db, 0x7c390861, 0x34b1157a, 0x80206782, 0x26a33a12,
        0xc8b223f6, 0xc34512e9, 0xe831c8ae, 0x4f0cea3e, 0x835a476a, 0xc8a36409, 0x9dc5dd19, 0x1e0f7dbd
    });
    final static BigInteger p2048 = number(new int[] {
        0xd54fe81e, 0xd64d6880, 0x6035fa5f, 0xd53e9a44, 0x094b4e16, 0x76112ecb, 0x1330a318, 0xe4424767,
        0xc8f569a7, 0x8d67214d, 0x1f67cffd, 0xbb2107d1, 0x1c01b7f8, 0x612d2d5c, 0xf46e21f9, 0x17620664,
        0x4328c215, 0x59729e39, 0x4b35acaa, 0xae814361, 0x2ab45065, 0x477c90aa, 0xd2c6ed73, 0x88195b52,
        0x845473cf, 0xc31bd449, 0xc48ac93a, 0xf8dec942, 0x8b6a2090, 0x025b13b9, 0xef0408c9, 0x0b65ca67,
        0xbc91d5d7, 0x185c68f4, 0xe262e264, 0x76ebd64e, 0x4123b4eb, 0x26cee048, 0xb2b0280d, 0xfb1afced,
        0x3ccfd609, 0xd6f8ff05, 0x39e41370, 0xec72023c, 0xe41e8ed9, 0x025b6d7a, 0x780eb6da, 0x5eeed1bc,
        0xa3d81363, 0xfcb155fb, 0xa3eac08c, 0x04556067, 0x0e0db1b0, 0xbfc0e734, 0x30e37d59, 0xd631e275,
        0x59edcaa2, 0x0d4bf296, 0xb72141b6, 0x7d58bdfc, 0x82244c2c, 0xc23304ff, 0x0384c0ee, 0x937fd4bf
    });
    final static BigInteger q2048 = number(new int[] {
        0xaee58233, 0x526304f4, 0x20d28273, 0x876396ee, 0xe7df264b, 0x425ed7f3, 0x6de44bd4, 0x278d87d3
    });
    final static BigInteger g2048 = number(new int[] {
        0xcb059fb9, 0x06fdb1af, 0x3083cdac, 0x1f619623, 0xee60b082, 0x79d02d7e, 0xe3463412, 0x04b19e48,
        0x5de7f33d, 0xebd8eb13, 0x5f9461ef, 0x51231fa2, 0x89ce875d, 0x7225e0af, 0x911298ce, 0xfb65da92,
        0x6b92ca10, 0x2898a152, 0x2417671e, 0xb6b8f606, 0x4e1153f9, 0xaf6a0c37, 0x29ddfeca, 0x6f949a39,
        0x5ffad296, 0x5ff4639e, 0xc1e1cf49, 0x19d4b003, 0xd86cf820, 0x84530320, 0x920b5c88, 0x3dcea8fd,
        0x87db5f34, 0x9c541be6, 0x05d4e8e0, 0xc33461d0, 0x12cefa81, 0xa858bd6f, 0xf442616b, 0x04f0888f,
        0xb95543ae, 0x8f8c9022, 0xcf6c38ba, 0x0c557825, 0x983d35b8, 0x9389706f, 0xba95b2a1, 0xd0147991,
        0x918f8fb8, 0xc74b0e87, 0x1640bea5, 0xa5b81aa7, 0x13854409, 0x622e10ef, 0xe556396a, 0x71475960,
        0x17c217d1, 0x2cdb046c, 0xf151b5ea, 0x4cc59b3b, 0x861b6358, 0xd6324614, 0xcb374e6d, 0x9783c796
    });

    // precomputed domain parameters, as 32-bit words, most significant first
    private static BigInteger number(int[] words) {
        BigInteger n = BigInteger.ZERO;
        // Masking with 0xffffffffL stops a negative int from sign-extending, so {0x1, 0xffffffff}
        // gives 0x1ffffffff and not -1.
        for (int w : words)
            n = n.shiftLeft(32).or(BigInteger.valueOf(w & 0xffffffffL));
        return n;
    }

    /**
     * The search runs at most once per init.
     */
    protected AlgorithmParameters engineGenerateParameters() {
        if (params == null) {
            generateParameters();
        }
        return params;
    }

    protected void engineInit(AlgorithmParameterSpec parameterSpec,
            SecureRandom random) throws InvalidAlgorithmParameterException {

        // The random source is stored even though the spec path does no search, so a later
        // generation after a failed lookup still has randomness.
        this.random = random;
        initParams(parameterSpec);
    }

    private void initParams(AlgorithmParameterSpec parameterSpec)
        throws InvalidAlgorithmParameterException
    {
        AlgorithmParameters params = null;
        try {
            // If the algorithm is unavailable, params stays null and the next
            // engineGenerateParameters call falls back to a search at the current keySize. A
            // missing provider instead surfaces as an unchecked exception that keeps only the
            // message.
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
           // The checked exception from init is replaced with one that carries no message or
           // cause.
           throw new InvalidAlgorithmParameterException();
        }

        this.params = params;
    }
   
    protected void engineInit(int keySize, SecureRandom random) {
        // Accepts multiples of 64 from 512 to 2048. For example, 1024 passes, and 1000 fails
        // because 1000 % 64 = 40. On rejection, keySize, random and params are all left unchanged.
        if (keySize >= 512 && keySize <= 2048 && keySize%64 == 0) {
            this.keySize = keySize;
            this.random = random;
            this.params = null;
        } else {
            throw new InvalidParameterException(strings[4]);
        }
    }

    /**
     * Raises a random base to the power (p-1)/q. Because q divides p-1 and p is prime, g^q =
     * h^(p-1) = 1 mod p, so any result other than 1 has order exactly q.
     */
    private BigInteger generateGenerator(BigInteger p, BigInteger q) {

        BigInteger g = null;
        BigInteger h, pm1 = p.subtract(BigInteger.ONE);
        BigInteger e = pm1.divide(q);
        
        do {

            // randomly generate h, 1 < h < p
            do {
                // The value is uniform below 2^bitLength. Since p is at least 2^(bitLength-1),
                // each draw falls inside (1, p) with probability of about one half or more.
                h = new BigInteger(p.bitLength(), random);
            } while (!(h.compareTo(p) < 0 && h.compareTo(BigInteger.ONE) > 0));

            // g = h^((p-1)/q) mod p 
            g  = h.modPow(e,p);

        } while (!(g.compareTo(BigInteger.ONE) != 0));

        return g;
    }

    /**
     * Converts the checked exception into an unchecked one, because generateParameters has no
     * throws clause.
     */
    private void initFromValues(BigInteger p, BigInteger q, BigInteger g) {
        DSAParameterSpec paramSpec = new DSAParameterSpec(p, q, g);

        try {
            initParams(paramSpec);
        } catch (InvalidAlgorithmParameterException e) {
            throw new RuntimeException(e.toString());
        }

    }

    /**
     * The output takes the length of b1, so b2 must be at least as long. Here both inputs are
     * digests from the same algorithm.
     */
    private byte[] xorBytes(byte[] b1, byte[] b2) {
        byte[] out = new byte[b1.length];
        for (int j = 0 ; j < out.length ; j++) 
            out[j] = (byte) (b1[j] ^ b2[j]);
        return out;
    }

    private void generateParameters() {

        final BigInteger bigOne = BigInteger.ONE;
        final BigInteger bigTwo = BigInteger.valueOf(2);
        // This is 2^(L-1), the lower bound that gives p exactly L bits. For L = 1024 it is 2^1023.
        final BigInteger bigLimit = bigTwo.pow(keySize-1);
        // Also fixes the bit length of q, through setBit(seedSize-1) below.
        int seedSize = (keySize == 2048? 256 : 160);
        final int nRuns = 4096;
        final int certainty = 80; // probabilistic primality test

        BigInteger bigS, bigQ;
        MessageDigest SHAhash = null;

        final BigInteger bigSeedLimit = bigTwo.pow(seedSize);
        
        int hashSize = (keySize == 2048? 256 : 160);
        
        // L = the length of p in bits => keySize
        int n = (keySize-1) / hashSize;    
        // remaining bits of the highest-order piece of X
        int b = (keySize-1) % hashSize;
        final BigInteger bigHighLimit = bigTwo.pow(b);
        
        final String algorithm = keySize == 2048? strings[2] : strings[3];

        // start over with a new seed whenever nRuns candidates for p fail
        while (true) {

            // generate the prime q from a random seed
            do {
                // The seed is 20 bytes, or 32 for 2048-bit keys.
                byte[] bigSeed =  new byte[seedSize/8];
                random.nextBytes(bigSeed);

                bigS = new BigInteger(1, bigSeed);

                try {
                    SHAhash = MessageDigest.getInstance(algorithm, strings[0]);
                } catch ( NoSuchAlgorithmException e ) {
                    throw new RuntimeException( e.getMessage() );
                } catch ( NoSuchProviderException e ) {
                    throw new RuntimeException( e.getMessage() );
                }

                SHAhash.update(bigSeed, 0, bigSeed.length);
                byte[] U = SHAhash.digest();

                // Hashes S+1 wrapped at 2^seedSize. toByteArray gives the minimal two's-complement
                // form, which may differ in length from the seed.
                byte[] T = (bigS.add(BigInteger.ONE)).mod(bigSeedLimit)
                        .toByteArray();
                SHAhash.reset();
                SHAhash.update(T, 0, T.length);
                byte[] V = SHAhash.digest();

                byte[] W = xorBytes(U, V);

                // Bit 0 makes q odd, and the top bit gives it exactly seedSize bits, for example
                // 160.
                bigQ = new BigInteger(1, W).setBit(0)
                        .setBit(seedSize-1);

            } while (!bigQ.isProbablePrime(certainty));
            
            // search for p using successive offsets
            BigInteger offset = bigTwo;
            // Each run moves the offset by n+1, so each candidate hashes a fresh block of n+1
            // consecutive seed values. After 4096 failed candidates the for loop ends, and the
            // while loop draws a new seed and a new q.
            for (int counter = 0; counter != nRuns;
                    counter++, offset = offset.add(BigInteger.valueOf(n)).add(bigOne)) {
                
                BigInteger[] bigW = new BigInteger[n+1];
                BigInteger rawX = bigS.add(offset);
                for (int j = 0 ; j <= n ; j++) {
                    BigInteger kj = rawX.add(BigInteger.valueOf(j));
                    byte[] Vj = kj.mod(bigSeedLimit).toByteArray();
                    // digest(byte[]) also resets the digest, so each W_j is an independent hash of
                    // its own input.
                    bigW[j] = new BigInteger(1, SHAhash.digest(Vj));
                }

                // X = 2^(L-1) + W0 + W1*2^N + ... + (Wn mod 2^b)*2^(n*N)
                BigInteger bigX0 = bigW[0];
                // The last word is handled separately because only its low b bits are kept. This
                // keeps the sum below 2^(L-1), so adding bigLimit places X in [2^(L-1), 2^L).
                for (int k = 1 ; k < n ; k++) {
                    bigX0 = bigX0.add(bigW[k].shiftLeft(hashSize*k));
                }
                // The modulus 2^b trims W_n so that, after the shift by hashSize*n, its top bit is
                // bit L-2.
                BigInteger bigX1 = bigW[n].mod(bigHighLimit);
                bigX1 = bigX1.shiftLeft(hashSize*n);
                BigInteger bigX = bigX0.add(bigX1);
                bigX = bigX.add(bigLimit);
                // p candidate = X - ((X mod 2q) - 1)
                BigInteger bigP = bigX.subtract(bigX.mod(bigTwo.multiply(bigQ))
                                              .subtract(bigOne));
                // The subtraction can push p below 2^(L-1). Such a candidate still counts as one
                // of the runs.
                if (bigP.compareTo(bigLimit) < 0)
                    continue;

                // With certainty 80, a composite number is accepted with probability at most
                // 2^-80.
                if (bigP.isProbablePrime(certainty)) {
                    // select a generator g, using p
                    BigInteger g =  generateGenerator(bigP,bigQ);

                    // This stores the result in params, and the return ends both loops.
                    initFromValues(bigP, bigQ, g);
                    return;
                }
            }
        }
    }

}
