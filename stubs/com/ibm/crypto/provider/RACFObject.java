/*
 * Stand-in for one entry of a z/OS RACF key ring as the key-ring service (a host, which
 * can't be had) hands it out: a DER certificate, its usage (2 a certificate authority's or
 * site's certificate, 8 a personal certificate with a key), its owner and, for usage 8,
 * the private key in clear PKCS #8 (key type 1, a software key). See RACF.java.
 */
package com.ibm.crypto.provider;

public class RACFObject {
	private final byte[] cert;
	private final int usage;
	private final String certOwner;
	private final byte[] key;

	RACFObject(byte[] cert, int usage, String certOwner, byte[] key) {
		this.cert = cert;
		this.usage = usage;
		this.certOwner = certOwner;
		this.key = key;
	}

	public byte[] getCert() {
		return cert;
	}

	public int getUsage() {
		return usage;
	}

	public String getCertOwner() {
		return certOwner;
	}

	public int getKeyLength() {
		return key == null ? 0 : key.length;
	}

	public int getKeyType() {
		return key == null ? 0 : 1;
	}

	public byte[] getKey() {
		return key;
	}
}
