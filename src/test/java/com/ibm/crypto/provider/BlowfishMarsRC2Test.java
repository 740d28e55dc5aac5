/*
 * JUnit tests for IBMJCE's Blowfish, MARS and RC2 engines, plus the Blowfish, MARS, RC4 and
 * ARCFOUR key generators. They cover known answers, key wrapping, refused key and parameter sizes,
 * keys built by the MARS and RC2 key factories, and the DER form of IV parameters. Every engine
 * comes from the provider object directly, and one Cipher is reinitialized between steps.
 */
package com.ibm.crypto.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.spec.InvalidParameterSpecException;
import java.security.spec.KeySpec;
import java.util.Arrays;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class BlowfishMarsRC2Test {
	private static final IBMJCE PROVIDER = new IBMJCE();
	private static final HexFormat HEX = HexFormat.of();

	/*
	 * Blowfish's and RC2's bare names run ECB with PKCS5 padding, so a padding
	 * block follows; MARS's runs ECB without padding. Effective key bits 0:
	 * no RC2ParameterSpec, so the key's own bits.
	 */
	@ParameterizedTest
	@CsvSource({
		"Blowfish, 0000000000000000, 0000000000000000, 4ef997456198dd78, 0",
		"Blowfish, ffffffffffffffff, ffffffffffffffff, 51866fd5b85ecb8a, 0",
		"RC2, 0000000000000000, 0000000000000000, ebb773f993278eff, 63",
		"RC2, ffffffffffffffff, ffffffffffffffff, 278b27e42e2f0d49, 0",
		"RC2, 88bca90e90875a7f0f79c384627bafb2, 0000000000000000, 2269552ab0f85ca6, 128",
		"MARS, 00000000000000000000000000000000, 00000000000000000000000000000000, dcc07b8dfb0738d6e30a22dfcf27e886, 0",
		"MARS, fba167983e7aef22317ce28c02aae1a3e8e5cc3cedbea82a99dbc39ad65e7227, 1344aba4d3c44708a8a72116d4f49384, 458335d95ea42a9f4dccd41aecc2390d, 0" })
	void encryptsAndDecryptsTheKnownAnswers(String algorithm, String key, String plain, String cipherText, int effectiveBits)
			throws Exception {
		Key secretKey = new SecretKeySpec(HEX.parseHex(key), algorithm);
		// Passing null through the same three-argument init lets one call serve every row, RC2
		// with or without a count.
		RC2ParameterSpec spec = effectiveBits == 0 ? null : new RC2ParameterSpec(effectiveBits);
		Cipher cipher = Cipher.getInstance(algorithm, PROVIDER);
		cipher.init(Cipher.ENCRYPT_MODE, secretKey, spec);
		byte[] encrypted = cipher.doFinal(HEX.parseHex(plain));
		// Every row gives 16 bytes: Blowfish and RC2 encrypt 8 bytes plus an 8-byte padding block,
		// while MARS encrypts its 16 bytes unpadded.
		assertEquals(16, encrypted.length);
		// Compares only as many bytes as the answer holds, 8 for the 64-bit ciphers and 16 for
		// MARS, so the padding block goes unchecked.
		assertEquals(cipherText, HEX.formatHex(encrypted, 0, cipherText.length() / 2));
		cipher.init(Cipher.DECRYPT_MODE, secretKey, spec);
		assertEquals(plain, HEX.formatHex(cipher.doFinal(encrypted)));
	}

	@ParameterizedTest
	@CsvSource({ "Blowfish, 16", "MARS, 32", "RC2, 5" })
	void wrapsAndUnwrapsASecretKey(String algorithm, int keyLength) throws Exception {
		Key kek = new SecretKeySpec(new byte[keyLength], algorithm);
		// 16 bytes fill MARS's unpadded 16-byte block exactly; the padded 64-bit ciphers wrap it
		// into 24 bytes.
		Key key = new SecretKeySpec(HEX.parseHex("009e604a6e419cd6a010ed980eea3d8a"), "AES");
		Cipher cipher = Cipher.getInstance(algorithm, PROVIDER);
		cipher.init(Cipher.WRAP_MODE, kek);
		byte[] wrapped = cipher.wrap(key);
		cipher.init(Cipher.UNWRAP_MODE, kek);
		assertEquals(key, cipher.unwrap(wrapped, "AES", Cipher.SECRET_KEY));
	}

	@ParameterizedTest
	@CsvSource({ "Blowfish, 57", "MARS, 20", "RC2, 129" })
	void refusesAKeyOfWrongLength(String algorithm, int keyLength) throws Exception {
		// Each length sits just past a size accepted elsewhere here: 57 bytes is one beyond
		// Blowfish's 56-byte (448-bit) key, 129 is one beyond RC2's 128 bytes, and 20 lies between
		// the 16 and 24 bytes MARS takes.
		Cipher cipher = Cipher.getInstance(algorithm, PROVIDER);
		assertThrows(InvalidKeyException.class,
				() -> cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(new byte[keyLength], algorithm)));
	}

	@Test
	void refusesEffectiveKeyBitsOutOfRange() throws Exception {
		Cipher cipher = Cipher.getInstance("RC2", PROVIDER);
		Key key = new SecretKeySpec(new byte[8], "RC2");
		// 1025 is one above 1024, the bit count of a 128-byte RC2 key.
		assertThrows(InvalidAlgorithmParameterException.class,
				() -> cipher.init(Cipher.ENCRYPT_MODE, key, new RC2ParameterSpec(1025)));
	}

	@ParameterizedTest
	@CsvSource({ "Blowfish, 32, 4", "Blowfish, 448, 56", "MARS, 192, 24", "RC4, 40, 5", "ARCFOUR, 2048, 256" })
	void generatesKeysOfTheSizeAskedFor(String algorithm, int keySize, int keyLength) throws Exception {
		KeyGenerator generator = KeyGenerator.getInstance(algorithm, PROVIDER);
		generator.init(keySize);
		// The encoded length is the bit size divided by 8: 32 gives 4, 448 gives 56, 2048 gives
		// 256.
		assertEquals(keyLength, generator.generateKey().getEncoded().length);
	}

	@ParameterizedTest
	@CsvSource({ "Blowfish, 100", "MARS, 160", "RC4, 4", "ARCFOUR, -8" })
	void refusesAKeySizeOutOfRange(String algorithm, int keySize) throws Exception {
		KeyGenerator generator = KeyGenerator.getInstance(algorithm, PROVIDER);
		// The size is checked in init, before any key is made; a negative size is refused like any
		// other out-of-range one.
		assertThrows(InvalidParameterException.class, () -> generator.init(keySize));
	}

	// The key made from a spec or from raw bytes encrypts as the bytes do.
	@ParameterizedTest
	@CsvSource({ "MARS, 16", "RC2, 8" })
	void keyFactoryMakesKeysFromSpecAndRawBytes(String algorithm, int keyLength) throws Exception {
		// copyOf keeps all 16 bytes for MARS and cuts them to 8 for RC2.
		byte[] bytes = Arrays.copyOf(HEX.parseHex("fba167983e7aef22317ce28c02aae1a3"), keyLength);
		KeySpec spec = algorithm.equals("MARS") ? new MarsKeySpec(bytes) : new RC2KeySpec(bytes);
		SecretKeyFactory factory = SecretKeyFactory.getInstance(algorithm, PROVIDER);
		Cipher cipher = Cipher.getInstance(algorithm, PROVIDER);
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(bytes, algorithm));
		// The reference ciphertext comes from a plain SecretKeySpec over the same bytes.
		byte[] expected = cipher.doFinal(new byte[16]);
		// Both the provider's own spec and a SecretKeySpec must yield a key with the same encoding
		// and the same ciphertext.
		for (Key key : new Key[] { factory.generateSecret(spec), factory.generateSecret(new SecretKeySpec(bytes, algorithm)) }) {
			assertArrayEquals(bytes, key.getEncoded());
			cipher.init(Cipher.ENCRYPT_MODE, key);
			assertArrayEquals(expected, cipher.doFinal(new byte[16]));
		}
	}

	@ParameterizedTest
	@CsvSource({ "Blowfish, 0102030405060708", "MARS, 0102030405060708090a0b0c0d0e0f10" })
	void parametersEncodeTheIv(String algorithm, String iv) throws Exception {
		AlgorithmParameters parameters = AlgorithmParameters.getInstance(algorithm, PROVIDER);
		parameters.init(new IvParameterSpec(HEX.parseHex(iv)));
		byte[] encoded = parameters.getEncoded();
		// Expected DER OCTET STRING: tag 04, one length byte, then the IV, so an 8-byte IV gives
		// 0408 plus the IV and a 16-byte one gives 0410.
		assertEquals(String.format("04%02x", iv.length() / 2) + iv, HEX.formatHex(encoded));
		AlgorithmParameters decoded = AlgorithmParameters.getInstance(algorithm, PROVIDER);
		decoded.init(encoded);
		assertArrayEquals(encoded, decoded.getEncoded());
		AlgorithmParameters other = AlgorithmParameters.getInstance(algorithm, PROVIDER);
		// 12 bytes matches neither block size, 8 for Blowfish or 16 for MARS.
		assertThrows(InvalidParameterSpecException.class, () -> other.init(new IvParameterSpec(new byte[12])));
	}
}
