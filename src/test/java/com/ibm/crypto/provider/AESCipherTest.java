/*
 * JUnit tests for the AES engines reached through an IBMJCE instance: known answers at the three
 * key sizes, updates split across calls, padding and key-length errors, key wrapping with plain
 * AES, and the AESWrap known answers. Each test passes the provider object itself to getInstance,
 * so the provider need not be registered. A Cipher is reused after doFinal or a new init, so
 * several tests rely on doFinal returning it to its initialized state.
 */
package com.ibm.crypto.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.InvalidKeyException;
import java.security.Key;
import java.util.HexFormat;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class AESCipherTest {
	private static final IBMJCE PROVIDER = new IBMJCE();
	private static final HexFormat HEX = HexFormat.of();
	/**
	 * One 16-byte block, so under PKCS5 padding every encryption of it is 32 bytes: the
	 * known-answer block and then a full padding block.
	 */
	private static final byte[] PLAIN = HEX.parseHex("00112233445566778899aabbccddeeff");
	private static final Key KEY = new SecretKeySpec(HEX.parseHex("009e604a6e419cd6a010ed980eea3d8a"), "AES");

	// FIPS 197 appendix C; "AES" is ECB with PKCS5 padding, so a padding block follows
	@ParameterizedTest
	@CsvSource({
		"009e604a6e419cd6a010ed980eea3d8a, 69c4e0d86a7b0430d8cdb78070b4c55a",
		"009e604a6e419cd6a010ed980eea3d8a1011121314151617, dda97ca4864cdfe06eaf70a0ec0d7191",
		"009e604a6e419cd6a010ed980eea3d8a101112131415161718191a1b1c1d1e1f, 8ea2b7ca516745bfeafc49904b496089" })
	void encryptsAndDecryptsTheKnownAnswers(String key, String cipherText) throws Exception {
		Key aesKey = new SecretKeySpec(HEX.parseHex(key), "AES");
		Cipher cipher = Cipher.getInstance("AES", PROVIDER);
		cipher.init(Cipher.ENCRYPT_MODE, aesKey);
		byte[] encrypted = cipher.doFinal(PLAIN);
		assertEquals(32, encrypted.length);
		// Only the first 16 bytes are the published answer; the second block encrypts the padding.
		assertEquals(cipherText, HEX.formatHex(encrypted, 0, 16));
		cipher.init(Cipher.DECRYPT_MODE, aesKey);
		assertArrayEquals(PLAIN, cipher.doFinal(encrypted));
	}

	@Test
	void updatesInPartsGiveWhatOneCallGives() throws Exception {
		// 45 zero bytes: two full blocks plus 13, which padding rounds up to 48.
		byte[] text = new byte[45];
		Cipher cipher = Cipher.getInstance("AES", PROVIDER);
		cipher.init(Cipher.ENCRYPT_MODE, KEY);
		byte[] whole = cipher.doFinal(text);
		// Traced: the update of 7 yields nothing and buffers 7; the update of 30 makes 37 and
		// yields 32; the doFinal of 8 finishes 13 bytes padded to 16. That is 48 in all, as the
		// single call gave.
		byte[] parts = concat(cipher.update(text, 0, 7), cipher.update(text, 7, 30), cipher.doFinal(text, 37, 8));
		assertArrayEquals(whole, parts);
		cipher.init(Cipher.DECRYPT_MODE, KEY);
		// Decryption may hold back its last block until doFinal so it can strip the padding;
		// concat accepts any split between the two calls as long as the joined bytes are right.
		assertArrayEquals(text, concat(cipher.update(whole, 0, 32), cipher.doFinal(whole, 32, 16)));
	}

	@Test
	void refusesBadPadding() throws Exception {
		Cipher cipher = Cipher.getInstance("AES", PROVIDER);
		cipher.init(Cipher.DECRYPT_MODE, KEY);
		// decrypts to PLAIN, whose last byte is no padding length
		assertThrows(BadPaddingException.class, () -> cipher.doFinal(HEX.parseHex("69c4e0d86a7b0430d8cdb78070b4c55a")));
	}

	@Test
	void refusesAKeyOfWrongLength() throws Exception {
		Cipher cipher = Cipher.getInstance("AES", PROVIDER);
		// 20 bytes is none of the AES key sizes 16, 24 and 32 used above.
		assertThrows(InvalidKeyException.class, () -> cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(new byte[20], "AES")));
	}

	@Test
	void wrapsAndUnwrapsASecretKey() throws Exception {
		// A 24-byte DESede key wraps under ECB with padding into 32 bytes; equality compares the
		// algorithm name and the key bytes.
		Key key = new SecretKeySpec(HEX.parseHex("0123456789abcdef0123456789abcdef0123456789abcdef"), "DESede");
		Cipher cipher = Cipher.getInstance("AES", PROVIDER);
		cipher.init(Cipher.WRAP_MODE, KEY);
		byte[] wrapped = cipher.wrap(key);
		cipher.init(Cipher.UNWRAP_MODE, KEY);
		assertEquals(key, cipher.unwrap(wrapped, "DESede", Cipher.SECRET_KEY));
	}

	// RFC 3394, 4.1; RFC 5649, 6: a key that is no multiple of 8 bytes is padded, in one block or in rounds
	@ParameterizedTest
	@CsvSource({
		"009e604a6e419cd6a010ed980eea3d8a, 00112233445566778899aabbccddeeff, 1fa68b0a8112b447aef34bd8fb5a7b829d3e862371d2cfe5",
		"5840df6e29b02af1ab493b705bf16ea1ae8338f4dcc176a8, 466f7250617369, afbeb0f07dfbf5419200f2ccb50bb24f",
		"5840df6e29b02af1ab493b705bf16ea1ae8338f4dcc176a8, c37b7e6492584340bed12207808941155068f738, "
				+ "138bdeaa9b8fa7fc61f97742e72248ee5ae6ae5360d1ae6a5f54f373fa543b6a" })
	void keyWrapMatchesRfc3394And5649(String kek, String key, String wrappedKey) throws Exception {
		Key wrappingKey = new SecretKeySpec(HEX.parseHex(kek), "AES");
		Cipher cipher = Cipher.getInstance("AESWrap", PROVIDER);
		cipher.init(Cipher.WRAP_MODE, wrappingKey);
		// Traced sizes: the 16-byte key is a multiple of 8 and wraps to 24 bytes per RFC 3394; the
		// 7-byte key pads to one 8-byte block and wraps to 16; the 20-byte key pads to 24 and
		// wraps to 32 over rounds.
		byte[] wrapped = cipher.wrap(new SecretKeySpec(HEX.parseHex(key), "AES"));
		assertEquals(wrappedKey, HEX.formatHex(wrapped));
		cipher.init(Cipher.UNWRAP_MODE, wrappingKey);
		assertEquals(key, HEX.formatHex(cipher.unwrap(wrapped, "AES", Cipher.SECRET_KEY).getEncoded()));
		// Flipping one bit must make the unwrap's integrity check fail with InvalidKeyException
		// rather than yield a different key.
		wrapped[3] ^= 1;
		assertThrows(InvalidKeyException.class, () -> cipher.unwrap(wrapped, "AES", Cipher.SECRET_KEY));
	}

	/**
	 * Joins the parts in order, copying into a new array at each step; with no parts it returns an
	 * empty array, and a null part throws NullPointerException.
	 */
	private static byte[] concat(byte[]... parts) {
		byte[] all = new byte[0];
		for (byte[] part : parts) {
			byte[] joined = new byte[all.length + part.length];
			System.arraycopy(all, 0, joined, 0, all.length);
			System.arraycopy(part, 0, joined, all.length, part.length);
			all = joined;
		}
		return all;
	}
}
