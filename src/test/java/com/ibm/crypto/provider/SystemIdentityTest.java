/*
 * Exercises SystemIdentity and SystemSigner as holders of a name, a trust flag, keys and
 * certificates, using one RSA key pair and a hand-made certificate shared by both tests. Each test
 * sets a value and reads it straight back. The certificate counts show that attaching adds one
 * entry and that removeAllCertificates empties the list.
 */
package com.ibm.crypto.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Principal;
import java.security.PublicKey;

import org.junit.jupiter.api.Test;

/**
 * java.security.Certificate is deprecated for removal, and the annotation silences the warnings
 * that its use raises.
 */
@SuppressWarnings("removal")
class SystemIdentityTest {
	private static final KeyPair keys;

	static {
		// The pair is made once for the class, and a static initializer cannot throw checked
		// exceptions, so a failure is wrapped in an Error.
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(1024);
			keys = generator.generateKeyPair();
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	/**
	 * Encode and decode do nothing, and the principals are fixed lambdas. Only getPublicKey ties
	 * this certificate to the shared pair.
	 */
	private static java.security.Certificate certificate() {
		return new java.security.Certificate() {
			public Principal getGuarantor() {
				return () -> "guarantor";
			}

			public Principal getPrincipal() {
				return () -> "principal";
			}

			public PublicKey getPublicKey() {
				return keys.getPublic();
			}

			public void encode(java.io.OutputStream stream) {
			}

			public void decode(java.io.InputStream stream) {
			}

			public String getFormat() {
				return "none";
			}

			public String toString(boolean detailed) {
				return "certificate";
			}
		};
	}

	@Test
	void identityHoldsTrustKeyAndCertificates() throws Exception {
		SystemIdentity identity = new SystemIdentity("alice", null);
		assertEquals("alice", identity.getName());
		assertFalse(identity.isTrusted());
		identity.setTrusted(true);
		assertTrue(identity.isTrusted());
		identity.assignInfo("info");
		assertEquals("info", identity.readInfo());
		identity.assignPublicKey(keys.getPublic());
		identity.attachCertificate(certificate());
		assertEquals(1, identity.certificates().length);
		identity.removeAllCertificates();
		assertEquals(0, identity.certificates().length);
		// assertSame shows that the public key outlives removeAllCertificates and is the very
		// object that was assigned.
		assertSame(keys.getPublic(), identity.getPublicKey());
	}

	@Test
	void signerHoldsTrustKeyPairAndCertificates() throws Exception {
		SystemSigner signer = new SystemSigner("bob");
		assertEquals("bob", signer.getName());
		assertFalse(signer.isTrusted());
		signer.setTrusted(true);
		assertTrue(signer.isTrusted());
		signer.assignKeyPair(keys);
		// Both halves of the pair come back as the same objects that were assigned.
		assertSame(keys.getPrivate(), signer.readPrivateKey());
		assertSame(keys.getPublic(), signer.getPublicKey());
		signer.attachCertificate(certificate());
		assertEquals(1, signer.certificates().length);
		signer.removeAllCertificates();
		assertEquals(0, signer.certificates().length);
	}
}
