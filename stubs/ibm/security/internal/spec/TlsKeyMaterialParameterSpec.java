/*
 * Stand-in for the maker's ibm.security.internal.spec.TlsKeyMaterialParameterSpec, which
 * can't be had: what the TLS key block is derived from, a master secret and what
 * TlsSecretParameterSpec lists, and how it is cut: the cipher's algorithm and the lengths
 * in bytes of its keys, expanded export keys, IVs and MAC keys.
 */
package ibm.security.internal.spec;

import javax.crypto.SecretKey;

public class TlsKeyMaterialParameterSpec extends TlsSecretParameterSpec {
	private final String cipherAlgorithm;
	private final int cipherKeyLength;
	private final int expandedCipherKeyLength;
	private final int ivLength;
	private final int macKeyLength;

	public TlsKeyMaterialParameterSpec(SecretKey masterSecret, int majorVersion, int minorVersion,
			byte[] clientRandom, byte[] serverRandom, String cipherName, String cipherAlgorithm,
			int cipherKeyLength, int expandedCipherKeyLength, int ivLength, int macKeyLength,
			String prfHashAlg, int prfHashLength, int prfBlockSize) {
		super(masterSecret, majorVersion, minorVersion, clientRandom, serverRandom, cipherName, prfHashAlg,
				prfHashLength, prfBlockSize);
		this.cipherAlgorithm = cipherAlgorithm;
		this.cipherKeyLength = cipherKeyLength;
		this.expandedCipherKeyLength = expandedCipherKeyLength;
		this.ivLength = ivLength;
		this.macKeyLength = macKeyLength;
	}

	public SecretKey getMasterSecret() {
		return getSecret();
	}

	public String getCipherAlgorithm() {
		return cipherAlgorithm;
	}

	public int getCipherKeyLength() {
		return cipherKeyLength;
	}

	public int getExpandedCipherKeyLength() {
		return expandedCipherKeyLength;
	}

	public int getIvLength() {
		return ivLength;
	}

	public int getMacKeyLength() {
		return macKeyLength;
	}
}
