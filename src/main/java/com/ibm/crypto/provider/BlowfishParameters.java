/*
 * Holds the 8-byte IV used with Blowfish. The IV is set either from an IvParameterSpec or from a
 * DER-encoded OCTET STRING. It is read back as an IvParameterSpec, as DER bytes or as a hex dump.
 * Both init paths reject any length other than 8, so the iv field only ever holds an 8-byte array.
 * The getters read that field, so one of the engineInit methods must succeed before they are
 * called.
 */
package com.ibm.crypto.provider;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;

import java.io.IOException;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.spec.IvParameterSpec;

/**
 * This class implements the parameter set used with the Blowfish encryption
 * algorithm.
 */
public final class BlowfishParameters extends AlgorithmParametersSpi {

	/**
	 * The IV; it stays null until an engineInit call succeeds, and it is replaced by each later
	 * successful init.
	 */
	private byte iv[];

	public BlowfishParameters() {
		super();
	}

	protected void engineInit(AlgorithmParameterSpec paramSpec) throws InvalidParameterSpecException {
		/*
		 * Assume the IV is given to us, not generated in here. So find the
		 * length of the IV and clone that byte[].
		 */
		if (paramSpec instanceof IvParameterSpec) {
			IvParameterSpec theIv = (IvParameterSpec) paramSpec;
			byte iv[] = theIv.getIV();
			if (iv.length != 8)
				throw new InvalidParameterSpecException(strings[3]);
			// The caller's array is cloned, so later changes to it do not alter this object's IV.
			this.iv = iv.clone();
		} else
			throw new InvalidParameterSpecException(strings[2]);
	}

	protected void engineInit(byte[] params) throws IOException {

		/*
		 * This supposedly had better be DER encoded.
		 */
		DerInputStream der = null;
		try {
			// Truncated or malformed input can overrun the array while being parsed; that is
			// rethrown as IOException so callers only see the declared exception type.
			der = new DerInputStream(params);
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new IOException(e.getMessage());
		}
		byte encIv[] = der.getOctetString();
		// Bytes left after the OCTET STRING are rejected, so the input must be exactly one encoded
		// value.
		if (der.available() != 0)
			throw new IOException(strings[6]);

		if (encIv.length != 8)
			throw new IOException(strings[3]);
		iv = encIv;
	}

	/**
	 * The format name is ignored and the bytes are always parsed as DER.
	 */
	protected void engineInit(byte[] params, String format) throws IOException {
		engineInit(params);
	}

	protected AlgorithmParameterSpec engineGetParameterSpec(Class paramSpec) throws InvalidParameterSpecException {
		try {
			// The class named by strings[4] is loaded at run time. The requested type must be that
			// class or a subtype of it, otherwise InvalidParameterSpecException is thrown. On
			// success an IvParameterSpec is always returned.
			Class acl = Class.forName(strings[4]);
			if (!acl.isAssignableFrom(paramSpec))
				throw new InvalidParameterSpecException(strings[2]);

			return new IvParameterSpec(iv);

		} catch (ClassNotFoundException cnfe) {
			throw new InvalidParameterSpecException(strings[5] + cnfe.getMessage());
		}
	}

	protected byte[] engineGetEncoded() throws IOException {
		DerOutputStream der = new DerOutputStream();
		// Writes the IV as one DER OCTET STRING, which is the form engineInit(byte[]) parses, so
		// encoding and re-initialising round-trip.
		der.putOctetString(iv);
		byte[] encoded = der.toByteArray();
		return encoded;
	}

	protected byte[] engineGetEncoded(String format) throws IOException {
		return engineGetEncoded();
	}

	protected String engineToString() {
		String rtn = strings[1];
		HexDumpEncoder dump = new HexDumpEncoder();
		rtn += dump.encodeBuffer(iv);
		return rtn + strings[0];
	}

	private static final String[] strings;

	// Decodes the XOR-masked message strings
	static {
		// Each character is XORed with one of five key values chosen by its position mod 5. The
		// interned results are read by index in the methods above.
		String[] encoded = { "", "", "", "", "", "", "" };
		String[] decoded = new String[encoded.length];

		for (int index = 0; index < encoded.length; index++) {
			char[] indices = encoded[index].toCharArray();

			for (int i = 0; i < indices.length; i++)
				indices[i] ^= ((i % 5) == 0) ? 0x5B : ((i % 5) == 1) ? 0x3A : ((i % 5) == 2) ? 0x15 : ((i % 5) == 3) ? 0x74 : 0x4A;
			decoded[index] = new String(indices).intern();
		}
		strings = decoded;
	}
}
