/*
 * Tests the JCEKS, PKCS12 and PKCS12KeyStoreV2 key stores of IBMJCE, both in memory and when
 * loading files written by the JDK's own providers. The constructor parses one certificate with
 * the SUN provider. jdkPkcs12 and store write files with the JDK stores under PASSWORD, so the
 * provider is checked against an independent writer. trickle feeds PKCS12 input in small reads, so
 * loading cannot rely on a stream handing over everything at once. Unlike the RACF store, these
 * stores give aliases back in lower case.
 */
package com.ibm.crypto.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Provider;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class KeyStoreTest {
	/**
	 * The same password is used to write the JDK files and to load them.
	 */
	private static final char[] PASSWORD = "changeit".toCharArray();
	// a self-signed EC certificate for CN=Test, made by keytool
	private static final String CERT = "MIIBODCB3qADAgECAgkAgfhGD6uElYQwCgYIKoZIzj0EAwIwDzENMAsGA1UEAxMEVGVzdDAgFw0yNjEyMTYw"
			+ "NTU1MzRaGA8yMTI2MTEyMjA1NTUzNFowDzENMAsGA1UEAxMEVGVzdDBZMBMGByqGSM49AgEGCCqGSM49AwEHA0IABJ87QDvfuz3jzvPU"
			+ "l2RMwkUlMfWJfnBKc4oemldvecgDoF5BOscW+Lq4Wdfb3uT/xGZso2Onw8Su9LNLnylbB7OjITAfMB0GA1UdDgQWBBSBBPaLoKA0S7xd"
			+ "X4GU90CSi7yhbzAKBggqhkjOPQQDAgNJADBGAiEA7axL7mwkfrpeXeKk3SgpkWnBGVbM3ud1zqqzFvXU+4ACIQCg+8MuFZeirfytNa5H"
			+ "jcFtdUC2RTzFa2wOo2HHS8M7sg==";

	private final Provider provider = new IBMJCE();
	/**
	 * JUnit builds a new instance for each test, so each test compares against a freshly parsed
	 * but equal certificate.
	 */
	private final Certificate cert;

	KeyStoreTest() throws Exception {
		cert = CertificateFactory.getInstance("X.509", "SUN")
				.generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(CERT)));
	}

	@ParameterizedTest
	@ValueSource(strings = { "JCEKS", "PKCS12" })
	void trustedCertificatesAreSetListedReadAndDeleted(String type) throws Exception {
		KeyStore ks = KeyStore.getInstance(type, provider);
		// Both store types need load(null, null) to start out empty.
		ks.load(null, null);
		assertEquals(0, ks.size());
		ks.setCertificateEntry("Root", cert);
		// Aliases come back in lower case, so "Root" is listed as "root", and every lookup below
		// ignores case.
		assertEquals(List.of("root"), Collections.list(ks.aliases()));
		assertTrue(ks.isCertificateEntry("ROOT"));
		assertFalse(ks.isKeyEntry("root"));
		assertEquals(cert, ks.getCertificate("root"));
		assertEquals("root", ks.getCertificateAlias(cert));
		ks.deleteEntry("Root");
		assertFalse(ks.containsAlias("root"));
	}

	@Test
	void jceksKeepsProtectedKeyBytesWithTheirChain() throws Exception {
		KeyStore ks = KeyStore.getInstance("JCEKS", provider);
		ks.load(null, null);
		// Three arbitrary bytes are accepted as protected key material and kept with the chain.
		ks.setKeyEntry("Key", new byte[] { 1, 2, 3 }, new Certificate[] { cert });
		assertTrue(ks.isKeyEntry("key"));
		assertArrayEquals(new Certificate[] { cert }, ks.getCertificateChain("key"));
		// getCertificateAlias also finds a key entry through the certificate in its chain.
		assertEquals("key", ks.getCertificateAlias(cert));
		// A certificate entry cannot overwrite an alias that holds a key.
		assertThrows(KeyStoreException.class, () -> ks.setCertificateEntry("key", cert));
	}

	@Test
	void jceksLoadsWithoutPasswordAStoreTheJdkWrote() throws Exception {
		KeyStore jdk = KeyStore.getInstance("JCEKS", "SunJCE");
		jdk.load(null, null);
		jdk.setEntry("Secret", new KeyStore.SecretKeyEntry(new SecretKeySpec(new byte[16], "AES")),
				new KeyStore.PasswordProtection(PASSWORD));
		// A key entry given as bytes with a null chain, so this alias has no certificate.
		jdk.setKeyEntry("ec", new EncryptedPrivateKeyInfo("PBEWithSHA1AndDESede", new byte[16]).getEncoded(), null);
		KeyStore ks = KeyStore.getInstance("JCEKS", provider);
		// A null password is enough to read the file the JDK wrote.
		ks.load(new ByteArrayInputStream(store(jdk)), null);
		// The JDK's "Secret" alias comes back as "secret"; only the set of aliases is compared,
		// not their order.
		assertEquals(Set.of("secret", "ec"), Set.copyOf(Collections.list(ks.aliases())));
		assertTrue(ks.isKeyEntry("secret"));
		assertNull(ks.getCertificate("ec"));
		// The certificate search finds nothing, because neither entry has a certificate.
		assertNull(ks.getCertificateAlias(cert));
		// Creation dates are read from the file, not set at load time.
		assertEquals(jdk.getCreationDate("secret"), ks.getCreationDate("secret"));
		// Twelve zero bytes are not a JCEKS file, so load throws IOException.
		assertThrows(IOException.class, () -> ks.load(new ByteArrayInputStream(new byte[12]), null));
	}

	@Test
	void pkcs12LoadsTheJdksFileOfCertificates() throws Exception {
		byte[] file = jdkPkcs12(false);
		KeyStore ks = KeyStore.getInstance("PKCS12", provider);
		// trickle reports zero bytes available and returns at most 100 bytes per read, so the
		// loader has to keep reading until it has what it needs.
		ks.load(trickle(file), PASSWORD);
		assertEquals(List.of("root"), Collections.list(ks.aliases()));
		assertTrue(ks.isCertificateEntry("root"));
		assertEquals(cert, ks.getCertificate("Root"));
		// A wrong password makes load throw IOException instead of returning a store.
		assertThrows(IOException.class, () -> ks.load(new ByteArrayInputStream(file), "wrong".toCharArray()));
	}

	@Test
	void pkcs12KeyStoreV2KeepsOnlyKeyEntries() throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12KeyStoreV2", provider);
		// The JDK file holds only a certificate entry, which this store does not keep, so it loads
		// empty.
		ks.load(trickle(jdkPkcs12(false)), PASSWORD);
		assertEquals(0, ks.size());
		assertThrows(KeyStoreException.class, () -> ks.setCertificateEntry("root", cert));
		// Certificate entries and raw key bytes are both refused.
		assertThrows(KeyStoreException.class, () -> ks.setKeyEntry("key", new byte[1], null));
	}

	/*
	 * Hidden strings stop the rest: the digest and certificate factory providers of
	 * JceKeyStore (86, 509), the key class filter of JceKeyStore (203) and the triple DES
	 * key check under PbeKeyProtector (CipherCore.java:25), the key factory provider of
	 * PKCS12KeyStore (692), the protection algorithm of the PKCS #12 stores (PKCS12KeyStore:391)
	 * and the system property PKCS12KeyStoreS reads first in every load (539).
	 */
	@Test
	void hiddenNamesStopKeysSavingAndPkcs12KeyStoreS() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
		for (String type : new String[] { "JCEKS", "PKCS12" }) {
			KeyStore ks = KeyStore.getInstance(type, provider);
			ks.load(null, null);
			// Both store types refuse the private key with a KeyStoreException.
			assertThrows(KeyStoreException.class,
					() -> ks.setKeyEntry("key", generator.generateKeyPair().getPrivate(), PASSWORD, new Certificate[] { cert }));
		}
		KeyStore jceks = KeyStore.getInstance("JCEKS", provider);
		// Loading the same twelve bytes with a null password throws IOException; with a password,
		// the load ends in IllegalArgumentException instead.
		assertThrows(IllegalArgumentException.class, () -> jceks.load(new ByteArrayInputStream(new byte[12]), PASSWORD));
		jceks.load(null, null);
		// store fails the same way even for an empty store.
		assertThrows(IllegalArgumentException.class, () -> jceks.store(new ByteArrayOutputStream(), PASSWORD));
		KeyStore pkcs12 = KeyStore.getInstance("PKCS12", provider);
		// The file with a key entry fails to load, although the certificate-only file loads in
		// pkcs12LoadsTheJdksFileOfCertificates.
		assertThrows(IOException.class, () -> pkcs12.load(new ByteArrayInputStream(jdkPkcs12(true)), PASSWORD));
		pkcs12.load(null, null);
		assertThrows(IOException.class, () -> pkcs12.store(new ByteArrayOutputStream(), PASSWORD));
		// PKCS12KeyStoreS fails on load even with no stream and no password.
		assertThrows(IllegalArgumentException.class, () -> KeyStore.getInstance("PKCS12KeyStoreS", provider).load(null, null));
	}

	// a PKCS #12 file of the JDK's own key store: the certificate, and with a key for it where asked
	private byte[] jdkPkcs12(boolean withKey) throws Exception {
		// The JDK's own PKCS12 store writes these bytes, so they do not depend on the provider
		// under test.
		KeyStore jdk = KeyStore.getInstance("PKCS12", "SUN");
		jdk.load(null, null);
		if (withKey)
			jdk.setKeyEntry("key", KeyPairGenerator.getInstance("EC").generateKeyPair().getPrivate(), PASSWORD,
					new Certificate[] { cert });
		// The tests look this alias up as "root".
		jdk.setCertificateEntry("Root", cert);
		return store(jdk);
	}

	private static byte[] store(KeyStore ks) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ks.store(out, PASSWORD);
		return out.toByteArray();
	}

	// a stream that tells nothing available and gives a few bytes a read
	private static InputStream trickle(byte[] data) {
		return new FilterInputStream(new ByteArrayInputStream(data)) {
			public int available() {
				// Reporting zero means callers learn nothing from available(), even though data
				// remains.
				return 0;
			}

			public int read(byte[] b, int off, int len) throws IOException {
				// At most 100 bytes per call, so any longer file takes several reads.
				return super.read(b, off, Math.min(len, 100));
			}
		};
	}
}
