/*
 * Stand-in for the maker's com.ibm.security.x509.X509Key, which can't be had:
 * a public key in the X.509 SubjectPublicKeyInfo encoding. Subclasses set algid and
 * key (the subject public key bits) and call encode, or call decode and read the key
 * bits in parseKeyBits.
 */
package com.ibm.security.x509;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.PublicKey;

public class X509Key implements PublicKey {
	private static final long serialVersionUID = 1L;

	protected AlgorithmId algid;
	protected byte[] key;
	private byte[] encodedKey;

	public String getAlgorithm() {
		return algid.getName();
	}

	public String getFormat() {
		return "X.509";
	}

	public byte[] getEncoded() {
		return encodedKey == null ? null : encodedKey.clone();
	}

	protected void encode() throws IOException {
		DerOutputStream info = new DerOutputStream();
		algid.encode(info);
		info.putBitString(key);
		DerOutputStream out = new DerOutputStream();
		out.write(DerValue.tag_Sequence, info);
		encodedKey = out.toByteArray();
	}

	protected void decode(byte[] encoded) throws InvalidKeyException {
		try {
			DerValue value = new DerValue(encoded);
			if (value.getTag() != DerValue.tag_Sequence)
				throw new IOException("X.509 key is not a sequence");
			DerInputStream in = value.toDerInputStream();
			algid = new AlgorithmId(in.getDerValue());
			key = in.getBitString();
			if (in.available() != 0)
				throw new IOException("extra data in X.509 key");
			parseKeyBits();
		} catch (IOException e) {
			throw new InvalidKeyException(e.getMessage());
		}
		encodedKey = encoded.clone();
	}

	protected void parseKeyBits() throws IOException, InvalidKeyException {
	}
}
