/*
 * Generates DSA key pairs. The initialize overloads record a key size in bits and a random source,
 * and may also record a domain parameter set (p, q, g); generateKeyPair then uses that shared
 * state. If no parameters were set, generateKeyPair loads built-in ones for sizes 512, 768, 1024
 * and 2048, or asks a parameter generator for fresh ones for any other size. It also creates a
 * SecureRandom when none was given. The private value x is a digest of random bytes reduced mod q,
 * the public value is g^x mod p, and message and algorithm strings come from the table filled in
 * the static block.
 */
package com.ibm.crypto.provider;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.InvalidParameterSpecException;

public class DSAKeyPairGenerator
	extends java.security.KeyPairGenerator
	implements java.security.interfaces.DSAKeyPairGenerator
{

	/* Instance Fields */
	private int keySize;
	private java.security.SecureRandom random;
	private java.security.spec.DSAParameterSpec params;

	/* Constructor */
	public DSAKeyPairGenerator() {
		super(strings[0]);
		this.keySize = 2048;
		// With 2048 bits and a null random, a generator used with no further initialize call gets
		// the built-in 2048-bit parameters and a random created in generateKeyPair.
		this.initialize(this.keySize, null);
	}

	/* KeyPairGenerator Methods */
	public void initialize(
		java.security.spec.AlgorithmParameterSpec params,
		java.security.SecureRandom random)
		throws java.security.InvalidAlgorithmParameterException {

		this.params = (java.security.spec.DSAParameterSpec)params;
		// The key size comes from p's bit length, so a 1024-bit p gives keySize 1024, which later
		// selects the 160-bit N in generatePrivateValue.
		this.keySize = this.params.getP().bitLength();
		this.random = random;
	}

	public void initialize(int keySize, java.security.SecureRandom random) {

		// Accepts multiples of 64 from 512 to 2048 inclusive; 1000 fails because 1000 % 64 is 40,
		// while 960 passes.
		if (keySize < 512 || keySize > 2048 || keySize % 64 != 0) {
			throw new java.security.InvalidParameterException(strings[3]);
		}

		this.keySize = keySize;
		this.random = random;

		// Clearing params leaves the choice to generateKeyPair, which then loads built-in or
		// freshly generated parameters for the new size.
		this.params = null;
	}

	/* Interface Methods (java.security.interfaces.DSAKeyPairGenerator) */
	public void initialize(
		int modulusBits,
		boolean genParams,
		java.security.SecureRandom random) {

		if (modulusBits < 512 || modulusBits > 2048 || modulusBits % 64 != 0) {
			throw new java.security.InvalidParameterException(strings[3]);
		}

		this.keySize = modulusBits;
		this.random = random;

		// When genParams is true, a new p, q, g set is generated at once with the given random.
		// Otherwise only the four built-in sizes succeed, so a size that passes the range check,
		// such as 576, leaves params null and reaches the exception below.
		if (genParams) {
			this.generateParams();
		}
		else {
			this.params = null;
			if (modulusBits == 512 || modulusBits == 768 || modulusBits == 1024 || modulusBits == 2048)
				this.loadDefaultParams();
			if(this.params == null)
				throw new java.security.InvalidParameterException(strings[2]);
		}
	}

	public void initialize(
		java.security.interfaces.DSAParams params,
		java.security.SecureRandom random) {

		if (params == null) {
			throw new java.security.InvalidParameterException(strings[5]);
		}

		java.security.spec.DSAParameterSpec dps =
			new java.security.spec.DSAParameterSpec(params.getP(), params.getQ(), params.getG());
		// The range check uses p's bit length, so a DSAParams with a 1024-bit p yields keySize
		// 1024.
		int keySize = params.getP().bitLength();

		if (keySize < 512 || keySize > 2048 || keySize % 64 != 0) {
			throw new java.security.InvalidParameterException(strings[3]);
		}

		this.keySize = keySize;
		this.params = dps;
		this.random = random;
	}

	/*
	 * Generates a new private value 'x'.
	 * N = length of q, and should be a length less than bitlength(p).
	 * @return The next 'x' value mod q.
	 */
	private BigInteger generatePrivateValue() {
		//q is N length
		int N = (keySize == 2048) ? 256 : 160;
		// The digest algorithm is chosen the same way as N: one table entry for 2048-bit keys and
		// another for every other size.
		String alg = (keySize == 2048) ? strings[6] : strings[7];

		// Set the arbitrary seed
		byte [] pB = new byte[N/8];
		random.nextBytes(pB);
		byte [] kB = new byte[N/8];
		random.nextBytes(kB);
		
		//newX = (pB + kB) mod 2^N
		BigInteger p = new BigInteger(1,pB);
		BigInteger k = new BigInteger(1,kB);
		BigInteger newX = p.add(k);
		// Adding two N-bit values can carry into bit N. Reducing mod 2^N keeps the sum within N
		// bits; for N=160, two values near 2^160 sum to nearly 2^161 and wrap back below 2^160.
		newX = newX.mod(TWO.pow(N));

		//Create seed value from newX
		byte [] seed = newX.toByteArray();

		MessageDigest md = null;
		try {
			md = MessageDigest.getInstance(alg, strings[4]);
		} catch (NoSuchAlgorithmException NSAE) {
			throw new RuntimeException(NSAE.getMessage());
		} catch (NoSuchProviderException NSPE) {
			throw new RuntimeException(NSPE.getMessage());
		}

		// The seed is newX in big-endian two's-complement form, so its length can vary and it can
		// include a leading zero byte. Its digest becomes the candidate x.
		md.update(seed, 0, seed.length);
		seed = md.digest();
		
		//Return hash(newX) mod q
		return (new BigInteger(1, seed)).mod(this.params.getQ());
	}

	//y = (g^x) mod p
	private BigInteger computePublicValue(BigInteger x) {
		return (this.params.getG().modPow(x, this.params.getP()));
	}
	
	public java.security.KeyPair generateKeyPair() {

		// The random source is created here only if none was supplied, and it falls back to the
		// default SecureRandom when the named algorithm is unavailable.
		if (random == null) {
			try {
				random = java.security.SecureRandom.getInstance(strings[1]);
			} catch (java.security.NoSuchAlgorithmException nsae) {
				random = new java.security.SecureRandom();
			}
		}

		// This must run before generatePrivateValue, which reads q from params.
		if (params == null) {
			this.loadDefaultParams();
		}

		BigInteger newX = this.generatePrivateValue();
		DSAPrivateKey privKey = null;
		try {
			privKey = new DSAPrivateKey(newX,
				   this.params.getP(),
				   this.params.getQ(),
				   this.params.getG());
		} catch (Exception e) {}
		
		BigInteger y = this.computePublicValue(newX);
		DSAPublicKey pubKey = null;
		try {
			pubKey = new DSAPublicKey(y,
				   this.params.getP(),
				   this.params.getQ(),
				   this.params.getG());
		} catch (Exception e) {}

		return (new java.security.KeyPair(pubKey, privKey));
	}

	//Use precalculated values if generating for 512,768,1024,2048
	private void loadDefaultParams() {
		// Only these four sizes map to stored DSAParameterGenerator constants; any other size
		// falls through to generateParams.
		switch (keySize) {
			case 512:
				this.params = new java.security.spec.DSAParameterSpec(
					DSAParameterGenerator.p512,
					DSAParameterGenerator.q512,
					DSAParameterGenerator.g512);
				break;
			case 768:
				this.params = new java.security.spec.DSAParameterSpec(
					DSAParameterGenerator.p768,
					DSAParameterGenerator.q768,
					DSAParameterGenerator.g768);
				break;
			case 1024:
				this.params = new java.security.spec.DSAParameterSpec(
					DSAParameterGenerator.p1024,
					DSAParameterGenerator.q1024,
					DSAParameterGenerator.g1024);
				break;
			case 2048:
				this.params = new java.security.spec.DSAParameterSpec(
					DSAParameterGenerator.p2048,
					DSAParameterGenerator.q2048,
					DSAParameterGenerator.g2048);
				break;
			default:
				this.generateParams();
		}
	}

	//Generate new parameters of keySize bits
	private void generateParams() {
				java.security.AlgorithmParameterGenerator apg = null;
				try {
					apg = java.security.AlgorithmParameterGenerator.getInstance(strings[0], strings[4]);
				} catch (NoSuchAlgorithmException NSAE) {
					throw new RuntimeException(NSAE.getMessage());
				} catch (NoSuchProviderException NSPE) {
					throw new RuntimeException(NSPE.getMessage());
				}
				// The parameter generator is sized by the current keySize and uses this.random, so
				// every caller sets both fields before calling here.
				apg.init(keySize, this.random);
				java.security.AlgorithmParameters ap = apg.generateParameters();

				try {
					this.params = ap.getParameterSpec(java.security.spec.DSAParameterSpec.class);
				} catch (InvalidParameterSpecException IPSE) {
					throw new Error();
				}
	}

	/**
	 * Used only to build the modulus 2^N.
	 */
	private final static BigInteger TWO = BigInteger.valueOf (2);

	/* Array containing Strings used by this class */
	private static final String[] strings;
	static {
		// Other code reads these entries by index, so their order fixes which index means which
		// string.
		strings = new String[] {
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode("")
		};
	}

	// Strings are stored XOR-ed with a repeating five-value key
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			// The key repeats every five characters, so position 7 uses the same key as position
			// 2.
			switch (i % 5) {
				case 0:
					key = 42;
					break;
				case 1:
					key = 22;
					break;
				case 2:
					key = 107;
					break;
				case 3:
					key = 49;
					break;
				default:
					key = 74;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		// Interning returns the pooled canonical instance of the decoded text.
		return new String(chars).intern();
	}
}
