/*
 * Stand-in for the maker's com.ibm.security.util.DerValue, which can't be had:
 * one DER-encoded ASN.1 value (tag and content octets).
 */
package com.ibm.security.util;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

public class DerValue {
	public static final byte tag_Integer = 0x02;
	public static final byte tag_BitString = 0x03;
	public static final byte tag_OctetString = 0x04;
	public static final byte tag_Null = 0x05;
	public static final byte tag_ObjectId = 0x06;
	public static final byte tag_PrintableString = 0x13;
	public static final byte tag_Sequence = 0x30;

	private final byte tag;
	private final byte[] content;
	private DerInputStream data;

	public DerValue(byte tag, byte[] content) {
		this.tag = tag;
		this.content = content.clone();
	}

	public DerValue(byte[] encoding) throws IOException {
		this(new DerInputStream(encoding).getDerValue(), encoding.length);
	}

	public DerValue(InputStream in) throws IOException {
		this(readEncoding(in));
	}

	private DerValue(DerValue v, int length) throws IOException {
		this(v.tag, v.content);
		if (v.toByteArray().length != length)
			throw new IOException("extra data after DER value");
	}

	private static byte[] readEncoding(InputStream in) throws IOException {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		int tag = in.read();
		int first = in.read();
		if (tag < 0 || first < 0)
			throw new IOException("truncated DER value");
		out.write(tag);
		out.write(first);
		long length = first;
		if (first == 0x80)
			throw new IOException("bad DER length");
		if (first > 0x80) {
			length = 0;
			for (int i = 0; i < (first & 0x7f); i++) {
				int b = in.read();
				if (b < 0 || length > 0xffffff)
					throw new IOException("bad DER length");
				out.write(b);
				length = (length << 8) | b;
			}
		}
		byte[] body = in.readNBytes((int) length);
		if (body.length != length)
			throw new IOException("truncated DER value");
		out.write(body);
		return out.toByteArray();
	}

	public byte getTag() {
		return tag;
	}

	public DerInputStream getData() throws IOException {
		if (data == null)
			data = new DerInputStream(content, 0, content.length);
		return data;
	}

	public DerInputStream toDerInputStream() throws IOException {
		return new DerInputStream(content, 0, content.length);
	}

	public byte[] toByteArray() throws IOException {
		DerOutputStream out = new DerOutputStream();
		out.putTagged(tag, content);
		return out.toByteArray();
	}

	byte[] getContent(byte expected) throws IOException {
		if (tag != expected)
			throw new IOException("DER tag " + tag + " where " + expected + " was expected");
		return content.clone();
	}

	public BigInteger getInteger() throws IOException {
		byte[] c = getContent(tag_Integer);
		if (c.length == 0)
			throw new IOException("empty DER integer");
		return new BigInteger(c);
	}

	public byte[] getOctetString() throws IOException {
		return getContent(tag_OctetString);
	}

	public String getPrintableString() throws IOException {
		return new String(getContent(tag_PrintableString), StandardCharsets.US_ASCII);
	}

	public ObjectIdentifier getOID() throws IOException {
		return new ObjectIdentifier(getContent(tag_ObjectId));
	}

	byte[] getBitString() throws IOException {
		byte[] c = getContent(tag_BitString);
		if (c.length == 0 || c[0] != 0)
			throw new IOException("DER bit string with unused bits");
		return java.util.Arrays.copyOfRange(c, 1, c.length);
	}
}
