/*
 * Stand-in for the maker's com.ibm.security.pkcs7.ContentInfo, which can't be had:
 * a PKCS#7 ContentInfo, SEQUENCE { contentType OID, [0] EXPLICIT content OPTIONAL }.
 * getContent answers SignedData for the type signedData, and null for any other type.
 */
package com.ibm.security.pkcs7;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;

import java.io.IOException;

public class ContentInfo {
	static final int[] SIGNED_DATA = { 1, 2, 840, 113549, 1, 7, 2 };

	private final ObjectIdentifier contentType;
	private final byte[] content;

	public ContentInfo(byte[] data) throws IOException {
		DerValue[] seq = new DerInputStream(data).getSequence(2);
		if (seq.length == 0 || seq.length > 2 || seq.length == 2 && seq[1].getTag() != (byte) 0xa0)
			throw new IOException("not a PKCS#7 ContentInfo");
		contentType = seq[0].getOID();
		content = seq.length == 2 ? seq[1].toDerInputStream().getDerValue().toByteArray() : null;
	}

	public Content getContent() throws IOException {
		if (content != null && contentType.equals(new ObjectIdentifier(SIGNED_DATA)))
			return new SignedData(content);
		return null;
	}
}
