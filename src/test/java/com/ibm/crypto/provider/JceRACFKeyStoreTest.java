/*
 * Tests the JCERACFKS key store of IBMJCE in memory, when loaded from a key-ring stream built by
 * hand, and through safkeyring URLs. Each test starts from emptyStore, so no entries are shared
 * between tests. ringStream writes the layout that the store's load reads, so a change to that
 * layout must be made on both sides. Aliases are compared without case but kept with the spelling
 * last written. A load replaces any entries already in the store.
 */
package com.ibm.crypto.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

/*
 * The RACF key store, in memory and from a key-ring stream, and the safkeyring URL handler.
 * Reading or writing a ring stops at hidden strings: the names of the password digest and of
 * its provider, RACFInputStream:694 and JceRACFKeyStore:739 (MessageDigest.getInstance("", "")
 * throws IllegalArgumentException); the charset of RACFOutputStream:123; the provider of the
 * certificate factory, JceRACFKeyStore:1130.
 */
class JceRACFKeyStoreTest {
	// two self-signed EC certificates, valid from 2000 to 2164
	private static final String CERT_A = "MIIBRTCB66ADAgECAghkCp0/c8yGhjAKBggqhkjOPQQDAjAWMRQwEgYDVQQDEwtS"
			+ "aW5nIFRlc3QgQTAgFw0wMDAxMDEwMDAwMDBaGA8yMTY0MDQxMDAwMDAwMFowFjEU"
			+ "MBIGA1UEAxMLUmluZyBUZXN0IEEwWTATBgcqhkjOPQIBBggqhkjOPQMBBwNCAASP"
			+ "uu6ZU9rRVoTCVbajnW9Mzv0UeZlJPR2EpF9dzTDjUpZqIjpPM6z5oHCmYZkoDwKL"
			+ "3NZklaTUSXpaNKnYy5tkoyEwHzAdBgNVHQ4EFgQUkElJ23dSEpLE0BF6ippqFsBH"
			+ "ihkwCgYIKoZIzj0EAwIDSQAwRgIhALOHX1XuDePMg3libyBFWQy8/rz7jWQQNytE"
			+ "Qn0grZCkAiEAuI0JHExWR67gqWDFAyJwTwisphsqzC0TtC9fUq6O4dk=";
	private static final String CERT_B = "MIIBRTCB7KADAgECAgkA5ZicuOak0RcwCgYIKoZIzj0EAwIwFjEUMBIGA1UEAxML"
			+ "UmluZyBUZXN0IEIwIBcNMDAwMTAxMDAwMDAwWhgPMjE2NDA0MTAwMDAwMDBaMBYx"
			+ "FDASBgNVBAMTC1JpbmcgVGVzdCBCMFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAE"
			+ "H7nIwUX978VFAsvvLfSG4OPrL1Izm2I1Kw6W3jXSk7kLhk3S84facE6kN7ZfFItb"
			+ "nZCSsDGqxiiGcAR3BibwAKMhMB8wHQYDVR0OBBYEFNdf7sEqAsWfo0O1fiQUSy03"
			+ "lLIZMAoGCCqGSM49BAMCA0gAMEUCIQD/m/HBJteUTLuuvWB1ZRfYKX42yTVNCYpS"
			+ "IGaj5H/fFgIgH1feOWRqU6wU1JxtLx4nVvBftkVkT+UQ7Pa4MgCGNkw=";

	/**
	 * Parses with the default X.509 factory, not IBMJCE, so the expected certificates do not
	 * depend on the provider under test.
	 */
	private static Certificate cert(String base64) throws Exception {
		return CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(base64)));
	}

	private static KeyStore emptyStore() throws Exception {
		// A new IBMJCE instance on each call; load(null, null) must come first, because a KeyStore
		// refuses every other call until it is loaded.
		KeyStore store = KeyStore.getInstance("JCERACFKS", new IBMJCE());
		store.load(null, null);
		return store;
	}

	// a key-ring stream as RACFInputStream hands it on, with no digest: magic, version 2, then no
	// entry, or one of the given type (1 a protected key with no certificates, 2 a certificate)
	private static byte[] ringStream(int type) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// This value must come first; twelve zero bytes in its place make load throw IOException.
		out.writeInt(0xCECECACF);
		out.writeInt(2);
		// Entry count: zero for the empty ring, otherwise exactly one entry.
		out.writeInt(type == 0 ? 0 : 1);
		if (type != 0) {
			out.writeInt(type);
			// writeUTF puts a two-byte length before the label's bytes; the store later finds this
			// label as "RING ENTRY" and as "ring entry".
			out.writeUTF("Ring Entry");
			out.writeUTF("RINGUSER");
			out.writeLong(0);
			// The key's bytes only have to parse as an EncryptedPrivateKeyInfo; no test here
			// decrypts them successfully.
			byte[] encoded = type == 1
					? new EncryptedPrivateKeyInfo("PBEWithMD5AndDES", new byte[16]).getEncoded()
					: Base64.getDecoder().decode(CERT_A);
			// A certificate entry carries its certificate type before the length, and a key entry
			// does not.
			if (type == 2)
				out.writeUTF("X.509");
			out.writeInt(encoded.length);
			out.write(encoded);
			// Trailing chain count for the key entry; the zero is why getCertificateChain later
			// returns an empty array.
			if (type == 1)
				out.writeInt(0);
		}
		return bytes.toByteArray();
	}

	@Test
	void certificateEntriesAreSetListedReplacedAndDeletedIgnoringCase() throws Exception {
		KeyStore store = emptyStore();
		assertEquals(0, store.size());
		Certificate a = cert(CERT_A), b = cert(CERT_B);
		// Labels are compared without case, so the second call replaces the first entry, and the
		// alias list keeps the later spelling "RING ca".
		store.setCertificateEntry("Ring CA", a);
		store.setCertificateEntry("RING ca", b);
		assertEquals(List.of("RING ca"), Collections.list(store.aliases()));
		assertTrue(store.isCertificateEntry("ring ca"));
		assertFalse(store.isKeyEntry("ring ca"));
		// Lookup by any spelling returns b, the certificate from the replacing call.
		assertEquals(b, store.getCertificate("Ring CA"));
		assertEquals("RING ca", store.getCertificateAlias(b));
		// An entry set in memory still has a creation date.
		assertNotNull(store.getCreationDate("ring CA"));
		store.deleteEntry("ring ca");
		assertEquals(0, store.size());
		assertFalse(store.containsAlias("RING ca"));
	}

	@Test
	void labelsAndKeysTheStoreRefuses() throws Exception {
		KeyStore store = emptyStore();
		Certificate[] chain = { cert(CERT_A) };
		// Labels may not be empty, and a 33-character label is refused too.
		assertThrows(IllegalArgumentException.class, () -> store.setCertificateEntry("", chain[0]));
		assertThrows(IllegalArgumentException.class, () -> store.setCertificateEntry("L".repeat(33), chain[0]));
		// A secret key is refused with IllegalArgumentException rather than KeyStoreException.
		assertThrows(IllegalArgumentException.class,
				() -> store.setKeyEntry("key", new SecretKeySpec(new byte[16], "AES"), null, chain));
		// Unlike JCEKS, this store refuses protected key bytes.
		assertThrows(KeyStoreException.class, () -> store.setKeyEntry("key", new byte[8], chain));
		KeyStoreException e = assertThrows(KeyStoreException.class, () -> store.setKeyEntry("key",
				KeyPairGenerator.getInstance("EC").generateKeyPair().getPrivate(), null, chain));
		// The store refuses the EC key with no cause, unlike the RSA key in
		// pathsThatStopAtHiddenNames, whose refusal has an InvalidKeyException as its cause.
		assertNull(e.getCause());
		// None of the refused calls left an entry behind.
		assertEquals(0, store.size());
	}

	@Test
	void loadReadsARingStreamWithoutPassword() throws Exception {
		KeyStore store = emptyStore();
		store.setCertificateEntry("old", cert(CERT_B));
		// Loading the empty ring drops the "old" entry, so load replaces entries rather than
		// merging them.
		store.load(new ByteArrayInputStream(ringStream(0)), null);
		assertEquals(0, store.size());
		// The failed load leaves the store usable, as the next load shows.
		assertThrows(IOException.class, () -> store.load(new ByteArrayInputStream(new byte[12]), null));
		store.load(new ByteArrayInputStream(ringStream(1)), null);
		assertTrue(store.isKeyEntry("RING ENTRY"));
		// The key entry from the stream has an empty chain, not a null one.
		assertEquals(0, store.getCertificateChain("ring entry").length);
		// PbeKeyProtector:135, the object identifiers of its schemes are hidden
		assertThrows(UnrecoverableKeyException.class, () -> store.getKey("ring entry", null));
		// Deleting by another spelling of the label works for key entries too.
		store.deleteEntry("RING ENTRY");
		assertEquals(0, store.size());
	}

	@Test
	void pathsThatStopAtHiddenNames() throws Exception {
		KeyStore store = emptyStore();
		// Any non-null password, even an empty one, ends in IllegalArgumentException, while a null
		// password reads the same stream.
		assertThrows(IllegalArgumentException.class,
				() -> store.load(new ByteArrayInputStream(ringStream(0)), new char[0]));
		// With a null password the empty ring and the key ring load, but a certificate entry ends
		// in IllegalArgumentException.
		assertThrows(IllegalArgumentException.class,
				() -> store.load(new ByteArrayInputStream(ringStream(2)), null));
		// Writing fails the same way even when the store holds no entries.
		assertThrows(IllegalArgumentException.class, () -> store.store(new ByteArrayOutputStream(), null));
		// CipherCore:25, the key algorithm names that the key protector's cipher takes are hidden
		KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA", new IBMJCE());
		rsa.initialize(512);
		KeyStoreException e = assertThrows(KeyStoreException.class, () -> store.setKeyEntry("key",
				rsa.generateKeyPair().getPrivate(), null, new Certificate[] { cert(CERT_A) }));
		// The store passes on the key protector's InvalidKeyException as the cause.
		assertEquals(InvalidKeyException.class, e.getCause().getClass());
	}

	@Test
	void safkeyringUrlNamesUserAndRingAndItsStreamsStopAtHiddenNames() throws Exception {
		String handlers = System.getProperty("java.protocol.handler.pkgs");
		// The JDK forms the handler class name from this package prefix plus the protocol name.
		// The JDK also caches a protocol's handler once it is found, so this property must be set
		// before the JVM's first safkeyring URL.
		System.setProperty("java.protocol.handler.pkgs", "com.ibm.crypto.provider");
		try {
			URL url = new URL("safkeyring://racfuser/Ring1");
			// The user name is parsed as the host, and the ring name as the path with its leading
			// slash.
			assertEquals("racfuser", url.getHost());
			assertEquals("/Ring1", url.getPath());
			IOException in = assertThrows(IOException.class, url::openStream);
			// The top stack frame shows that the read fails inside RACFInputStream, not in the
			// handler or the URL connection.
			assertEquals(RACFInputStream.class.getName(), in.getStackTrace()[0].getClassName());
			IOException out = assertThrows(IOException.class, () -> url.openConnection().getOutputStream());
			// The write path likewise fails inside RACFOutputStream.
			assertEquals(RACFOutputStream.class.getName(), out.getStackTrace()[0].getClassName());
		} finally {
			// Restoring the prior value, or clearing the property when there was none, keeps it
			// from leaking into other tests.
			if (handlers == null)
				System.clearProperty("java.protocol.handler.pkgs");
			else
				System.setProperty("java.protocol.handler.pkgs", handlers);
		}
	}
}
