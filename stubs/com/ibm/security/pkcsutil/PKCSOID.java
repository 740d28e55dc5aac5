/*
 * Stand-in for the maker's com.ibm.security.pkcsutil.PKCSOID, which can't be had:
 * object identifiers of the PKCS standards.
 */
package com.ibm.security.pkcsutil;

import com.ibm.security.util.ObjectIdentifier;

import java.io.IOException;

public final class PKCSOID {
	/* pbeWithSHAAnd3-KeyTripleDES-CBC of PKCS #12 */
	public static final ObjectIdentifier PBEWITHSHAAND3KEYTRIPLEDESCBC_OID;

	static {
		try {
			PBEWITHSHAAND3KEYTRIPLEDESCBC_OID = new ObjectIdentifier(new int[] { 1, 2, 840, 113549, 1, 12, 1, 3 });
		} catch (IOException e) {
			throw new ExceptionInInitializerError(e);
		}
	}
}
