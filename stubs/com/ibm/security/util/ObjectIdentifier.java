/*
 * Stand-in for the maker's com.ibm.security.util.ObjectIdentifier, which can't be had:
 * an ASN.1 object identifier, kept as its arcs, with its DER content octets.
 */
package com.ibm.security.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

public final class ObjectIdentifier {
	private final int[] arcs;

	public ObjectIdentifier(int[] arcs) throws IOException {
		if (arcs.length < 2 || arcs[0] > 2 || arcs[0] < 2 && arcs[1] > 39)
			throw new IOException("invalid object identifier " + Arrays.toString(arcs));
		this.arcs = arcs.clone();
	}

	ObjectIdentifier(byte[] content) throws IOException {
		int[] a = new int[content.length + 1];
		int n = 0;
		long value = 0;
		for (int i = 0; i < content.length; i++) {
			value = (value << 7) | (content[i] & 0x7f);
			if (value > Integer.MAX_VALUE)
				throw new IOException("object identifier arc too large");
			if ((content[i] & 0x80) == 0) {
				if (n == 0) {
					a[n++] = value < 80 ? (int) value / 40 : 2;
					a[n++] = (int) value - 40 * a[0];
				} else {
					a[n++] = (int) value;
				}
				value = 0;
			} else if (i == content.length - 1) {
				throw new IOException("truncated object identifier");
			}
		}
		if (n < 2)
			throw new IOException("empty object identifier");
		arcs = Arrays.copyOf(a, n);
	}

	byte[] getContent() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 1; i < arcs.length; i++) {
			long value = i == 1 ? 40L * arcs[0] + arcs[1] : arcs[i];
			int shift = 0;
			while ((value >>> (shift + 7)) != 0)
				shift += 7;
			for (; shift > 0; shift -= 7)
				out.write((int) (value >>> shift) & 0x7f | 0x80);
			out.write((int) value & 0x7f);
		}
		return out.toByteArray();
	}

	public boolean equals(Object o) {
		return o instanceof ObjectIdentifier && Arrays.equals(arcs, ((ObjectIdentifier) o).arcs);
	}

	public int hashCode() {
		return Arrays.hashCode(arcs);
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (int arc : arcs)
			sb.append(sb.length() == 0 ? "" : ".").append(arc);
		return sb.toString();
	}
}
