/*
 * Implements AES encryption and decryption of a single block for the block cipher framework. A
 * static initializer builds the S-box and its inverse once, using GF(2^8) arithmetic. setKey
 * validates and stores the raw key bytes, and init must run after it and before any encrypt or
 * decrypt, because init derives the round count and round keys. Each block is copied into a local
 * state array before any output is written, so in and out may be the same array. All round
 * functions work on that column-major 16-byte state.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.Key;

import javax.crypto.IllegalBlockSizeException;

/**
 * The AES block cipher (FIPS 197) on one 16-byte block. setKey takes the
 * key; init expands it into the round keys.
 */
final class AesKeyState
extends BlockCipher
{
	/**
	 * Both tables are filled once by the static initializer and then shared by every instance.
	 */
	private static final byte[] sBox = new byte[256];
	private static final byte[] inverseSBox = new byte[256];

	// SubBytes: the multiplicative inverse in GF(2^8), then the affine transformation
	static
	{
		for (int a = 0; a < 256; a++) {
			// For a = 0 the search is skipped and inverse stays 0. Otherwise b counts up from 1
			// until a·b = 1 in the field.
			int inverse = 0;
			for (int b = 1; a != 0 && inverse == 0; b++)
				if (multiply(a, b) == 1)
					inverse = b;
			int s = inverse;
			// The affine step XORs the inverse with its rotations left by 1 to 4 bits. Example:
			// for a = 1 the inverse is 1, so s = 1^2^4^8^16 = 0x1f, and 0x1f ^ 0x63 = 0x7c.
			for (int i = 1; i < 5; i++)
				s ^= (inverse << i | inverse >> 8 - i) & 0xff;
			sBox[a] = (byte) (s ^ 0x63);
			// The inverse table can be filled by index in the same pass because the S-box maps
			// 0..255 one-to-one.
			inverseSBox[s ^ 0x63] = (byte) a;
		}
	}

	/**
	 * This stays null until setKey succeeds, and init dereferences it.
	 */
	private byte[] key = null;
	private byte[] roundKeys = null;	// 16 bytes a round, laid out as the state
	private int rounds;

	/**
	 * Only the lengths listed in AES_KEYSIZES pass: 16, 24 or 32 bytes.
	 */
	static boolean isValidKeyLength(int length)
	{
		for (int size : AESConstants.AES_KEYSIZES)
			if (length == size)
				return true;
		return false;
	}

	@Override
	int getBlockSize()
	{
		return 16;
	}

	@Override
	void setKey(Key key) throws InvalidKeyException
	{
		// A null key and a key with no encoding are rejected the same way as a key of the wrong
		// length.
		byte[] encoded = key == null ? null : key.getEncoded();
		if (encoded == null || !isValidKeyLength(encoded.length))
			throw new InvalidKeyException("The AES key must be 16, 24 or 32 bytes long");
		// Only the bytes are stored here; roundKeys and rounds keep their old values until init
		// runs again.
		this.key = encoded;
	}

	/**
	 * Expands the key into the round keys (FIPS 197, 5.2).
	 */
	void init()
	{
		// nk is the key length in 32-bit words (4, 6 or 8). That gives 10, 12 or 14 rounds, and
		// 176, 208 or 240 bytes of round keys.
		int nk = key.length / 4;
		rounds = nk + 6;
		roundKeys = new byte[16 * (rounds + 1)];
		System.arraycopy(key, 0, roundKeys, 0, key.length);
		int rcon = 1;
		// Each new word i is built from word i-1 (held in temp) XORed with word i-nk.
		for (int i = nk; i < 4 * (rounds + 1); i++) {
			byte[] temp = new byte[4];
			System.arraycopy(roundKeys, 4 * (i - 1), temp, 0, 4);
			// Every nk-th word is rotated left one byte and substituted; first keeps the byte that
			// wraps to the end. The round constant then goes into byte 0 and is doubled in the
			// field: 1, 2, 4, …, 0x80, then 0x1b.
			if (i % nk == 0) {
				byte first = temp[0];
				for (int j = 0; j < 4; j++)
					temp[j] = sBox[(j < 3 ? temp[j + 1] : first) & 0xff];
				temp[0] ^= rcon;
				rcon = multiply(rcon, 2);
			} else if (nk > 6 && i % nk == 4) {
				for (int j = 0; j < 4; j++)
					temp[j] = sBox[temp[j] & 0xff];
			}
			for (int j = 0; j < 4; j++)
				roundKeys[4 * i + j] = (byte) (roundKeys[4 * (i - nk) + j] ^ temp[j]);
		}
	}

	@Override
	void encrypt(byte[] in, int inOffset, int len, byte[] out, int outOffset)
	throws IllegalBlockSizeException
	{
		// Exactly one block is accepted; modes loop over longer input themselves.
		if (len != 16)
			throw new IllegalBlockSizeException("AES takes one block of 16 bytes, not " + len);
		byte[] state = new byte[16];
		System.arraycopy(in, inOffset, state, 0, 16);
		addRoundKey(state, 0);
		for (int round = 1; round <= rounds; round++) {
			for (int i = 0; i < 16; i++)
				state[i] = sBox[state[i] & 0xff];
			shiftRows(state, 1);
			// The final round has no MixColumns. The coefficients 2, 3, 1, 1 give the forward
			// matrix rows by rotation.
			if (round < rounds)
				mixColumns(state, 2, 3, 1, 1);
			addRoundKey(state, round);
		}
		System.arraycopy(state, 0, out, outOffset, 16);
	}

	@Override
	void decrypt(byte[] in, int inOffset, int len, byte[] out, int outOffset)
	throws IllegalBlockSizeException
	{
		if (len != 16)
			throw new IllegalBlockSizeException("AES takes one block of 16 bytes, not " + len);
		byte[] state = new byte[16];
		System.arraycopy(in, inOffset, state, 0, 16);
		// Decryption undoes the rounds in reverse, starting from the last round key. The
		// coefficients 14, 11, 13, 9 form the inverse matrix, and it is skipped once round 0 is
		// reached.
		addRoundKey(state, rounds);
		for (int round = rounds - 1; round >= 0; round--) {
			shiftRows(state, 3);
			for (int i = 0; i < 16; i++)
				state[i] = inverseSBox[state[i] & 0xff];
			addRoundKey(state, round);
			if (round > 0)
				mixColumns(state, 14, 11, 13, 9);
		}
		System.arraycopy(state, 0, out, outOffset, 16);
	}

	private void addRoundKey(byte[] state, int round)
	{
		for (int i = 0; i < 16; i++)
			state[i] ^= roundKeys[16 * round + i];
	}

	// Row r moves r columns to the left (shift 1), or back (shift 3).
	private static void shiftRows(byte[] state, int shift)
	{
		// A copy is needed because each destination byte reads from another column of the original
		// state; row 0 never moves. With index r + 4c and shift 1, row 1 of column 0 takes the
		// byte from column 1.
		byte[] old = state.clone();
		for (int r = 1; r < 4; r++)
			for (int c = 0; c < 4; c++)
				state[r + 4 * c] = old[r + 4 * ((c + shift * r) & 3)];
	}

	// Each column times the polynomial with the given coefficients.
	private static void mixColumns(byte[] state, int... coefficients)
	{
		// column keeps a copy because all four outputs depend on the four original bytes. Output r
		// sums column[j]·coefficients[(j - r) & 3], so for r = 0 with 2, 3, 1, 1 it is 2·c0 ^ 3·c1
		// ^ c2 ^ c3.
		for (int c = 0; c < 16; c += 4) {
			byte[] column = { state[c], state[c + 1], state[c + 2], state[c + 3] };
			for (int r = 0; r < 4; r++) {
				int sum = 0;
				for (int j = 0; j < 4; j++)
					sum ^= multiply(column[j] & 0xff, coefficients[(j - r) & 3]);
				state[c + r] = (byte) sum;
			}
		}
	}

	// Multiplication in GF(2^8) modulo x^8 + x^4 + x^3 + x + 1.
	private static int multiply(int a, int b)
	{
		int product = 0;
		// Shift-and-add: each set bit of b XORs the current a into product, and a doubles each
		// step, reduced by 0x11b when bit 8 appears. Example: multiply(0x80, 2) doubles 0x80 to
		// 0x100 ^ 0x11b = 0x1b, then adds it, giving 0x1b.
		for (; b != 0; b >>= 1) {
			if ((b & 1) != 0)
				product ^= a;
			a = (a & 0x80) != 0 ? (a << 1) ^ 0x11b : a << 1;
		}
		return product;
	}
}
