/*
 * Stand-in for the maker's com.ibm.security.x509.AlgorithmId, which can't be had:
 * an X.509 AlgorithmIdentifier, an object identifier with the DER encoding of its
 * optional parameters.
 */
package com.ibm.security.x509;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;

import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;

public class AlgorithmId {
	private final ObjectIdentifier oid;
	private final byte[] params;

	public AlgorithmId(ObjectIdentifier oid, byte[] params) {
		this.oid = oid;
		this.params = params;
	}

	public AlgorithmId(ObjectIdentifier oid) {
		this(oid, null);
	}

	/* The object identifier in its dotted form. */
	public AlgorithmId(String oid, byte[] params) throws IOException {
		try {
			this.oid = new ObjectIdentifier(java.util.Arrays.stream(oid.split("\\.")).mapToInt(Integer::parseInt).toArray());
		} catch (NumberFormatException e) {
			throw new IOException("invalid object identifier " + oid);
		}
		this.params = params;
	}

	public AlgorithmId(DerValue value) throws IOException {
		if (value.getTag() != DerValue.tag_Sequence)
			throw new IOException("algorithm identifier is not a sequence");
		DerInputStream in = value.toDerInputStream();
		oid = in.getOID();
		params = in.available() == 0 ? null : in.getDerValue().toByteArray();
		if (in.available() != 0)
			throw new IOException("extra data in algorithm identifier");
	}

	static ObjectIdentifier oid(int[] arcs) {
		try {
			return new ObjectIdentifier(arcs);
		} catch (IOException e) {
			throw new IllegalArgumentException(e.getMessage());
		}
	}

	public final ObjectIdentifier getOID() {
		return oid;
	}

	/* The DER encoding of the parameters; null when they are absent or NULL. */
	public byte[] getEncodedParams() {
		return params == null || params[0] == DerValue.tag_Null ? null : params.clone();
	}

	/* The same, as the key protector reads it for its PBE parameters. */
	public byte[] getParameters() {
		return getEncodedParams();
	}

	/* The standard name of the algorithm, or its object identifier when the name is not known. */
	public String getName() {
		switch (oid.toString()) {
		case "1.2.840.10040.4.1":
			return "DSA";
		case "1.2.840.113549.1.1.1":
			return "RSA";
		case "1.2.840.113549.1.3.1":
			return "DH";
		case "1.2.840.10045.2.1":
			return "EC";
		default:
			return oid.toString();
		}
	}

	/* The parameters, decoded by the JDK's providers; null when absent or not understood. */
	public AlgorithmParameters getAlgParameters() {
		byte[] encoded = getEncodedParams();
		if (encoded == null)
			return null;
		try {
			AlgorithmParameters algParams = AlgorithmParameters.getInstance(getName());
			algParams.init(encoded);
			return algParams;
		} catch (GeneralSecurityException | IOException e) {
			return null;
		}
	}

	public void encode(DerOutputStream out) throws IOException {
		DerOutputStream seq = new DerOutputStream();
		seq.putOID(oid);
		if (params != null)
			seq.write(params);
		out.write(DerValue.tag_Sequence, seq);
	}
}
