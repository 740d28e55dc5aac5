/*
 * Stand-in for the maker's com.ibm.security.util.DerOutputStream, which can't be had:
 * writes DER-encoded ASN.1 values one after the other.
 */
package com.ibm.security.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

public class DerOutputStream extends ByteArrayOutputStream {
	public DerOutputStream() {
	}

	public DerOutputStream(int size) {
		super(size);
	}

	void putTagged(byte tag, byte[] content) {
		write(tag);
		int len = content.length;
		if (len < 0x80) {
			write(len);
		} else {
			int n = len > 0xffffff ? 4 : len > 0xffff ? 3 : len > 0xff ? 2 : 1;
			write(0x80 | n);
			for (int i = n - 1; i >= 0; i--)
				write(len >>> (8 * i));
		}
		write(content, 0, content.length);
	}

	public void write(byte tag, DerOutputStream out) throws IOException {
		putTagged(tag, out.toByteArray());
	}

	public void putInteger(BigInteger i) throws IOException {
		putTagged(DerValue.tag_Integer, i.toByteArray());
	}

	public void putOctetString(byte[] octets) throws IOException {
		putTagged(DerValue.tag_OctetString, octets);
	}

	public void putBitString(byte[] bits) throws IOException {
		byte[] content = new byte[bits.length + 1];
		System.arraycopy(bits, 0, content, 1, bits.length);
		putTagged(DerValue.tag_BitString, content);
	}

	public void putPrintableString(String s) throws IOException {
		putTagged(DerValue.tag_PrintableString, s.getBytes(StandardCharsets.US_ASCII));
	}

	public void putOID(ObjectIdentifier oid) throws IOException {
		putTagged(DerValue.tag_ObjectId, oid.getContent());
	}

	public void putDerValue(DerValue value) throws IOException {
		write(value.toByteArray());
	}

	public void putSequence(DerValue[] values) throws IOException {
		DerOutputStream seq = new DerOutputStream();
		for (DerValue v : values)
			seq.putDerValue(v);
		write(DerValue.tag_Sequence, seq);
	}
}
