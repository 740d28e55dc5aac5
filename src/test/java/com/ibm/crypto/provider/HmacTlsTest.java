/*
 * Exercises the IBMJCE provider's HMAC and TLS key generators and checks which Mac and
 * SecureRandom services it serves. Every service is requested from the one provider instance held
 * in a field, not from the installed provider list. Each test builds its own generator, so no
 * state passes between tests. The TLS generators need init with their own spec before generateKey.
 * The key material test builds its master secret directly from fixed bytes, so the expected cipher
 * keys and IVs are reproducible.
 */
package com.ibm.crypto.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import ibm.security.internal.spec.TlsKeyMaterialParameterSpec;
import ibm.security.internal.spec.TlsKeyMaterialSpec;
import ibm.security.internal.spec.TlsRsaPremasterSecretParameterSpec;

import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.util.HexFormat;

import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;

import org.junit.jupiter.api.Test;

class HmacTlsTest {
	/**
	 * Passing this instance to getInstance bypasses the Security provider list, so nothing has to
	 * be installed for these tests.
	 */
	private final Provider provider = new IBMJCE();

	@Test
	void hmacKeyGeneratorsMakeKeysOfTheDefaultAndTheAskedSize() throws Exception {
		// The two arrays are matched by index, so a name added here needs its default size at the
		// same position in defaultSizes.
		String[] names = { "HmacMD2", "HmacMD5", "HmacSHA1", "HmacSHA224", "HmacSHA256", "HmacSHA384" };
		// Default key lengths in bytes, as getEncoded returns them: for example 16 for HmacMD2 and
		// 128 for HmacSHA384.
		int[] defaultSizes = { 16, 64, 64, 64, 64, 128 };
		for (int i = 0; i < names.length; i++) {
			KeyGenerator generator = KeyGenerator.getInstance(names[i], provider);
			assertEquals(defaultSizes[i], generator.generateKey().getEncoded().length, names[i]);
			// Sizes are given in bits and rounded up to whole bytes: 100 bits gives (100 + 7) / 8
			// = 13 bytes.
			generator.init(100);
			assertEquals(13, generator.generateKey().getEncoded().length, names[i]);
			// A key size is accepted, but any AlgorithmParameterSpec, here an IV, is refused.
			assertThrows(InvalidAlgorithmParameterException.class,
					() -> generator.init(new IvParameterSpec(new byte[8])), names[i]);
		}
	}

	@Test
	void servicesWhoseConstructorsAreBlockedAreReportedMissing() throws Exception {
		// HmacMD5 is not in this list; for each listed name the lookup ends in
		// NoSuchAlgorithmException, even though this provider is asked directly.
		for (String name : new String[] { "HmacMD2", "HmacSHA1", "HmacSHA224", "HmacSHA256", "HmacSHA384" })
			assertThrows(NoSuchAlgorithmException.class, () -> Mac.getInstance(name, provider), name);
		assertThrows(NoSuchAlgorithmException.class, () -> SecureRandom.getInstance("SHA1PRNG", provider));
		// HASHDRBG is still served and reports its own algorithm name.
		assertEquals("HASHDRBG", SecureRandom.getInstance("HASHDRBG", provider).getAlgorithm());
	}

	@Test
	void rsaPremasterSecretStartsWithTheAskedVersion() throws Exception {
		KeyGenerator generator = KeyGenerator.getInstance("TlsRsaPremasterSecret", provider);
		// The premaster generator cannot produce anything until init with its own spec, so
		// generating first throws IllegalStateException.
		assertThrows(IllegalStateException.class, generator::generateKey);
		assertThrows(InvalidAlgorithmParameterException.class,
				() -> generator.init(new IvParameterSpec(new byte[8])));
		generator.init(new TlsRsaPremasterSecretParameterSpec(3, 2));
		byte[] premaster = generator.generateKey().getEncoded();
		// The secret is 48 bytes, and its first two bytes carry the two version numbers given to
		// the spec, here 3 and 2.
		assertEquals(48, premaster.length);
		assertEquals(3, premaster[0]);
		assertEquals(2, premaster[1]);
	}

	/*
	 * TLS 1.2 key block of an AEAD suite (no MAC keys), from the provider's
	 * own master secret key; the values were checked against another
	 * implementation of RFC 5246.
	 */
	@Test
	void tls12KeyMaterialFromAMasterSecret() throws Exception {
		HexFormat hex = HexFormat.of();
		// The master secret is built directly from 48 fixed bytes with version 3.3, so the derived
		// key block is deterministic.
		TlsMasterSecretGenerator.TlsMasterSecretKey master = new TlsMasterSecretGenerator.TlsMasterSecretKey(
				hex.parseHex("921477ab33cf8fc71cac0b38255620bf3458651a29fd8c5b6555d868b4905d91"
						+ "861e111ef7e30f7f4e2b200c1f718b19"), 3, 3);
		byte[] clientRandom = hex.parseHex("7528829704ad2b88df907e9444abc41ff672c57da0ec8e035ee35be7894cd9f9");
		byte[] serverRandom = hex.parseHex("0fe3fb5fdca9e0b86540b3183904817dc2684479cce6fbad4cb9585f6900e2c4");
		KeyGenerator generator = KeyGenerator.getInstance("TlsKeyMaterial", provider);
		// The same spec with minor version 4 instead of 3 is refused at init.
		assertThrows(InvalidAlgorithmParameterException.class, () -> generator.init(new TlsKeyMaterialParameterSpec(
				master, 3, 4, clientRandom, serverRandom, "", "AES", 16, 0, 4, 0, "SHA-256", 32, 64)));
		generator.init(new TlsKeyMaterialParameterSpec(master, 3, 3, clientRandom, serverRandom, "", "AES", 16, 0,
				4, 0, "SHA-256", 32, 64));
		TlsKeyMaterialSpec keys = (TlsKeyMaterialSpec) generator.generateKey();
		// No MAC key is produced for this spec; the cipher keys come out 16 bytes and the IVs 4
		// bytes, matching the 16 and 4 given to init.
		assertNull(keys.getClientMacKey());
		assertArrayEquals(hex.parseHex("56b2c5725150bda6ba092e2f8a3bca97"), keys.getClientCipherKey().getEncoded());
		assertArrayEquals(hex.parseHex("e82289e84c5067617592fdecb1af92f8"), keys.getServerCipherKey().getEncoded());
		assertArrayEquals(hex.parseHex("8cb698c7"), keys.getClientIv().getIV());
		assertArrayEquals(hex.parseHex("9168ec63"), keys.getServerIv().getIV());
		assertEquals("AES", keys.getClientCipherKey().getAlgorithm());
	}
}
