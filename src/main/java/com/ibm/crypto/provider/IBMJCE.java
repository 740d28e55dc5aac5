/*
 * Registers this package's engine classes with the Java Cryptography Architecture and checks that
 * a class claiming to be the provider's comes from its own signed jar. The constructor fills the
 * provider's property table with "Type.Algorithm" keys mapped to class names; the framework looks
 * these up and instantiates the class when getInstance asks for that service. "Alg.Alias" keys map
 * another name onto a registered one. isVerified compares code sources, then isJarVerified checks
 * the jar's signatures once and caches the answer in a static field shared by all instances.
 */
package com.ibm.crypto.provider;

import java.net.URL;
import java.security.CodeSource;
import java.security.Provider;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

/*
 * The provider: registers the services of this package with the
 * Java Cryptography Architecture.
 */
public final class IBMJCE extends Provider {
	private static final long serialVersionUID = 1L;

	/**
	 * Every registered class name is built from this prefix, so each class must sit in this
	 * package.
	 */
	private static final String PACKAGE = "com.ibm.crypto.provider.";

	/*
	 * The code source of the provider's own classes, and whether its jar
	 * file has been verified (null until first asked).
	 */
	private static final CodeSource providerSource = IBMJCE.class.getProtectionDomain().getCodeSource();
	/**
	 * Tri-state cache: null before the first check, then the result. It is guarded by the lock of
	 * isJarVerified.
	 */
	private static Boolean jarVerified;

	public IBMJCE() {
		super("IBMJCE", "1.0", "Cryptographic service provider");

		put("Cipher.AES", PACKAGE + "AESCipher");
		put("Cipher.AESWrap", PACKAGE + "AESWrapCipher");
		put("Cipher.DES", PACKAGE + "DESCipher");
		put("Cipher.DESede", PACKAGE + "DESedeCipher");
		// An alias key: asking for Cipher "TripleDES" resolves to the DESede entry above.
		put("Alg.Alias.Cipher.TripleDES", "DESede");
		put("Cipher.Blowfish", PACKAGE + "BlowfishCipher");
		put("Cipher.MARS", PACKAGE + "Mars");
		put("Cipher.RC2", PACKAGE + "RC2");
		put("Cipher.RC4", PACKAGE + "RC4");
		put("Cipher.ARCFOUR", PACKAGE + "ARCFOUR");
		put("Cipher.ElGamal", PACKAGE + "ELGamalCipher");
		put("Cipher.DCNP", PACKAGE + "DCNP");
		put("Cipher.TDCNP", PACKAGE + "TDCNP");
		put("Cipher.PBEWithMD2AndDES", PACKAGE + "PBEWithMD2AndDESCipher");
		put("Cipher.PBEWithSHA1AndDES", PACKAGE + "PBEWithSHA1AndDESCipher");
		put("Cipher.PBEWithMD2AndTripleDES", PACKAGE + "PBEWithMD2AndTripleDESCipher");
		put("Cipher.PBEWithMD5AndTripleDES", PACKAGE + "PBEWithMD5AndTripleDESCipher");
		put("Cipher.PBEWithSHA1AndTripleDES", PACKAGE + "PBEWithSHA1AndTripleDESCipher");
		put("Cipher.PBEWithMD2AndRC2", PACKAGE + "PBEWithMD2AndRC2");
		put("Cipher.PBEWithSHA1AndRC2", PACKAGE + "PBEWithSHA1AndRC2");
		put("Cipher.PBEWithSHAAnd128BitRC2", PACKAGE + "PBEWithSHAAnd128BitRC2");
		put("Cipher.PBEWithSHAAnd40BitRC2", PACKAGE + "PBEWithSHAAnd40BitRC2");
		put("Cipher.PBEWithSHAAnd128BitRC4", PACKAGE + "PBEWithSHAAnd128BitRC4");
		put("Cipher.PBEWithSHAAnd40BitRC4", PACKAGE + "PBEWithSHAAnd40BitRC4");
		put("Cipher.PBEWithSHAAnd3KeyTripleDES", PACKAGE + "PBEWithSHAAnd3KeyTripleDESCipher");
		put("Cipher.PBEWithSHAAnd2KeyTripleDES", PACKAGE + "PBEWithSHAAnd2KeyTripleDESCipher");

		put("KeyGenerator.DESede", PACKAGE + "DESedeKeyGenerator");
		put("KeyGenerator.Blowfish", PACKAGE + "BlowfishKeyGenerator");
		put("KeyGenerator.MARS", PACKAGE + "MarsKeyGenerator");
		put("KeyGenerator.RC4", PACKAGE + "RC4KeyGenerator");
		put("KeyGenerator.ARCFOUR", PACKAGE + "ARCFOURKeyGenerator");
		put("KeyGenerator.HmacMD2", PACKAGE + "HmacMD2KeyGenerator");
		put("KeyGenerator.HmacMD5", PACKAGE + "HmacMD5KeyGenerator");
		put("KeyGenerator.HmacSHA1", PACKAGE + "HmacSHA1KeyGenerator");
		put("KeyGenerator.HmacSHA224", PACKAGE + "HmacSHA224KeyGenerator");
		put("KeyGenerator.HmacSHA256", PACKAGE + "HmacSHA256KeyGenerator");
		put("KeyGenerator.HmacSHA384", PACKAGE + "HmacSHA384KeyGenerator");
		put("KeyGenerator.TlsRsaPremasterSecret", PACKAGE + "TlsRsaPremasterSecretGenerator");
		put("KeyGenerator.TlsMasterSecret", PACKAGE + "TlsMasterSecretGenerator");
		put("KeyGenerator.TlsKeyMaterial", PACKAGE + "TlsKeyMaterialGenerator");

		put("SecretKeyFactory.MARS", PACKAGE + "MarsSecretKeyFactory");
		put("SecretKeyFactory.RC2", PACKAGE + "RC2SecretKeyFactory");
		put("SecretKeyFactory.PBKDF2WithHmacSHA1", PACKAGE + "PBKDF2HmacSHA1Factory");
		put("SecretKeyFactory.PKCS5DerivedKey", PACKAGE + "PKCS5DerivedKeyFactory");

		put("KeyPairGenerator.DH", PACKAGE + "DHKeyPairGenerator");
		// Aliases name an algorithm, not a class, so the target must be registered under exactly
		// that name.
		put("Alg.Alias.KeyPairGenerator.DiffieHellman", "DH");
		put("KeyPairGenerator.DSA", PACKAGE + "DSAKeyPairGenerator");
		put("KeyPairGenerator.RSA", PACKAGE + "RSAKeyPairGenerator");

		put("KeyFactory.DH", PACKAGE + "DHKeyFactory");
		put("KeyFactory.DSA", PACKAGE + "DSAKeyFactory");
		put("KeyFactory.EC", PACKAGE + "ECKeyFactory");

		put("AlgorithmParameterGenerator.DH", PACKAGE + "DHParameterGenerator");
		put("AlgorithmParameterGenerator.DSA", PACKAGE + "DSAParameterGenerator");

		put("AlgorithmParameters.Blowfish", PACKAGE + "BlowfishParameters");
		put("AlgorithmParameters.DESede", PACKAGE + "DESedeParameters");
		put("AlgorithmParameters.MARS", PACKAGE + "MarsParameters");
		put("AlgorithmParameters.DH", PACKAGE + "DHParameters");
		put("AlgorithmParameters.DSA", PACKAGE + "DSAParameters");
		put("AlgorithmParameters.PBE", PACKAGE + "PBEParameters");

		put("KeyAgreement.DH", PACKAGE + "DHKeyAgreement");
		put("KeyAgreement.ECDH", PACKAGE + "ECDHKeyAgreement");

		put("Signature.SHA1withDSA", PACKAGE + "SHA1withDSA");
		put("Alg.Alias.Signature.DSA", "SHA1withDSA");
		put("Signature.NONEwithDSA", PACKAGE + "DatawithDSA");
		put("Signature.MD2withRSA", PACKAGE + "MD2withRSA");

		put("Mac.HmacMD2", PACKAGE + "HmacMD2");
		put("Mac.HmacSHA1", PACKAGE + "HmacSHA1");
		put("Mac.HmacSHA224", PACKAGE + "HmacSHA224");
		put("Mac.HmacSHA256", PACKAGE + "HmacSHA256");
		put("Mac.HmacSHA384", PACKAGE + "HmacSHA384");
		put("Mac.PBM", PACKAGE + "PBM");

		put("SecureRandom.SHA1PRNG", PACKAGE + "SHA1PRNG");
		put("SecureRandom.HASHDRBG", PACKAGE + "HASHDRBG");

		put("KeyStore.JCEKS", PACKAGE + "JceKeyStore");
		put("KeyStore.PKCS12", PACKAGE + "PKCS12KeyStore");
		put("KeyStore.PKCS12KeyStoreS", PACKAGE + "PKCS12KeyStoreS");
		put("KeyStore.PKCS12KeyStoreV2", PACKAGE + "PKCS12KeyStoreV2");
		put("KeyStore.JCERACFKS", PACKAGE + "JceRACFKeyStore");

		// The algorithm name itself contains a dot; the type is the part before the first dot.
		put("CertificateFactory.X.509", PACKAGE + "X509Factory");
	}

	/*
	 * The provider's self-check: true when the given class comes from the
	 * provider's own code source and, where that is a jar file, the jar is
	 * signed throughout by the signer of this class (or by none when this
	 * class is unsigned).
	 */
	static boolean isVerified(Class<?> c) {
		// A class with no code source, or a provider without one, fails at once.
		CodeSource source = c.getProtectionDomain().getCodeSource();
		// Locations are compared as URL strings, so the class must be loaded from the very same
		// jar or directory as this provider.
		if (source == null || providerSource == null
				|| !providerSource.getLocation().toString().equals(source.getLocation().toString()))
			return false;
		// A matching location alone is not enough; the result also depends on the jar check, which
		// is the same for every class.
		return isJarVerified();
	}

	/**
	 * Synchronized so that concurrent first calls run the jar check only once and all of them see
	 * the stored result.
	 */
	private static synchronized boolean isJarVerified() {
		if (jarVerified == null) {
			URL location = providerSource.getLocation();
			boolean verified = true;
			// A location ending in "/" is a class directory, not a jar; nothing is checked and it
			// counts as verified.
			if (!location.getPath().endsWith("/")) {
				Certificate[] certs = providerSource.getCertificates();
				// The first certificate of this class's code source is taken as the signer; if
				// there is none, null is passed to the verifier.
				X509Certificate signer = (certs == null || certs.length == 0) ? null : (X509Certificate) certs[0];
				try {
					new JarCertVerifier(location).verify(signer);
				} catch (Exception e) {
					// Any exception from opening or verifying the jar counts as failure.
					verified = false;
				}
			}
			// Stored whether true or false, so a failed check is never retried while the class
			// stays loaded.
			jarVerified = Boolean.valueOf(verified);
		}
		return jarVerified.booleanValue();
	}
}
