/*
 * JUnit tests for IBMJCE's Diffie-Hellman, ElGamal and elliptic-curve code. DH and ElGamal run
 * over one fixed 1024-bit group taken from DSAParameterGenerator. dhKeyPair makes parties in that
 * group, and agree runs a two-party agreement through either the provider or the JDK's own lookup,
 * so results can be checked against the JDK. Key factories are tested by building keys from specs,
 * by round-tripping X.509 and PKCS#8 encodings through both implementations, and by feeding them
 * broken encodings. ElGamal tests use a seeded SHA1PRNG where they need the same ciphertext on
 * every run.
 */
package com.ibm.crypto.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.ShortBufferException;
import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPrivateKeySpec;
import javax.crypto.spec.DHPublicKeySpec;

import org.junit.jupiter.api.Test;

class DHAndECTest {
	private static final Provider PROVIDER = new IBMJCE();
	// a 1024-bit prime and a generator of a subgroup of it
	private static final DHParameterSpec GROUP = new DHParameterSpec(DSAParameterGenerator.p1024,
			DSAParameterGenerator.g1024);

	/**
	 * Each call makes a new random pair over GROUP, so two calls give two parties of the same
	 * group.
	 */
	private static KeyPair dhKeyPair() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("DH", PROVIDER);
		generator.initialize(GROUP);
		return generator.generateKeyPair();
	}

	/**
	 * A null provider leaves the choice to the JCA lookup over the registered providers, which
	 * serves as the reference. Passing true to doPhase marks the peer's key as the last one, which
	 * is all a two-party agreement needs.
	 */
	private static byte[] agree(String algorithm, Provider provider, PrivateKey own, PublicKey peer) throws Exception {
		KeyAgreement agreement = provider == null ? KeyAgreement.getInstance(algorithm)
				: KeyAgreement.getInstance(algorithm, provider);
		agreement.init(own);
		agreement.doPhase(peer, true);
		return agreement.generateSecret();
	}

	@Test
	void dhKeyPairsFromGivenParametersAgreeAsTheJdkDoes() throws Exception {
		KeyPair alice = dhKeyPair();
		KeyPair bob = dhKeyPair();
		DHPrivateKey x = (DHPrivateKey) alice.getPrivate();
		DHPublicKey y = (DHPublicKey) alice.getPublic();
		// The public value must be g raised to the private x mod p, and the private key must carry
		// the group it was made in.
		assertEquals(GROUP.getG().modPow(x.getX(), GROUP.getP()), y.getY());
		assertEquals(GROUP.getP(), x.getParams().getP());

		byte[] secret = agree("DH", PROVIDER, alice.getPrivate(), bob.getPublic());
		assertArrayEquals(secret, agree("DH", PROVIDER, bob.getPrivate(), alice.getPublic()));
		// Compared as unsigned numbers, so the two implementations may differ in leading zero
		// bytes without failing the test.
		assertEquals(new BigInteger(1, secret), new BigInteger(1, agree("DH", null, alice.getPrivate(), bob.getPublic())));
	}

	@Test
	void dhRefusesParametersOutOfRangeAndPeersOfAnotherGroup() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("DH", PROVIDER);
		assertThrows(InvalidAlgorithmParameterException.class,
				() -> generator.initialize(new DHParameterSpec(BigInteger.ONE.shiftLeft(200).nextProbablePrime(), GROUP.getG())));

		// Same p but g plus one, so a peer key in this group does not match the private key's
		// parameters.
		DHParameterSpec other = new DHParameterSpec(GROUP.getP(), GROUP.getG().add(BigInteger.ONE));
		PublicKey peer = KeyFactory.getInstance("DH", PROVIDER).generatePublic(new DHPublicKeySpec(BigInteger.TEN, other.getP(), other.getG()));
		KeyAgreement agreement = KeyAgreement.getInstance("DH", PROVIDER);
		agreement.init(dhKeyPair().getPrivate());
		assertThrows(InvalidKeyException.class, () -> agreement.doPhase(peer, true));
		// y = 1 lies in the right group but gives the shared secret 1 for any private key, and
		// doPhase must refuse it too.
		PublicKey one = KeyFactory.getInstance("DH", PROVIDER).generatePublic(new DHPublicKeySpec(BigInteger.ONE, GROUP.getP(), GROUP.getG()));
		assertThrows(InvalidKeyException.class, () -> agreement.doPhase(one, true));
	}

	@Test
	void dhKeyFactoryMakesKeysFromSpecsAndEncodings() throws Exception {
		KeyFactory factory = KeyFactory.getInstance("DH", PROVIDER);
		KeyFactory jdk = KeyFactory.getInstance("DH");
		// A fixed x makes y computable here, so both keys are known exactly.
		BigInteger x = BigInteger.valueOf(0x123456789L);
		BigInteger y = GROUP.getG().modPow(x, GROUP.getP());
		PublicKey pub = factory.generatePublic(new DHPublicKeySpec(y, GROUP.getP(), GROUP.getG()));
		PrivateKey priv = factory.generatePrivate(new DHPrivateKeySpec(x, GROUP.getP(), GROUP.getG()));

		// The encodings are decoded by this factory and by the JDK's, so they must be standard
		// X.509 and PKCS#8.
		assertEquals(y, ((DHPublicKey) factory.generatePublic(new X509EncodedKeySpec(pub.getEncoded()))).getY());
		DHPrivateKey decoded = (DHPrivateKey) factory.generatePrivate(new PKCS8EncodedKeySpec(priv.getEncoded()));
		assertEquals(x, decoded.getX());
		assertEquals(GROUP.getG(), decoded.getParams().getG());
		assertEquals(y, ((DHPublicKey) jdk.generatePublic(new X509EncodedKeySpec(pub.getEncoded()))).getY());
		assertEquals(x, ((DHPrivateKey) jdk.generatePrivate(new PKCS8EncodedKeySpec(priv.getEncoded()))).getX());

		// Cut to 40 bytes, the X.509 structure is incomplete; a public encoding given where PKCS#8
		// is expected must fail too.
		byte[] truncated = Arrays.copyOf(pub.getEncoded(), 40);
		assertThrows(InvalidKeySpecException.class, () -> factory.generatePublic(new X509EncodedKeySpec(truncated)));
		assertThrows(InvalidKeySpecException.class, () -> factory.generatePrivate(new PKCS8EncodedKeySpec(pub.getEncoded())));
	}

	@Test
	void dhParametersGoToDerAndBack() throws Exception {
		AlgorithmParameters params = AlgorithmParameters.getInstance("DH", PROVIDER);
		// 160 is the private value length, which the DER must carry for the JDK to read it back.
		params.init(new DHParameterSpec(GROUP.getP(), GROUP.getG(), 160));
		byte[] der = params.getEncoded();

		AlgorithmParameters jdk = AlgorithmParameters.getInstance("DH");
		jdk.init(der);
		assertEquals(GROUP.getP(), jdk.getParameterSpec(DHParameterSpec.class).getP());
		assertEquals(160, jdk.getParameterSpec(DHParameterSpec.class).getL());
		AlgorithmParameters back = AlgorithmParameters.getInstance("DH", PROVIDER);
		back.init(der);
		// Decoding and then encoding must give identical bytes.
		assertArrayEquals(der, back.getEncoded());
	}

	@Test
	void elGamalEncryptsAndDecryptsSeveralBlocks() throws Exception {
		KeyPair keys = dhKeyPair();
		// 300 random bytes, more than the 128 bytes of the 1024-bit prime, so encryption spans
		// several blocks.
		byte[] message = new byte[300];
		new SecureRandom().nextBytes(message);
		Cipher cipher = Cipher.getInstance("ElGamal", PROVIDER);
		cipher.init(Cipher.ENCRYPT_MODE, keys.getPublic());
		byte[] ciphertext = cipher.doFinal(message);
		// Four units of 128 bytes, 128 being the byte length of the 1024-bit prime.
		assertEquals(4 * 128, ciphertext.length);
		cipher.init(Cipher.DECRYPT_MODE, keys.getPrivate());
		assertArrayEquals(message, cipher.doFinal(ciphertext));
		// A second doFinal after the same init must decrypt again, so doFinal has to return the
		// cipher to its initialized state.
		assertArrayEquals(message, cipher.doFinal(ciphertext));
	}

	@Test
	void elGamalKeepsABlockThatBeginsWithTwoZeroBytes() throws Exception {
		BigInteger x = BigInteger.valueOf(0x123456789L);
		KeyFactory factory = KeyFactory.getInstance("DH", PROVIDER);
		PublicKey pub = factory.generatePublic(new DHPublicKeySpec(GROUP.getG().modPow(x, GROUP.getP()), GROUP.getP(), GROUP.getG()));
		// SHA1PRNG seeded before its first use gives the same stream every run, so the test always
		// encrypts with the same random values.
		SecureRandom random = SecureRandom.getInstance("SHA1PRNG", "SUN");
		random.setSeed(1429);
		Cipher cipher = Cipher.getInstance("ElGamal", PROVIDER);
		cipher.init(Cipher.ENCRYPT_MODE, pub, random);
		byte[] ciphertext = cipher.doFinal(new byte[20]);
		// For this seed the part starting at offset 128 begins with two zero bytes; decryption
		// must still give back all 20 zero bytes.
		assertArrayEquals(new byte[2], Arrays.copyOfRange(ciphertext, 128, 130));
		cipher.init(Cipher.DECRYPT_MODE, factory.generatePrivate(new DHPrivateKeySpec(x, GROUP.getP(), GROUP.getG())));
		assertArrayEquals(new byte[20], cipher.doFinal(ciphertext));
	}

	@Test
	void elGamalRefusesBlocksDecryptedUnderAnotherKey() throws Exception {
		BigInteger x = BigInteger.valueOf(0x123456789L);
		KeyFactory factory = KeyFactory.getInstance("DH", PROVIDER);
		PublicKey pub = factory.generatePublic(new DHPublicKeySpec(GROUP.getG().modPow(x, GROUP.getP()), GROUP.getP(), GROUP.getG()));
		// The private value one above x belongs to the same group but does not match pub.
		PrivateKey other = factory.generatePrivate(new DHPrivateKeySpec(x.add(BigInteger.ONE), GROUP.getP(), GROUP.getG()));
		SecureRandom random = SecureRandom.getInstance("SHA1PRNG", "SUN");
		random.setSeed(16);
		Cipher cipher = Cipher.getInstance("ElGamal", PROVIDER);
		cipher.init(Cipher.ENCRYPT_MODE, pub, random);
		byte[] oneBlock = cipher.doFinal(new byte[20]);
		// Reinitializing with the same SecureRandom continues its seeded stream, so both
		// ciphertexts are fixed for seed 16.
		cipher.init(Cipher.ENCRYPT_MODE, pub, random);
		byte[] twoBlocks = cipher.doFinal(new byte[200]);

		// with this seed the wrong key's blocks hold a zero byte, but not the header 0x00 0x02
		cipher.init(Cipher.DECRYPT_MODE, other);
		assertThrows(BadPaddingException.class, () -> cipher.doFinal(oneBlock));
		cipher.init(Cipher.DECRYPT_MODE, other);
		// update already decrypts the first complete block, so the padding error shows up there.
		// Cipher.update does not declare BadPaddingException, so any unchecked exception is
		// accepted.
		assertThrows(RuntimeException.class, () -> cipher.update(twoBlocks));
	}

	@Test
	void ecdhPartiesAgreeOnANamedCurveAsTheJdkDoes() throws Exception {
		// The keys come from the JDK's generator, so the provider must accept keys made elsewhere.
		KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
		generator.initialize(new ECGenParameterSpec("secp256r1"));
		KeyPair alice = generator.generateKeyPair();
		KeyPair bob = generator.generateKeyPair();

		byte[] secret = agree("ECDH", PROVIDER, alice.getPrivate(), bob.getPublic());
		KeyAgreement agreement = KeyAgreement.getInstance("ECDH", PROVIDER);
		agreement.init(bob.getPrivate(), new ECGenParameterSpec("secp256r1"));
		agreement.doPhase(alice.getPublic(), true);
		// Offset 9 in 40 bytes leaves 31, one short of the 32-byte secp256r1 secret. The failed
		// call must not use up the result, since the next line reads it.
		assertThrows(ShortBufferException.class, () -> agreement.generateSecret(new byte[40], 9));
		assertArrayEquals(secret, agreement.generateSecret());
		// Must equal what the JDK computes from the same keys.
		assertArrayEquals(agree("ECDH", null, alice.getPrivate(), bob.getPublic()), secret);
	}

	@Test
	void ecdhSecretHasTheLengthOfTheFieldOnABinaryCurve() throws Exception {
		ECParameterSpec curve = ECNamedCurve.getECParameterSpec("sect233k1");
		KeyFactory factory = KeyFactory.getInstance("EC", PROVIDER);
		// Fixed scalars make the shared x the same on every run, so the short x named below always
		// occurs.
		BigInteger a = BigInteger.valueOf(1001);
		BigInteger b = BigInteger.valueOf(7780);
		// Public points are built with ECUtils.multiply from the generator and the two scalars,
		// with no key generator involved.
		PublicKey bobPublic = factory.generatePublic(new ECPublicKeySpec(ECUtils.multiply(b, curve.getGenerator(), curve.getCurve()), curve));
		PublicKey alicePublic = factory.generatePublic(new ECPublicKeySpec(ECUtils.multiply(a, curve.getGenerator(), curve.getCurve()), curve));

		byte[] secret = agree("ECDH", PROVIDER, factory.generatePrivate(new ECPrivateKeySpec(a, curve)), bobPublic);
		assertArrayEquals(secret, agree("ECDH", PROVIDER, factory.generatePrivate(new ECPrivateKeySpec(b, curve)), alicePublic));
		// x has 231 bits here: 29 bytes, padded to the field's 30, not the order's 29
		assertEquals(30, secret.length);
	}

	@Test
	void ecdhRefusesAPointOffTheCurve() throws Exception {
		ECParameterSpec curve = ECNamedCurve.getECParameterSpec("secp256r1");
		ECPoint g = curve.getGenerator();
		KeyFactory factory = KeyFactory.getInstance("EC", PROVIDER);
		// The generator's x with y plus one; the factory takes the point as given, and doPhase
		// must refuse it with InvalidKeyException.
		PublicKey offCurve = factory.generatePublic(new ECPublicKeySpec(new ECPoint(g.getAffineX(), g.getAffineY().add(BigInteger.ONE)), curve));
		KeyAgreement agreement = KeyAgreement.getInstance("ECDH", PROVIDER);
		agreement.init(factory.generatePrivate(new ECPrivateKeySpec(BigInteger.TEN, curve)));
		assertThrows(InvalidKeyException.class, () -> agreement.doPhase(offCurve, true));
	}

	@Test
	void ecKeyFactoryMakesKeysFromSpecsAndEncodings() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
		generator.initialize(new ECGenParameterSpec("secp384r1"));
		KeyPair jdk = generator.generateKeyPair();
		ECPublicKey pub = (ECPublicKey) jdk.getPublic();
		ECPrivateKey priv = (ECPrivateKey) jdk.getPrivate();
		KeyFactory factory = KeyFactory.getInstance("EC", PROVIDER);

		// Keys rebuilt from the JDK key's specs must encode byte for byte as the JDK's own keys
		// do.
		assertArrayEquals(pub.getEncoded(), factory.generatePublic(new ECPublicKeySpec(pub.getW(), pub.getParams())).getEncoded());
		assertArrayEquals(priv.getEncoded(), factory.generatePrivate(new ECPrivateKeySpec(priv.getS(), priv.getParams())).getEncoded());
		assertEquals(pub.getW(), ((ECPublicKey) factory.generatePublic(new X509EncodedKeySpec(pub.getEncoded()))).getW());
		ECPrivateKey decoded = (ECPrivateKey) factory.generatePrivate(new PKCS8EncodedKeySpec(priv.getEncoded()));
		assertEquals(priv.getS(), decoded.getS());
		// The decoded private key must carry curve parameters with the same order as the JDK key.
		assertEquals(priv.getParams().getOrder(), decoded.getParams().getOrder());

		// The same broken inputs as for DH: a truncated X.509 encoding, and a public encoding
		// given as PKCS#8.
		byte[] truncated = Arrays.copyOf(pub.getEncoded(), 40);
		assertThrows(InvalidKeySpecException.class, () -> factory.generatePublic(new X509EncodedKeySpec(truncated)));
		assertThrows(InvalidKeySpecException.class, () -> factory.generatePrivate(new PKCS8EncodedKeySpec(pub.getEncoded())));
	}
}
