/*
 * Checks the provider's RC4 cipher, under both of its names, against a known keystream and for
 * round trips. Each test takes a cipher from the IBMJCE instance held in PROVIDER, encrypts, and
 * then re-inits the same cipher to decrypt. The assertions rely on every doFinal putting the
 * cipher back to the start of the key's keystream, so messages sent one after another encrypt
 * alike.
 */
package com.ibm.crypto.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.security.Key;
import java.util.Arrays;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class RC4Test {
	private static final IBMJCE PROVIDER = new IBMJCE();
	private static final HexFormat HEX = HexFormat.of();

	/*
	 * The ciphers let through only keys whose algorithm name matches their
	 * (hidden, so empty) name. A second message after doFinal starts again
	 * from the key.
	 */
	@ParameterizedTest
	@ValueSource(strings = { "RC4", "ARCFOUR" })
	void encryptsTheKnownAnswerTwice(String algorithm) throws Exception {
		Key key = new SecretKeySpec(HEX.parseHex("0102030405"), "");
		Cipher cipher = Cipher.getInstance(algorithm, PROVIDER);
		cipher.init(Cipher.ENCRYPT_MODE, key);
		// RC4 XORs a keystream into the data, so sixteen zero bytes come out as the first sixteen
		// keystream bytes, which the next line checks.
		byte[] first = cipher.doFinal(new byte[16]);
		assertEquals("b2396305f03dc027ccc3524a0a1118a8", HEX.formatHex(first));
		// After the previous doFinal has reset the cipher, a message split into 5 and 11 bytes
		// must run on one keystream and match the single 16-byte call.
		assertArrayEquals(first, concat(cipher.update(new byte[5]), cipher.doFinal(new byte[11])));
		cipher.update(new byte[5]);
		cipher.update(new byte[11]);
		// A doFinal with no input still ends the message, so the following call starts from the
		// key again.
		cipher.doFinal();
		assertArrayEquals(first, cipher.doFinal(new byte[16]));
		cipher.init(Cipher.DECRYPT_MODE, key);
		// Decryption XORs the same keystream back in, so the zeros return.
		assertArrayEquals(new byte[16], cipher.doFinal(first));
	}

	@ParameterizedTest
	@ValueSource(strings = { "RC4", "ARCFOUR" })
	void encryptsWithAKeyOfItsOwnGenerator(String algorithm) throws Exception {
		Key key = KeyGenerator.getInstance(algorithm, PROVIDER).generateKey();
		// The generator's default key is 16 bytes long.
		assertEquals(16, key.getEncoded().length);
		byte[] text = HEX.parseHex("00112233445566778899");
		Cipher cipher = Cipher.getInstance(algorithm, PROVIDER);
		cipher.init(Cipher.ENCRYPT_MODE, key);
		byte[] encrypted = cipher.doFinal(text);
		// Equal ciphertexts show that the first doFinal reset the keystream before the second
		// message.
		assertArrayEquals(encrypted, cipher.doFinal(text));
		cipher.init(Cipher.DECRYPT_MODE, key);
		assertArrayEquals(text, cipher.doFinal(encrypted));
	}

	private static byte[] concat(byte[] first, byte[] second) {
		byte[] all = Arrays.copyOf(first, first.length + second.length);
		System.arraycopy(second, 0, all, first.length, second.length);
		return all;
	}
}
