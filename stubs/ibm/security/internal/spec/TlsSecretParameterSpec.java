/*
 * Part of the stand-ins for the maker's ibm.security.internal.spec, which can't be had:
 * what TlsMasterSecretParameterSpec and TlsKeyMaterialParameterSpec share (the secret
 * derived from, the protocol version, the client and server randoms, the cipher suite's
 * name and, for TLS 1.2, the PRF's hash algorithm with its output length and block size
 * in bytes).
 */
package ibm.security.internal.spec;

import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.SecretKey;

abstract class TlsSecretParameterSpec implements AlgorithmParameterSpec {
	private final SecretKey secret;
	private final int majorVersion;
	private final int minorVersion;
	private final byte[] clientRandom;
	private final byte[] serverRandom;
	private final String cipherName;
	private final String prfHashAlg;
	private final int prfHashLength;
	private final int prfBlockSize;

	TlsSecretParameterSpec(SecretKey secret, int majorVersion, int minorVersion, byte[] clientRandom,
			byte[] serverRandom, String cipherName, String prfHashAlg, int prfHashLength, int prfBlockSize) {
		this.secret = secret;
		this.majorVersion = majorVersion;
		this.minorVersion = minorVersion;
		this.clientRandom = clientRandom.clone();
		this.serverRandom = serverRandom.clone();
		this.cipherName = cipherName;
		this.prfHashAlg = prfHashAlg;
		this.prfHashLength = prfHashLength;
		this.prfBlockSize = prfBlockSize;
	}

	SecretKey getSecret() {
		return secret;
	}

	public int getMajorVersion() {
		return majorVersion;
	}

	public int getMinorVersion() {
		return minorVersion;
	}

	public byte[] getClientRandom() {
		return clientRandom.clone();
	}

	public byte[] getServerRandom() {
		return serverRandom.clone();
	}

	public String getCipherName() {
		return cipherName;
	}

	public String getPRFHashAlg() {
		return prfHashAlg;
	}

	public int getPRFHashLength() {
		return prfHashLength;
	}

	public int getPRFBlockSize() {
		return prfBlockSize;
	}
}
