/*
 * JUnit tests for IBMJCE's DSA and RSA code. They cover the precomputed DSA parameter sets in
 * DSAParameterGenerator, NONEwithDSA against the JDK's SHA256withDSA, the DSA key factory and
 * parameter encoding, the sizes the DSA key pair generator accepts, and RSA key generation. DSA
 * tests use the precomputed 2048-bit set with keys from the JDK generator, so every check crosses
 * between the two implementations.
 */
package com.ibm.crypto.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidParameterException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.DSAParameterSpec;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class DSAAndRSATest {
	private static final Provider PROVIDER = new IBMJCE();
	private static final DSAParameterSpec PARAMS_2048 = new DSAParameterSpec(DSAParameterGenerator.p2048,
			DSAParameterGenerator.q2048, DSAParameterGenerator.g2048);

	/**
	 * Key pair from the JDK's own DSA generator over PARAMS_2048.
	 */
	private static KeyPair jdkDsaKeyPair() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("DSA");
		generator.initialize(PARAMS_2048);
		return generator.generateKeyPair();
	}

	@Test
	void precomputedDsaParametersAreValid() {
		BigInteger[][] sets = {
				{ DSAParameterGenerator.p512, DSAParameterGenerator.q512, DSAParameterGenerator.g512 },
				{ DSAParameterGenerator.p768, DSAParameterGenerator.q768, DSAParameterGenerator.g768 },
				{ DSAParameterGenerator.p1024, DSAParameterGenerator.q1024, DSAParameterGenerator.g1024 },
				{ DSAParameterGenerator.p2048, DSAParameterGenerator.q2048, DSAParameterGenerator.g2048 } };
		int[] sizes = { 512, 768, 1024, 2048 };
		// For each set: p has the listed size, q has 256 bits for 2048 and 160 otherwise, both are
		// probable primes, q divides p − 1, and g lies strictly between 1 and p.
		for (int i = 0; i < sets.length; i++) {
			BigInteger p = sets[i][0], q = sets[i][1], g = sets[i][2];
			assertEquals(sizes[i], p.bitLength());
			assertEquals(sizes[i] == 2048 ? 256 : 160, q.bitLength());
			// Certainty 80 bounds the chance that a composite passes at 2 to the minus 80.
			assertTrue(p.isProbablePrime(80) && q.isProbablePrime(80));
			assertEquals(BigInteger.ZERO, p.subtract(BigInteger.ONE).mod(q));
			assertTrue(g.compareTo(BigInteger.ONE) > 0 && g.compareTo(p) < 0);
			// g to the q is 1 mod p, so the order of g divides the prime q; since g is above 1 and
			// below p, that order is exactly q.
			assertEquals(BigInteger.ONE, g.modPow(q, p));
		}
	}

	@Test
	void noneWithDsaSignsADigestThatTheJdkVerifiesAndViceVersa() throws Exception {
		KeyPair keys = jdkDsaKeyPair();
		byte[] message = "a message to sign".getBytes();
		// NONEwithDSA signs the bytes it is given, so signing the 32-byte SHA-256 digest must
		// match SHA256withDSA over the message. With a 256-bit q the digest is used whole.
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(message);

		Signature raw = Signature.getInstance("NONEwithDSA", PROVIDER);
		raw.initSign(keys.getPrivate());
		raw.update(digest);
		byte[] signature = raw.sign();
		Signature jdk = Signature.getInstance("SHA256withDSA");
		jdk.initVerify(keys.getPublic());
		jdk.update(message);
		assertTrue(jdk.verify(signature));

		jdk.initSign(keys.getPrivate());
		jdk.update(message);
		byte[] jdkSignature = jdk.sign();
		raw.initVerify(keys.getPublic());
		raw.update(digest);
		assertTrue(raw.verify(jdkSignature));

		// One flipped bit in the digest must make verification fail.
		digest[0] ^= 1;
		raw.initVerify(keys.getPublic());
		raw.update(digest);
		assertFalse(raw.verify(jdkSignature));

		// a signature with r = 0 is refused, and the next message starts afresh
		raw.update(digest);
		assertFalse(raw.verify(new byte[] { 0x30, 6, 2, 1, 0, 2, 1, 1 }));
		digest[0] ^= 1;
		// Each verify call, failed or not, resets the collected data, so only the restored digest
		// is checked here.
		raw.update(digest);
		assertTrue(raw.verify(jdkSignature));
	}

	@Test
	void dsaKeyFactoryMakesKeysFromSpecsAndEncodings() throws Exception {
		KeyPair jdk = jdkDsaKeyPair();
		DSAPublicKey pub = (DSAPublicKey) jdk.getPublic();
		DSAPrivateKey priv = (DSAPrivateKey) jdk.getPrivate();
		KeyFactory factory = KeyFactory.getInstance("DSA", PROVIDER);
		BigInteger p = PARAMS_2048.getP(), q = PARAMS_2048.getQ(), g = PARAMS_2048.getG();

		// Keys built from specs must encode exactly as the JDK's keys do.
		PublicKey ownPub = factory.generatePublic(new DSAPublicKeySpec(pub.getY(), p, q, g));
		PrivateKey ownPriv = factory.generatePrivate(new DSAPrivateKeySpec(priv.getX(), p, q, g));
		assertArrayEquals(pub.getEncoded(), ownPub.getEncoded());
		assertArrayEquals(priv.getEncoded(), ownPriv.getEncoded());
		DSAPublicKey decodedPub = (DSAPublicKey) factory.generatePublic(new X509EncodedKeySpec(pub.getEncoded()));
		DSAPrivateKey decodedPriv = (DSAPrivateKey) factory.generatePrivate(new PKCS8EncodedKeySpec(priv.getEncoded()));
		assertEquals(pub.getY(), decodedPub.getY());
		assertEquals(q, decodedPub.getParams().getQ());
		assertEquals(priv.getX(), decodedPriv.getX());
		assertEquals(g, decodedPriv.getParams().getG());
		// toString must not print the private value x.
		assertFalse(ownPriv.toString().contains(priv.getX().toString()));

		byte[] truncated = Arrays.copyOf(pub.getEncoded(), 40);
		assertThrows(InvalidKeySpecException.class, () -> factory.generatePublic(new X509EncodedKeySpec(truncated)));
		assertThrows(InvalidKeySpecException.class, () -> factory.generatePrivate(new PKCS8EncodedKeySpec(pub.getEncoded())));
		// Specs with null p, q and g must be refused rather than yield keys with no parameters.
		assertThrows(InvalidKeySpecException.class, () -> factory.generatePublic(new DSAPublicKeySpec(pub.getY(), null, null, null)));
		assertThrows(InvalidKeySpecException.class, () -> factory.generatePrivate(new DSAPrivateKeySpec(priv.getX(), null, null, null)));
	}

	@Test
	void dsaParametersGoToDerAndBack() throws Exception {
		AlgorithmParameters params = AlgorithmParameters.getInstance("DSA", PROVIDER);
		params.init(PARAMS_2048);
		byte[] der = params.getEncoded();

		AlgorithmParameters jdk = AlgorithmParameters.getInstance("DSA");
		jdk.init(der);
		assertEquals(PARAMS_2048.getQ(), jdk.getParameterSpec(DSAParameterSpec.class).getQ());
		AlgorithmParameters back = AlgorithmParameters.getInstance("DSA", PROVIDER);
		back.init(der);
		assertArrayEquals(der, back.getEncoded());
	}

	@Test
	void dsaKeyPairGeneratorUsesPrecomputedParametersOnlyWhereItHasThem() throws Exception {
		java.security.interfaces.DSAKeyPairGenerator generator = (java.security.interfaces.DSAKeyPairGenerator) KeyPairGenerator
				.getInstance("DSA", PROVIDER);
		// 1024 with genParams false takes the precomputed 1024-bit set. 576 has no precomputed
		// set, and generating new parameters is not asked for, so it is refused.
		generator.initialize(1024, false, null);
		assertThrows(InvalidParameterException.class, () -> generator.initialize(576, false, null));
	}

	@Test
	void rsaKeyPairsHaveTheSizeAskedFor() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", PROVIDER);
		generator.initialize(1024);
		KeyPair keys = generator.generateKeyPair();
		RSAPublicKey pub = (RSAPublicKey) keys.getPublic();
		RSAPrivateCrtKey priv = (RSAPrivateCrtKey) keys.getPrivate();
		// The lcm of p − 1 and q − 1 is the Carmichael function of n.
		BigInteger p1 = priv.getPrimeP().subtract(BigInteger.ONE);
		BigInteger q1 = priv.getPrimeQ().subtract(BigInteger.ONE);
		BigInteger lcm = p1.multiply(q1).divide(p1.gcd(q1));

		assertEquals(1024, pub.getModulus().bitLength());
		assertEquals(pub.getModulus(), priv.getPrimeP().multiply(priv.getPrimeQ()));
		// e·d must be 1 mod the lcm; a d taken modulo (p − 1)(q − 1) passes as well, since the lcm
		// divides that product.
		assertEquals(BigInteger.ONE, pub.getPublicExponent().multiply(priv.getPrivateExponent()).mod(lcm));
		// toString must not print the private exponent.
		assertFalse(priv.toString().contains(priv.getPrivateExponent().toString()));
		Signature jdk = Signature.getInstance("SHA256withRSA");
		// The JDK signs with the provider's private key, then verifies with a public key its own
		// factory decodes from the provider's X.509 encoding.
		jdk.initSign(priv);
		jdk.update(new byte[1]);
		byte[] signature = jdk.sign();
		jdk.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(pub.getEncoded())));
		jdk.update(new byte[1]);
		assertTrue(jdk.verify(signature));

		// A 504-bit modulus must be refused with InvalidParameterException.
		assertThrows(InvalidParameterException.class, () -> generator.initialize(504));
	}
}
