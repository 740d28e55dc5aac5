/*
 * Stand-in for the maker's ibm.security.internal.spec.TlsRsaPremasterSecretParameterSpec,
 * which can't be had: the protocol version that an RSA premaster secret starts with.
 */
package ibm.security.internal.spec;

import java.security.spec.AlgorithmParameterSpec;

public class TlsRsaPremasterSecretParameterSpec implements AlgorithmParameterSpec {
	private final int majorVersion;
	private final int minorVersion;

	public TlsRsaPremasterSecretParameterSpec(int majorVersion, int minorVersion) {
		this.majorVersion = majorVersion;
		this.minorVersion = minorVersion;
	}

	public int getMajorVersion() {
		return majorVersion;
	}

	public int getMinorVersion() {
		return minorVersion;
	}
}
