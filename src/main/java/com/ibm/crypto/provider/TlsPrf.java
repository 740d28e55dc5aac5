/*
 * Computes the SSL and TLS key-derivation functions from a secret, a label and a seed. prfExpand
 * and legacyPrf lay out the secret and the label plus seed, then call expand, which runs P_hash
 * through hmac on a caller-given MessageDigest and XORs the result into a zeroed output. The
 * labels and round prefixes are ASCII byte arrays built once, when the class loads.
 */
package com.ibm.crypto.provider;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/*
 * The pseudo-random functions of SSL and TLS: the TLS 1.0 and 1.1 PRF
 * (P_MD5 xor P_SHA-1, RFC 2246 section 5), the TLS 1.2 PRF with a named
 * hash (P_hash, RFC 5246 section 5), the round prefixes "A", "BB", "CCC", ...
 * of the SSLv3 key derivation, and the labels of RFC 2246 and RFC 5246.
 */
final class TlsPrf {

	static final byte[] masterSecretLabel = label("master secret");
	static final byte[] keyExpansionLabel = label("key expansion");
	static final byte[] clientWriteKeyLabel = label("client write key");
	static final byte[] serverWriteKeyLabel = label("server write key");
	static final byte[] ivBlockLabel = label("IV block");

	static final byte[][] sslRoundPrefixes = new byte[10][];

	static {
		for (int i = 0; i < sslRoundPrefixes.length; i++) {
			sslRoundPrefixes[i] = new byte[i + 1];
			// Entry i holds i + 1 copies of 'A' + i: entry 0 is A, entry 2 is CCC and entry 9 is
			// ten J's.
			Arrays.fill(sslRoundPrefixes[i], (byte) ('A' + i));
		}
	}

	private TlsPrf() {
	}

	private static byte[] label(String label) {
		return label.getBytes(StandardCharsets.US_ASCII);
	}

	static byte[] concatRandoms(byte[] first, byte[] second) {
		// Appends second to first; here it forms the label followed by the seed.
		byte[] result = new byte[first.length + second.length];
		System.arraycopy(first, 0, result, 0, first.length);
		System.arraycopy(second, 0, result, first.length, second.length);
		return result;
	}

	/*
	 * The TLS 1.2 PRF: P_hash(secret, label + seed), with an HMAC on the
	 * named hash, whose output is prfHashLength and whose block is
	 * prfBlockSize bytes long.
	 */
	static byte[] prfExpand(byte[] secret, byte[] label, byte[] seed, int length, String prfHashAlg,
			int prfHashLength, int prfBlockSize) throws NoSuchAlgorithmException {
		byte[] output = new byte[length];
		// The output starts zeroed, so the XOR in expand leaves exactly P_hash.
		expand(MessageDigest.getInstance(prfHashAlg), prfBlockSize, secret, 0, secret.length,
				concatRandoms(label, seed), output);
		return output;
	}

	/*
	 * The TLS 1.0 and 1.1 PRF: P_MD5 on the first half of the secret xor
	 * P_SHA-1 on the second half (the halves share a byte when the length is
	 * odd); a null secret is empty.
	 */
	static byte[] legacyPrf(byte[] secret, byte[] label, byte[] seed, int length, MessageDigest md5,
			MessageDigest sha1) {
		if (secret == null)
			secret = new byte[0];
		// A 48-byte secret splits into bytes 0..23 and 24..47. A 5-byte secret gives a half of 3,
		// so MD5 takes bytes 0..2 and SHA-1 takes bytes 2..4.
		int half = (secret.length + 1) / 2;
		byte[] labelAndSeed = concatRandoms(label, seed);
		byte[] output = new byte[length];
		expand(md5, 64, secret, 0, half, labelAndSeed, output);
		// The second expand XORs onto the first, giving P_MD5 xor P_SHA-1.
		expand(sha1, 64, secret, secret.length - half, half, labelAndSeed, output);
		return output;
	}

	static byte[] legacyPrf(byte[] secret, byte[] label, byte[] seed, int length) throws NoSuchAlgorithmException {
		return legacyPrf(secret, label, seed, length, MessageDigest.getInstance("MD5"),
				MessageDigest.getInstance("SHA-1"));
	}

	/*
	 * P_hash: xors HMAC(secret, A(1) + seed) + HMAC(secret, A(2) + seed) + ...
	 * into output, where A(0) = seed and A(i) = HMAC(secret, A(i - 1)).
	 */
	private static void expand(MessageDigest digest, int blockSize, byte[] secret, int offset, int length,
			byte[] seed, byte[] output) {
		byte[] key = new byte[blockSize];
		// A secret longer than the block is hashed first, as HMAC keys are; a shorter one is
		// copied, and the rest of key stays zero.
		if (length > blockSize) {
			digest.update(secret, offset, length);
			byte[] keyHash = digest.digest();
			System.arraycopy(keyHash, 0, key, 0, keyHash.length);
		} else {
			System.arraycopy(secret, offset, key, 0, length);
		}
		byte[] a = seed;
		// Each pass yields one digest-length block: with SHA-256 and 48 output bytes, two passes
		// run and only 16 bytes of the second block are used.
		for (int done = 0; done < output.length;) {
			// A(i) is computed from A(i - 1) alone; the output block hashes A(i) followed by the
			// seed.
			a = hmac(digest, key, a, null);
			byte[] block = hmac(digest, key, a, seed);
			for (int i = 0; i < block.length && done < output.length; i++)
				output[done++] ^= block[i];
		}
	}

	// HMAC with a key already padded to the digest's block
	private static byte[] hmac(MessageDigest digest, byte[] key, byte[] data, byte[] moreData) {
		// The inner hash covers the key XOR 0x36, then the data, then moreData when it is not
		// null.
		for (int i = 0; i < key.length; i++)
			digest.update((byte) (key[i] ^ 0x36));
		digest.update(data);
		if (moreData != null)
			digest.update(moreData);
		byte[] inner = digest.digest();
		for (int i = 0; i < key.length; i++)
			digest.update((byte) (key[i] ^ 0x5C));
		// digest(inner) adds the inner hash after the key XOR 0x5C and resets the digest, so the
		// same MessageDigest can serve the next call.
		return digest.digest(inner);
	}
}
