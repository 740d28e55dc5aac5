/*
 * Stand-in for the maker's com.ibm.security.x509.AlgIdRSA, which can't be had:
 * the algorithm identifier of RSA keys (rsaEncryption, NULL parameters).
 */
package com.ibm.security.x509;

import com.ibm.security.util.DerValue;

public class AlgIdRSA extends AlgorithmId {
	public AlgIdRSA() {
		super(oid(new int[] { 1, 2, 840, 113549, 1, 1, 1 }), new byte[] { DerValue.tag_Null, 0 });
	}
}
