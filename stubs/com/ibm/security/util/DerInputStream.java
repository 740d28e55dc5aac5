/*
 * Stand-in for the maker's com.ibm.security.util.DerInputStream, which can't be had:
 * reads DER-encoded ASN.1 values one after the other from a byte array.
 */
package com.ibm.security.util;

import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

public class DerInputStream {
	private final byte[] buf;
	private final int start;
	private final int end;
	private int pos;

	public DerInputStream(byte[] data) throws IOException {
		this(data, 0, data.length);
	}

	DerInputStream(byte[] data, int off, int len) {
		buf = data;
		start = pos = off;
		end = off + len;
	}

	public DerValue getDerValue() throws IOException {
		if (end - pos < 2)
			throw new IOException("truncated DER value");
		byte tag = buf[pos];
		int length = buf[pos + 1] & 0xff;
		int p = pos + 2;
		if (length == 0x80 || length == 0xff) {
			throw new IOException("bad DER length");
		} else if (length > 0x80) {
			int n = length & 0x7f;
			if (n > 3 || end - p < n)
				throw new IOException("bad DER length");
			length = 0;
			for (int i = 0; i < n; i++)
				length = (length << 8) | (buf[p++] & 0xff);
		}
		if (end - p < length)
			throw new IOException("truncated DER value");
		byte[] content = new byte[length];
		System.arraycopy(buf, p, content, 0, length);
		pos = p + length;
		return new DerValue(tag, content);
	}

	public BigInteger getInteger() throws IOException {
		return getDerValue().getInteger();
	}

	public byte[] getOctetString() throws IOException {
		return getDerValue().getOctetString();
	}

	public byte[] getBitString() throws IOException {
		return getDerValue().getBitString();
	}

	public ObjectIdentifier getOID() throws IOException {
		return getDerValue().getOID();
	}

	/* Reads a SEQUENCE and returns its elements; startLen is only a size hint. */
	public DerValue[] getSequence(int startLen) throws IOException {
		DerInputStream in = new DerInputStream(getDerValue().getContent(DerValue.tag_Sequence));
		List<DerValue> values = new ArrayList<>(startLen);
		while (in.available() > 0)
			values.add(in.getDerValue());
		return values.toArray(new DerValue[0]);
	}

	public int available() {
		return end - pos;
	}

	public void reset() {
		pos = start;
	}
}
