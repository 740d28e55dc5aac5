/*
 * Stand-in for the maker's com.ibm.security.x509.AlgIdDSA, which can't be had:
 * the algorithm identifier of DSA with its domain parameters p, q and g.
 */
package com.ibm.security.x509;

import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.math.BigInteger;
import java.security.interfaces.DSAParams;

public class AlgIdDSA extends AlgorithmId implements DSAParams {
	private final BigInteger p;
	private final BigInteger q;
	private final BigInteger g;

	public AlgIdDSA(BigInteger p, BigInteger q, BigInteger g) {
		super(oid(new int[] { 1, 2, 840, 10040, 4, 1 }), encode(p, q, g));
		this.p = p;
		this.q = q;
		this.g = g;
	}

	private static byte[] encode(BigInteger p, BigInteger q, BigInteger g) {
		try {
			DerOutputStream values = new DerOutputStream();
			values.putInteger(p);
			values.putInteger(q);
			values.putInteger(g);
			DerOutputStream seq = new DerOutputStream();
			seq.write(DerValue.tag_Sequence, values);
			return seq.toByteArray();
		} catch (IOException e) {
			throw new IllegalArgumentException(e.getMessage());
		}
	}

	public BigInteger getP() {
		return p;
	}

	public BigInteger getQ() {
		return q;
	}

	public BigInteger getG() {
		return g;
	}
}
