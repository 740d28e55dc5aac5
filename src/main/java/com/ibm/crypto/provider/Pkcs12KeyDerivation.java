package com.ibm.crypto.provider;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.Arrays;

class Pkcs12KeyDerivation {
    private static final String[] strings;
    static final String providerName;
    
    static {
        providerName = decode("");

        final String[] array = new String[13];
        array[0] = decode("");
        array[1] = decode("");
        array[2] = decode("");
        array[3] = decode("");
        array[4] = decode("");
        array[5] = decode("");
        array[6] = decode("");
        array[7] = decode("");
        array[8] = decode("");
        array[9] = decode("");
        array[10] = decode("");
        array[11] = decode("");
        array[12] = decode("");

        strings = array;
    }

    // Strings are kept XOR-masked in the class file and unmasked on class load.
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 34;
                    break;
                case 1:
                    key = 79;
                    break;
                case 2:
                    key = 8;
                    break;
                case 3:
                    key = 54;
                    break;
                default:
                    key = 5;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

	
	/**
	 * Purpose bytes written into D; deriveKey also accepts 3.
	 */
	static final byte TYPE_KEY = 1;
	static final byte TYPE_IV = 2;

	protected static byte[] deriveKey(byte purpose, String hashAlgName, char[] password,
			byte[] salt, int iterations, int desiredKeyLen) throws NoSuchAlgorithmException {
		
		// check parameters
		if ((purpose != TYPE_KEY) && (purpose != TYPE_IV) && (purpose != 3))
			throw new IllegalArgumentException(strings[1] + purpose + strings[3]);
		if ((hashAlgName == null) || (hashAlgName.length() == 0))
			throw new IllegalArgumentException(strings[9]);
		if (iterations <= 0)
			throw new IllegalArgumentException(strings[0]);
		if (desiredKeyLen <= 0)
			throw new IllegalArgumentException(strings[12]);
		
		// u = digest length, v = digest block length, both in bytes
		int v, u;
		// Only these five names are accepted, and each fixes u and v.
		if (hashAlgName.equalsIgnoreCase(strings[8]) ||
				hashAlgName.equalsIgnoreCase(strings[6]) ||
				hashAlgName.equalsIgnoreCase(strings[7])) {
			u = 20;
			v = 64;
		}
		else if (hashAlgName.equalsIgnoreCase(strings[11]) ||
				hashAlgName.equalsIgnoreCase(strings[10])) {
			u = 16;
			v = 64;
		}
		else {
			throw new IllegalArgumentException(strings[5] + hashAlgName + strings[4]);
		}
		// Password as big-endian two-byte chars plus two trailing zero bytes.
		byte[] password16Bits = toBytes(password);
		MessageDigest sha;
		try {
			// A missing provider becomes a RuntimeException; an unknown algorithm propagates
			// NoSuchAlgorithmException.
			sha = MessageDigest.getInstance(hashAlgName, providerName);
		}
		catch (NoSuchProviderException e) {
			throw new RuntimeException(strings[2]);
		}

		// Number of output blocks needed: 24 bytes with u of 20 gives 40 / 20 = 2.
		int c = roundUp(desiredKeyLen, u) / u;
		byte[] D = new byte[v];			
		// Salt and password are each repeated up to a multiple of v, so an 8-byte salt fills 64
		// bytes while an empty salt gives length 0.
		int S_len = roundUp(salt.length, v);
		int P_len = roundUp(password16Bits.length, v);
		byte[] I = new byte[S_len + P_len];			
		byte[] derivedKey = new byte[desiredKeyLen];
		// Filling D with the purpose byte makes key and IV derivations from the same inputs
		// differ.
		Arrays.fill(D, purpose);
		fillRepeated(salt, I, 0, S_len);
		fillRepeated(password16Bits, I, S_len, P_len);

		int i;
		byte[] Ai;
		byte[] B = new byte[v];
		byte[] Ij = new byte[v];
		for (i = 0; ; ++i) {
			sha.update(D);
			sha.update(I);
			Ai = sha.digest();	
			for (int j = 1; j < iterations; ++j)
				Ai = sha.digest(Ai);
			// desiredKeyLen shrinks by u per block, so the last copy takes just the remainder: for
			// 24 bytes, 20 go to offset 0 and then 4 to offset 20.
			System.arraycopy(Ai, 0, derivedKey, i * u, Math.min(desiredKeyLen, u));
			
			if (i + 1 == c)
				break;
				
			// modifying I
			fillRepeated(Ai, B, 0, B.length);
			BigInteger bigB = (new BigInteger(1, B)).add(BigInteger.ONE);
			for (int j = 0; j < I.length; j += v) {
				// Ij is replaced by toByteArray's result, whose length can differ from v, so it is
				// reallocated before reuse.
				if (Ij.length != v)
					Ij = new byte[v];
				System.arraycopy(I, j, Ij, 0, v);
				Ij = (new BigInteger(1, Ij)).add(bigB).toByteArray();					
				// toByteArray may add one leading carry or sign byte, leaving only the low v bytes
				// to keep; or it may return fewer than v bytes when leading zeros drop, and these
				// are padded back with zeros.
				int k = Ij.length - v;
				if (k >= 0)
					System.arraycopy(Ij, k, I, j, v);					
				else if (k < 0) {
					Arrays.fill(I, j, j + -k, (byte) 0);
					System.arraycopy(Ij, 0, I, j + -k, Ij.length);
				}
			}
			desiredKeyLen -= u;
		}
		// Wipes the byte copy of the password; the caller's char array is left as it was.
		Arrays.fill(password16Bits, (byte) 0);
		return derivedKey;
	}
	
	private static int roundUp(int size, int blk) {
		// Rounds up to a multiple of blk: (20, 64) gives 64, (65, 64) gives 128, and 0 stays 0.
		return (size + blk - 1) / blk * blk;
	}
	
	// Fills len bytes of dest, starting at offset, with repeated copies of S.
	private static void fillRepeated(byte[] S, byte[] dest, int offset, int len) {
		if (S.length == 0)
			return;
		int i, j;
		// Makes k whole copies and then a partial one: a 3-byte S with len 8 copies at offsets 0
		// and 3, then 2 bytes at 6.
		int k = len / S.length;
		for (i = j = 0; i < k; i++, j += S.length)
			System.arraycopy(S, 0, dest, j + offset, S.length);
		System.arraycopy(S, 0, dest, j + offset, len - j);
	}
	
	private static byte[] toBytes(char[] chars) {
		byte[] out = new byte[0];
		if (chars == null)
			return out;
		if (chars.length > 0)
			out = new byte[(chars.length + 1) * 2];
		int i, j;
		for (i = j = 0; i < chars.length; i++, j += 2) {
			out[j] = (byte) ((chars[i] >>> 8) & 0xFF);
			out[j + 1] = (byte) (chars[i] & 0xFF);
		}
		return out;
	}
}
