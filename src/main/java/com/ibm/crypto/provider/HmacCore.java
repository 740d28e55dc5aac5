/*
 * Computes a keyed two-pass digest: the inner pass hashes key, inner pad and data, and the outer
 * pass hashes key, outer pad and the inner result. The keyPending flag lets every update method,
 * reset and computeMac agree on whether the key prefix is already in the digest. init must succeed
 * before any update, because the key is otherwise null.
 */
package com.ibm.crypto.provider;

import java.nio.ByteBuffer;
import java.security.DigestException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.SecretKey;

final class HmacCore {
	private final MessageDigest digest;
	private final byte[] innerPad;
	private final byte[] outerPad;
	private byte[] key;
	/**
	 * True while the key and inner pad have not yet been fed for the current message.
	 */
	private boolean keyPending;

	// Strings are stored XOR-encoded with a five-byte repeating key.
	private static final String[] strings = { decode(""), decode(""), decode("") };

	/**
	 * Each char is XORed with a key picked by its index mod 5; for example, index 6 gives 6 % 5 =
	 * 1 and uses 67.
	 */
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 115;
				break;
			case 1:
				key = 67;
				break;
			case 2:
				key = 99;
				break;
			case 3:
				key = 42;
				break;
			default:
				key = 98;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	HmacCore(String digestAlgo, byte[] innerPad, byte[] outerPad) throws NoSuchAlgorithmException {
		this.digest = MessageDigest.getInstance(digestAlgo);
		this.innerPad = innerPad;
		this.outerPad = outerPad;
		this.keyPending = true;
	}

	void init(Key key, AlgorithmParameterSpec spec) throws InvalidKeyException, InvalidAlgorithmParameterException {
		if (spec != null) {
			throw new InvalidAlgorithmParameterException(strings[1]);
		}

		if (!(key instanceof SecretKey)) {
			throw new InvalidKeyException(strings[2]);
		}

		this.key = key.getEncoded();

		if ((this.key == null) || (this.key.length == 0)) {
			throw new InvalidKeyException(strings[0]);
		}

		// Drops any half-fed message so the new key applies from the next update.
		reset();
	}

	int getMacLength() {
		return this.digest.getDigestLength();
	}

	void reset() {
		// When keyPending is already true, nothing of the current message is in the digest, so no
		// reset is needed.
		if (!this.keyPending) {
			this.digest.reset();
			this.keyPending = true;
		}
	}

	void updateByte(byte input) {
		if (this.keyPending) {
			this.digest.update(this.key);
			this.digest.update(this.innerPad);
			this.keyPending = false;
		}
		this.digest.update(input);
	}

	void updateBytes(byte[] input, int offset, int len) {
		if (this.keyPending) {
			this.digest.update(this.key);
			this.digest.update(this.innerPad);
			this.keyPending = false;
		}
		this.digest.update(input, offset, len);
	}

	void updateBuffer(ByteBuffer input) {
		if (this.keyPending) {
			this.digest.update(this.key);
			this.digest.update(this.innerPad);
			this.keyPending = false;
		}
		this.digest.update(input);
	}

	byte[] computeMac() {
		// With no data fed, the key prefix is still added, so an empty message gets a proper MAC.
		// Otherwise the flag is re-armed for the next message, since digest() below resets the
		// digest.
		if (this.keyPending) {
			this.digest.update(this.key);
			this.digest.update(this.innerPad);
		} else {
			this.keyPending = true;
		}
		byte[] resultOfInnerDigest = this.digest.digest();

		this.digest.update(this.key);
		this.digest.update(this.outerPad);
		this.digest.update(resultOfInnerDigest);
		try {
			// Overwrites the inner result in place; the outer output has the same length because
			// both passes use one algorithm.
			this.digest.digest(resultOfInnerDigest, 0, resultOfInnerDigest.length);
		} catch (DigestException ex) {
			throw new ProviderException(ex);
		}
		return resultOfInnerDigest;
	}
}
