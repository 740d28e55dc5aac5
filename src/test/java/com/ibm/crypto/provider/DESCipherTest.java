/*
 * JUnit tests for IBMJCE's DES and triple-DES engines. They check known answers for DES, DESede
 * and its TripleDES alias, compare DCNP and TDCNP with the plain ciphers, and test refused key
 * lengths, parity and key reuse in generated DESede keys, and the IV encoding of DESede
 * parameters. Keys come from the key helper rather than from SecretKeySpec.
 */
package com.ibm.crypto.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;

class DESCipherTest {
	private static final IBMJCE PROVIDER = new IBMJCE();
	private static final HexFormat HEX = HexFormat.of();

	// "DES" and "DESede" are ECB with PKCS5 padding, so a padding block follows the known answer
	@ParameterizedTest
	@CsvSource({
		"DES, 133457799bbcdff1, 0123456789abcdef, 85e813540f0ab405",
		"DESede, 0123456789abcdef23456789abcdef01456789abcdef0123, 6bc1bee22e409f96, 714772f339841d34",
		"TripleDES, 0123456789abcdef23456789abcdef01456789abcdef0123, 6bc1bee22e409f96, 714772f339841d34" })
	void encryptsAndDecryptsTheKnownAnswer(String algorithm, String key, String plain, String cipherText) throws Exception {
		Cipher cipher = Cipher.getInstance(algorithm, PROVIDER);
		cipher.init(Cipher.ENCRYPT_MODE, key(key));
		byte[] encrypted = cipher.doFinal(HEX.parseHex(plain));
		// An 8-byte plaintext plus an 8-byte padding block; only the first 8 bytes are the
		// published answer.
		assertEquals(16, encrypted.length);
		assertEquals(cipherText, HEX.formatHex(encrypted, 0, 8));
		cipher.init(Cipher.DECRYPT_MODE, key(key));
		assertEquals(plain, HEX.formatHex(cipher.doFinal(encrypted)));
	}

	@ParameterizedTest
	@CsvSource({ "DCNP, DES, 133457799bbcdff1", "TDCNP, DESede, 0123456789abcdef23456789abcdef01456789abcdef0123" })
	void encryptAndDecryptThroughTheirCipher(String algorithm, String underlying, String key) throws Exception {
		// 21 bytes is not a multiple of the 8-byte block, so padding grows the output to 24.
		byte[] text = "twenty-one bytes long".getBytes();
		Cipher cipher = Cipher.getInstance(algorithm, PROVIDER);
		cipher.init(Cipher.ENCRYPT_MODE, key(key));
		byte[] encrypted = cipher.doFinal(text);
		Cipher direct = Cipher.getInstance(underlying, PROVIDER);
		direct.init(Cipher.ENCRYPT_MODE, key(key));
		// These names must produce exactly the bytes of the underlying cipher under the same key.
		assertArrayEquals(direct.doFinal(text), encrypted);
		cipher.init(Cipher.DECRYPT_MODE, key(key));
		assertArrayEquals(text, cipher.doFinal(encrypted));
	}

	@ParameterizedTest
	@CsvSource({ "DES, 0123456789abcd", "DESede, 0123456789abcdef0123456789abcdef" })
	void refusesAKeyOfWrongLength(String algorithm, String key) throws Exception {
		Cipher cipher = Cipher.getInstance(algorithm, PROVIDER);
		assertThrows(InvalidKeyException.class, () -> cipher.init(Cipher.ENCRYPT_MODE, key(key)));
	}

	// 0: no init, so the default size, three keys
	@ParameterizedTest
	@ValueSource(ints = { 112, 168, 0 })
	void generatesDESedeKeysWithOddParity(int keySize) throws Exception {
		KeyGenerator generator = KeyGenerator.getInstance("DESede", PROVIDER);
		// Size 0 skips init, so generateKey runs on the generator's default.
		if (keySize != 0)
			generator.init(keySize);
		byte[] key = generator.generateKey().getEncoded();
		// Even a 112-bit request comes out as 24 bytes.
		assertEquals(24, key.length);
		for (byte b : key)
			assertEquals(1, Integer.bitCount(b & 0xff) & 1);
		// 112 bits means two keys, so the last 8 bytes repeat the first 8; 168 and the default
		// must have a distinct third key.
		if (keySize == 112)
			assertEquals(HEX.formatHex(key, 0, 8), HEX.formatHex(key, 16, 24));
		else
			assertNotEquals(HEX.formatHex(key, 0, 8), HEX.formatHex(key, 16, 24));
	}

	@Test
	void desedeParametersEncodeTheIv() throws Exception {
		AlgorithmParameters parameters = AlgorithmParameters.getInstance("DESede", PROVIDER);
		parameters.init(new IvParameterSpec(HEX.parseHex("0102030405060708")));
		byte[] encoded = parameters.getEncoded();
		// DER OCTET STRING: tag 04, length 08, then the 8 IV bytes.
		assertEquals("04080102030405060708", HEX.formatHex(encoded));
		AlgorithmParameters decoded = AlgorithmParameters.getInstance("DESede", PROVIDER);
		decoded.init(encoded);
		assertArrayEquals(encoded, decoded.getEncoded());
	}

	/*
	 * The DES engines let through only keys whose algorithm and format names
	 * match their (hidden, so empty) names.
	 */
	private static SecretKey key(String hex) {
		// getEncoded parses the hex on every call, so each caller gets a fresh array and cannot
		// alter the key.
		return new SecretKey() {
			private static final long serialVersionUID = 1L;

			public String getAlgorithm() {
				return "";
			}

			public String getFormat() {
				return "";
			}

			public byte[] getEncoded() {
				return HEX.parseHex(hex);
			}
		};
	}
}
