/*
 * Encrypts and decrypts single 8-byte blocks with RC2. setKey expands the key bytes, bounded by
 * the effective key bits, into the 64 sixteen-bit words k, and encrypt and decrypt read those
 * words while turning the block into four little-endian words and back. setKey must run first,
 * since k is null until then. Decryption walks the same rounds and key words in reverse.
 */
package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.RC2ParameterSpec;

/**
 * The RC2 block cipher (RFC 2268) on one 8-byte block, with keys of 1 to
 * 128 bytes. The effective key bits come from an RC2ParameterSpec; without
 * one they are the key's own bits.
 */
final class RC2Engine
extends BlockCipher
{
	// PITABLE of RFC 2268, a permutation of the bytes
	private static final int[] piTable = {
		0xd9, 0x78, 0xf9, 0xc4, 0x19, 0xdd, 0xb5, 0xed, 0x28, 0xe9, 0xfd, 0x79, 0x4a, 0xa0, 0xd8, 0x9d,
		0xc6, 0x7e, 0x37, 0x83, 0x2b, 0x76, 0x53, 0x8e, 0x62, 0x4c, 0x64, 0x88, 0x44, 0x8b, 0xfb, 0xa2,
		0x17, 0x9a, 0x59, 0xf5, 0x87, 0xb3, 0x4f, 0x13, 0x61, 0x45, 0x6d, 0x8d, 0x09, 0x81, 0x7d, 0x32,
		0xbd, 0x8f, 0x40, 0xeb, 0x86, 0xb7, 0x7b, 0x0b, 0xf0, 0x95, 0x21, 0x22, 0x5c, 0x6b, 0x4e, 0x82,
		0x54, 0xd6, 0x65, 0x93, 0xce, 0x60, 0xb2, 0x1c, 0x73, 0x56, 0xc0, 0x14, 0xa7, 0x8c, 0xf1, 0xdc,
		0x12, 0x75, 0xca, 0x1f, 0x3b, 0xbe, 0xe4, 0xd1, 0x42, 0x3d, 0xd4, 0x30, 0xa3, 0x3c, 0xb6, 0x26,
		0x6f, 0xbf, 0x0e, 0xda, 0x46, 0x69, 0x07, 0x57, 0x27, 0xf2, 0x1d, 0x9b, 0xbc, 0x94, 0x43, 0x03,
		0xf8, 0x11, 0xc7, 0xf6, 0x90, 0xef, 0x3e, 0xe7, 0x06, 0xc3, 0xd5, 0x2f, 0xc8, 0x66, 0x1e, 0xd7,
		0x08, 0xe8, 0xea, 0xde, 0x80, 0x52, 0xee, 0xf7, 0x84, 0xaa, 0x72, 0xac, 0x35, 0x4d, 0x6a, 0x2a,
		0x96, 0x1a, 0xd2, 0x71, 0x5a, 0x15, 0x49, 0x74, 0x4b, 0x9f, 0xd0, 0x5e, 0x04, 0x18, 0xa4, 0xec,
		0xc2, 0xe0, 0x41, 0x6e, 0x0f, 0x51, 0xcb, 0xcc, 0x24, 0x91, 0xaf, 0x50, 0xa1, 0xf4, 0x70, 0x39,
		0x99, 0x7c, 0x3a, 0x85, 0x23, 0xb8, 0xb4, 0x7a, 0xfc, 0x02, 0x36, 0x5b, 0x25, 0x55, 0x97, 0x31,
		0x2d, 0x5d, 0xfa, 0x98, 0xe3, 0x8a, 0x92, 0xae, 0x05, 0xdf, 0x29, 0x10, 0x67, 0x6c, 0xba, 0xc9,
		0xd3, 0x00, 0xe6, 0xcf, 0xe1, 0x9e, 0xa8, 0x2c, 0x63, 0x16, 0x01, 0x3f, 0x58, 0xe2, 0x89, 0xa9,
		0x0d, 0x38, 0x34, 0x1b, 0xab, 0x33, 0xff, 0xb0, 0xbb, 0x48, 0x0c, 0x5f, 0xb9, 0xb1, 0xcd, 0x2e,
		0xc5, 0xf3, 0xdb, 0x47, 0xe5, 0xa5, 0x9c, 0x77, 0x0a, 0xa6, 0x20, 0x68, 0xfe, 0x7f, 0xc1, 0xad
	};

	// the rotation of each word in a mixing round
	private static final int[] shifts = { 1, 2, 3, 5 };

	private int[] k = null;	// the 64 expanded key words
	private int effectiveKeyBits;

	@Override
	int getBlockSize()
	{
		return 8;
	}

	int getEffectiveKeyBits()
	{
		return effectiveKeyBits;
	}

	@Override
	void setKey(Key key) throws InvalidKeyException
	{
		byte[] encoded = key == null ? null : key.getEncoded();
		// The effective bits default to the key's own bits, capped at 1024: a 16-byte key gives
		// 128, and a null key gives 0 and then fails the length check in expandKey.
		expandKey(encoded, encoded == null ? 0 : Math.min(8 * encoded.length, 1024));
	}

	@Override
	void setKey(Key key, AlgorithmParameterSpec params)
		throws InvalidKeyException, InvalidAlgorithmParameterException
	{
		if (!(params instanceof RC2ParameterSpec)) {
			// Any other kind of parameters, null included, falls back to the key's own bits.
			setKey(key);
			return;
		}
		int bits = ((RC2ParameterSpec) params).getEffectiveKeyBits();
		if (bits < 1 || bits > 1024)
			throw new InvalidAlgorithmParameterException("The effective key bits must be 1 to 1024, not " + bits);
		// The effective bits need not match the key length in either direction, so a 5-byte key
		// with 128 effective bits is accepted.
		expandKey(key == null ? null : key.getEncoded(), bits);
	}

	// The key expansion of RFC 2268, section 2.
	private void expandKey(byte[] encoded, int bits) throws InvalidKeyException
	{
		if (encoded == null || encoded.length < 1 || encoded.length > 128)
			throw new InvalidKeyException("The RC2 key must be 1 to 128 bytes long");
		int t = encoded.length;
		// t8 is the number of bytes the effective bits reach; 63 bits gives 8.
		int t8 = (bits + 7) / 8;
		int[] l = new int[128];
		for (int i = 0; i < t; i++)
			l[i] = encoded[i] & 0xff;
		// Each added byte is looked up from the sum of the byte before it and the byte t places
		// back, so all 128 bytes depend on the key bytes.
		for (int i = t; i < 128; i++)
			l[i] = piTable[(l[i - 1] + l[i - t]) & 0xff];
		// Precedence makes the mask 0xff >> (8 * t8 - bits): 63 bits gives 0x7f, and 1024 bits
		// gives 0xff at index 0, after which the loop below does not run.
		l[128 - t8] = piTable[l[128 - t8] & 0xff >> 8 * t8 - bits];
		// Working downward, each byte is rebuilt from the byte above it and the one t8 above, so
		// every byte below 128 - t8 ends up depending only on the t8 top bytes.
		for (int i = 127 - t8; i >= 0; i--)
			l[i] = piTable[l[i + 1] ^ l[i + t8]];
		k = new int[64];
		for (int i = 0; i < 64; i++)
			k[i] = l[2 * i] | l[2 * i + 1] << 8;
		effectiveKeyBits = bits;
	}

	// Five mixing rounds, a mashing round, six mixing, a mashing, five mixing.
	@Override
	void encrypt(byte[] in, int inOffset, int len, byte[] out, int outOffset)
	throws IllegalBlockSizeException
	{
		// j runs through all 64 key words, four per round.
		int[] r = toWords(in, inOffset, len);
		for (int round = 0, j = 0; round < 16; round++) {
			for (int i = 0; i < 4; i++, j++) {
				// (i + 3) & 3, (i + 2) & 3 and (i + 1) & 3 are the words one, two and three places
				// before i, wrapping around; words already updated this round are used as they now
				// stand.
				int sum = r[i] + k[j] + (r[(i + 3) & 3] & r[(i + 2) & 3]) + (~r[(i + 3) & 3] & r[(i + 1) & 3]);
				// The mask drops carries so the rotation works on exactly 16 bits: rotating 0x8001
				// left by 1 gives 0x0003.
				sum &= 0xffff;
				r[i] = (sum << shifts[i] | sum >>> 16 - shifts[i]) & 0xffff;
			}
			// The mashing after the 5th and 11th rounds (indexes 4 and 10) adds the key word
			// selected by the low six bits of the word before.
			if (round == 4 || round == 10)
				for (int i = 0; i < 4; i++)
					r[i] = (r[i] + k[r[(i + 3) & 3] & 63]) & 0xffff;
		}
		fromWords(r, out, outOffset);
	}

	@Override
	void decrypt(byte[] in, int inOffset, int len, byte[] out, int outOffset)
	throws IllegalBlockSizeException
	{
		int[] r = toWords(in, inOffset, len);
		// Rounds and key words are undone from the last, with j starting at 63 and stepping down.
		for (int round = 15, j = 63; round >= 0; round--) {
			// The words go from 3 down to 0, so the neighbours each undo reads hold the values
			// encryption used when it updated that word.
			for (int i = 3; i >= 0; i--, j--) {
				// Rotating right undoes the rotation; the same sum is then subtracted, and the
				// mask wraps negative results back into 16 bits.
				int word = (r[i] >>> shifts[i] | r[i] << 16 - shifts[i]) & 0xffff;
				r[i] = (word - k[j] - (r[(i + 3) & 3] & r[(i + 2) & 3]) - (~r[(i + 3) & 3] & r[(i + 1) & 3])) & 0xffff;
			}
			// Undoing the mash at the end of rounds 5 and 11 puts it just before rounds 4 and 10
			// are undone, the reverse of where encrypt mashes.
			if (round == 5 || round == 11)
				for (int i = 3; i >= 0; i--)
					r[i] = (r[i] - k[r[(i + 3) & 3] & 63]) & 0xffff;
		}
		fromWords(r, out, outOffset);
	}

	// The four little-endian 16-bit words of a block.
	private static int[] toWords(byte[] in, int offset, int len)
	throws IllegalBlockSizeException
	{
		// Anything but exactly one block is rejected, so callers pass one block at a time.
		if (len != 8)
			throw new IllegalBlockSizeException("RC2 takes one block of 8 bytes, not " + len);
		int[] r = new int[4];
		for (int i = 0; i < 4; i++)
			r[i] = in[offset + 2 * i] & 0xff | (in[offset + 2 * i + 1] & 0xff) << 8;
		return r;
	}

	private static void fromWords(int[] r, byte[] out, int offset)
	{
		for (int i = 0; i < 4; i++) {
			out[offset + 2 * i] = (byte) r[i];
			// The low byte goes first, mirroring toWords.
			out[offset + 2 * i + 1] = (byte) (r[i] >>> 8);
		}
	}
}
