/*
 * Stand-in for the maker's ibm.security.internal.interfaces.TlsMasterSecret, which can't
 * be had: a TLS master secret that also tells the protocol version of its premaster secret.
 */
package ibm.security.internal.interfaces;

import javax.crypto.SecretKey;

public interface TlsMasterSecret extends SecretKey {
	int getMajorVersion();

	int getMinorVersion();
}
