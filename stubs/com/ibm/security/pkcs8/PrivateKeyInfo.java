/*
 * Stand-in for the maker's com.ibm.security.pkcs8.PrivateKeyInfo, which can't be had:
 * a private key in the PKCS #8 PrivateKeyInfo encoding. Subclasses set algid and key
 * (the private key octets) and call encode, or call decode and read the key in
 * parseKeyBits.
 */
package com.ibm.security.pkcs8;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgorithmId;

import java.io.IOException;
import java.math.BigInteger;
import java.security.PrivateKey;

public class PrivateKeyInfo implements PrivateKey {
	private static final long serialVersionUID = 1L;

	protected AlgorithmId algid;
	protected byte[] key;
	private byte[] encodedKey;

	public PrivateKeyInfo() {
	}

	public PrivateKeyInfo(byte[] encoded) throws IOException {
		decode(encoded);
	}

	public AlgorithmId getAlgorithmId() {
		return algid;
	}

	public String getAlgorithm() {
		return algid.getName();
	}

	public String getFormat() {
		return "PKCS#8";
	}

	public byte[] getEncoded() {
		return encodedKey == null ? null : encodedKey.clone();
	}

	protected void encode() throws IOException {
		DerOutputStream info = new DerOutputStream();
		info.putInteger(BigInteger.ZERO);
		algid.encode(info);
		info.putOctetString(key);
		DerOutputStream out = new DerOutputStream();
		out.write(DerValue.tag_Sequence, info);
		encodedKey = out.toByteArray();
	}

	protected void decode(byte[] encoded) throws IOException {
		DerValue value = new DerValue(encoded);
		if (value.getTag() != DerValue.tag_Sequence)
			throw new IOException("PKCS #8 key is not a sequence");
		DerInputStream in = value.toDerInputStream();
		in.getInteger();
		algid = new AlgorithmId(in.getDerValue());
		key = in.getOctetString();
		parseKeyBits();
		encodedKey = encoded.clone();
	}

	protected void parseKeyBits() throws IOException {
	}
}
