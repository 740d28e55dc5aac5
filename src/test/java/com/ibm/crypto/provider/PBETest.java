/*
 * Tests IBMJCE's PBE ciphers, its PBE parameters, the PKCS5DerivedKey and PBKDF2WithHmacSHA1 key
 * factories, the PBM MAC and the MD5 digest. The cipher and MAC tests check parameter handling up
 * to the point where each engine throws. The parameter, key-derivation and MD5 tests compare
 * results with published vectors or with the JDK's own PBKDF2. All tests share the static PROVIDER
 * and PASSWORD. PASSWORD is a plain SecretKeySpec of algorithm "PBE": the ciphers accept it as a
 * password key, and the key factories refuse it as one of their own keys.
 */
package com.ibm.crypto.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import com.ibm.security.util.ObjectIdentifier;
import com.ibm.security.x509.AlgorithmId;

class PBETest {
	/**
	 * Engines are requested from this instance directly, never through the installed provider
	 * list.
	 */
	private static final IBMJCE PROVIDER = new IBMJCE();
	private static final HexFormat HEX = HexFormat.of();
	/**
	 * The bytes of "password" in the default charset; all of its characters are ASCII, so the
	 * charset does not change them.
	 */
	private static final SecretKey PASSWORD = new SecretKeySpec("password".getBytes(), "PBE");

	/*
	 * Each PBE cipher is constructed, refuses to decrypt or unwrap without the
	 * salt and count and checks them; its key derivation then stops at a hidden
	 * name: a digest or PKCS #12 hash looked up under an empty provider name
	 * (IllegalArgumentException), or the triple DES engine, which takes only
	 * keys whose algorithm is its empty name (InvalidKeyException).
	 */
	@ParameterizedTest
	@CsvSource({
		"PBEWithMD2AndDES, java.lang.IllegalArgumentException, true",
		"PBEWithSHA1AndDES, java.lang.IllegalArgumentException, true",
		"PBEWithMD2AndTripleDES, java.lang.IllegalArgumentException, true",
		"PBEWithMD5AndTripleDES, java.security.InvalidKeyException, true",
		"PBEWithSHA1AndTripleDES, java.lang.IllegalArgumentException, true",
		"PBEWithMD2AndRC2, java.lang.IllegalArgumentException, true",
		"PBEWithSHA1AndRC2, java.lang.IllegalArgumentException, true",
		"PBEWithSHAAnd128BitRC2, java.lang.IllegalArgumentException, false",
		"PBEWithSHAAnd40BitRC2, java.lang.IllegalArgumentException, true",
		"PBEWithSHAAnd128BitRC4, java.lang.IllegalArgumentException, false",
		"PBEWithSHAAnd40BitRC4, java.lang.IllegalArgumentException, false",
		"PBEWithSHAAnd3KeyTripleDES, java.lang.IllegalArgumentException, false",
		"PBEWithSHAAnd2KeyTripleDES, java.lang.IllegalArgumentException, false" })
	void pbeCipherChecksItsParametersAndStopsAtAHiddenName(String name, Class<? extends Exception> blocked,
			boolean saltOfEightAtLeast) throws Exception {
		// The bare name resolves for every row, so construction itself succeeds.
		Cipher cipher = Cipher.getInstance(name, PROVIDER);
		// Only the bare name is served; appending a mode and padding gives
		// NoSuchAlgorithmException.
		assertThrows(NoSuchAlgorithmException.class, () -> Cipher.getInstance(name + "/CBC/PKCS5Padding", PROVIDER));
		for (int opmode : new int[] { Cipher.DECRYPT_MODE, Cipher.UNWRAP_MODE }) {
			// Decrypting and unwrapping need the salt and count that the encrypting side used.
			// Init without parameters is therefore refused with InvalidKeyException, and init with
			// a null spec with InvalidAlgorithmParameterException.
			assertThrows(InvalidKeyException.class, () -> cipher.init(opmode, PASSWORD));
			assertThrows(InvalidAlgorithmParameterException.class,
					() -> cipher.init(opmode, PASSWORD, (AlgorithmParameterSpec) null));
		}
		// Only a PBEParameterSpec is accepted; an IV spec is refused even in encrypt mode.
		assertThrows(InvalidAlgorithmParameterException.class,
				() -> cipher.init(Cipher.ENCRYPT_MODE, PASSWORD, new IvParameterSpec(new byte[8])));
		// For rows marked true, a 7-byte salt is refused; for the other rows the test does not try
		// a short salt.
		if (saltOfEightAtLeast)
			assertThrows(InvalidAlgorithmParameterException.class,
					() -> cipher.init(Cipher.ENCRYPT_MODE, PASSWORD, new PBEParameterSpec(new byte[7], 10)));
		// An 8-byte salt with count 10 passes every check, and init ends in the exception named
		// for the row.
		assertThrows(blocked, () -> cipher.init(Cipher.ENCRYPT_MODE, PASSWORD, new PBEParameterSpec(new byte[8], 10)));
	}

	// PKCS #5 PBEParameter: SEQUENCE { salt OCTET STRING, iterationCount INTEGER }
	@Test
	void pbeParametersEncodeAsPkcs5AndBack() throws Exception {
		AlgorithmParameters parameters = AlgorithmParameters.getInstance("PBE", PROVIDER);
		// These salt and count values must come back unchanged after decoding below.
		parameters.init(new PBEParameterSpec("saltSALT".getBytes(), 1000));
		byte[] encoded = parameters.getEncoded();
		assertEquals("300e040873616c7453414c54020203e8", HEX.formatHex(encoded));
		AlgorithmParameters decoded = AlgorithmParameters.getInstance("PBE", PROVIDER);
		// The bytes from getEncoded are decoded by a second, separate instance.
		decoded.init(encoded);
		PBEParameterSpec spec = decoded.getParameterSpec(PBEParameterSpec.class);
		assertArrayEquals("saltSALT".getBytes(), spec.getSalt());
		assertEquals(1000, spec.getIterationCount());
		// A decoded PBE parameter converts only to PBEParameterSpec.
		assertThrows(InvalidParameterSpecException.class, () -> decoded.getParameterSpec(IvParameterSpec.class));
		assertThrows(InvalidParameterSpecException.class,
				() -> AlgorithmParameters.getInstance("PBE", PROVIDER).init(new IvParameterSpec(new byte[8])));
		// Malformed encodings are refused with IOException.
		assertThrows(IOException.class, () -> AlgorithmParameters.getInstance("PBE", PROVIDER).init(HEX.parseHex("040873616c7453414c54")));
		assertThrows(IOException.class, () -> AlgorithmParameters.getInstance("PBE", PROVIDER).init(HEX.parseHex("3011040873616c7453414c54020203e8020100")));
	}

	// RFC 6070, the test vector with a 36-byte salt
	@Test
	void pkcs5DerivedKeyMatchesRfc6070() throws Exception {
		SecretKeyFactory factory = SecretKeyFactory.getInstance("PKCS5DerivedKey", PROVIDER);
		// The key length is in bits: 200 bits gives the 25 bytes, or 50 hex digits, expected
		// below.
		SecretKey key = factory.generateSecret(new PKCS5DerivedKeySpec("passwordPASSWORDpassword".toCharArray(),
				"saltSALTsaltSALTsaltSALTsaltSALTsalt".getBytes(), 4096, 200, "HmacSHA1"));
		assertEquals("3d2eec4fe41c849b80c8d83662c0e44a8b291a964cf2f07038", HEX.formatHex(key.getEncoded()));
		// the password's characters are taken by their low bytes: c3 a9, the JDK's UTF-8 of "\u00e9"
		byte[] salt = "saltSALTsaltSALT".getBytes();
		// Both sides use the same salt, the same count and a 160-bit (20-byte) length, so only the
		// password bytes could make the keys differ.
		assertArrayEquals(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
				.generateSecret(new PBEKeySpec("\u00e9".toCharArray(), salt, 2, 160)).getEncoded(),
				factory.generateSecret(new PKCS5DerivedKeySpec("\u00c3\u00a9".toCharArray(), salt, 2, 160, "HmacSHA1"))
						.getEncoded());
		// A key this factory made itself is returned as the same object.
		assertSame(key, factory.translateKey(key));
		// a key is serializable
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new ObjectOutputStream(out).writeObject(key);
		// Deserialization makes a new object, so this equality shows that the key's equals
		// compares contents.
		assertEquals(key, new ObjectInputStream(new ByteArrayInputStream(out.toByteArray())).readObject());
		// the spec class is looked up under its hidden name
		assertThrows(InvalidKeySpecException.class, () -> factory.getKeySpec(key, PKCS5DerivedKeySpec.class));
		// A SecretKeySpec of algorithm "PBE" is not one of this factory's keys.
		assertThrows(InvalidKeyException.class, () -> factory.translateKey(PASSWORD));
		// Only a PKCS5DerivedKeySpec is accepted, not the JDK's PBEKeySpec.
		assertThrows(InvalidKeySpecException.class, () -> factory.generateSecret(new PBEKeySpec("pw".toCharArray())));
		// a digest name is compared with the hidden PBKDF1 names, then taken for a MAC
		assertThrows(InvalidKeySpecException.class, () -> factory.generateSecret(
				new PKCS5DerivedKeySpec("pw".toCharArray(), new byte[8], 1, 128, "SHA-1")));
		// The spec checks its own arguments: a 7-byte salt is refused while the 8-byte salt above
		// is accepted, so eight bytes is the minimum.
		assertThrows(IllegalArgumentException.class,
				() -> new PKCS5DerivedKeySpec("pw".toCharArray(), new byte[7], 1, 128, "HmacSHA1"));
		// An iteration count of 0 is refused, while the count of 1 above is accepted.
		assertThrows(IllegalArgumentException.class,
				() -> new PKCS5DerivedKeySpec("pw".toCharArray(), new byte[8], 0, 128, "HmacSHA1"));
	}

	/*
	 * PBKDF2WithHmacSHA1 gives back the spec of any PBE key; it derives with a
	 * MAC of hidden name and takes only keys of hidden algorithm and format.
	 */
	@Test
	void pbkdf2FactoryGivesTheSpecOfAPbeKey() throws Exception {
		PBEKeySpec spec = new PBEKeySpec("password".toCharArray(), "saltSALT".getBytes(), 2, 160);
		// This key comes from the default provider list, not from IBMJCE.
		SecretKey key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec);
		SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1", PROVIDER);
		// Password, salt, count and length all come back as they were given to the JDK factory.
		PBEKeySpec back = (PBEKeySpec) factory.getKeySpec(key, PBEKeySpec.class);
		assertArrayEquals(spec.getPassword(), back.getPassword());
		assertArrayEquals(spec.getSalt(), back.getSalt());
		assertEquals(2, back.getIterationCount());
		assertEquals(160, back.getKeyLength());
		// PASSWORD is a plain SecretKeySpec, not a PBE key, so there is no spec to give back.
		assertThrows(InvalidKeySpecException.class, () -> factory.getKeySpec(PASSWORD, PBEKeySpec.class));
		// This factory does not build a key from the spec; it throws InvalidKeySpecException.
		assertThrows(InvalidKeySpecException.class, () -> factory.generateSecret(spec));
		// It does not translate the JDK's key either.
		assertThrows(InvalidKeyException.class, () -> factory.translateKey(key));
	}

	// The one-way function's name is compared with hidden names
	@Test
	void pbmChecksItsParametersAndStopsAtAHiddenName() throws Exception {
		Mac mac = Mac.getInstance("PBM", PROVIDER);
		// The MAC reports 20 bytes even before init.
		assertEquals(20, mac.getMacLength());
		// The one-way function and the MAC are given as algorithm identifiers built from object
		// identifiers, with no parameters.
		AlgorithmId sha1 = new AlgorithmId(new ObjectIdentifier(new int[] { 1, 3, 14, 3, 2, 26 }), null);
		AlgorithmId hmacSHA1 = new AlgorithmId(new ObjectIdentifier(new int[] { 1, 3, 6, 1, 5, 5, 8, 1, 2 }), null);
		// Only a PBMParameterSpec is accepted.
		assertThrows(InvalidAlgorithmParameterException.class, () -> mac.init(PASSWORD, new IvParameterSpec(new byte[8])));
		// An empty salt is refused.
		assertThrows(InvalidAlgorithmParameterException.class,
				() -> mac.init(PASSWORD, new PBMParameterSpec(new byte[0], sha1, 10, hmacSHA1)));
		// An iteration count of 0 is refused.
		assertThrows(InvalidAlgorithmParameterException.class,
				() -> mac.init(PASSWORD, new PBMParameterSpec(new byte[8], sha1, 0, hmacSHA1)));
		// With a valid salt and count, init still throws the same exception type, so these cases
		// cannot be told apart by type alone.
		assertThrows(InvalidAlgorithmParameterException.class,
				() -> mac.init(PASSWORD, new PBMParameterSpec(new byte[8], sha1, 10, hmacSHA1)));
	}

	// RFC 1321, appendix A.5
	@Test
	void md5MatchesRfc1321() {
		String[][] vectors = { { "", "d41d8cd98f00b204e9800998ecf8427e" }, { "abc", "900150983cd24fb0d6963f7d28e17f72" },
				{ "12345678901234567890123456789012345678901234567890123456789012345678901234567890",
						"57edf4a22be3c955ac49da2e2107b67a" } };
		// One instance serves all three vectors; this works only because engineDigest resets the
		// state, or each digest would also cover the earlier inputs.
		MD5 md5 = new MD5();
		for (String[] vector : vectors) {
			// The bytes come from the default charset, and all three inputs are ASCII.
			byte[] input = vector[0].getBytes();
			// Calling the engine methods directly skips MessageDigest and provider lookup.
			md5.engineUpdate(input, 0, input.length);
			assertEquals(vector[1], HEX.formatHex(md5.engineDigest()), vector[0]);
		}
	}
}
