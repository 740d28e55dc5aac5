/*
 * Stand-in for the maker's ibm.security.internal.spec.TlsMasterSecretParameterSpec, which
 * can't be had: what the TLS master secret is derived from, a premaster secret and what
 * TlsSecretParameterSpec lists.
 */
package ibm.security.internal.spec;

import javax.crypto.SecretKey;

public class TlsMasterSecretParameterSpec extends TlsSecretParameterSpec {

	public TlsMasterSecretParameterSpec(SecretKey premasterSecret, int majorVersion, int minorVersion,
			byte[] clientRandom, byte[] serverRandom, String cipherName, String prfHashAlg,
			int prfHashLength, int prfBlockSize) {
		super(premasterSecret, majorVersion, minorVersion, clientRandom, serverRandom, cipherName, prfHashAlg,
				prfHashLength, prfBlockSize);
	}

	public SecretKey getPremasterSecret() {
		return getSecret();
	}
}
