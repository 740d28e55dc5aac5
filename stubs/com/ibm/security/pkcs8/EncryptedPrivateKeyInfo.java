/*
 * Stand-in for the maker's com.ibm.security.pkcs8.EncryptedPrivateKeyInfo, which can't be had:
 * a PKCS #8 EncryptedPrivateKeyInfo, SEQUENCE { encryptionAlgorithm AlgorithmIdentifier,
 * encryptedData OCTET STRING }. decrypt hands the password-based decryption on to
 * BouncyCastle, which knows the PKCS #5 and PKCS #12 schemes.
 */
package com.ibm.security.pkcs8;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgorithmId;

import java.io.IOException;
import java.security.Provider;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.bouncycastle.pkcs.PKCSException;
import org.bouncycastle.pkcs.jcajce.JcePKCSPBEInputDecryptorProviderBuilder;

public class EncryptedPrivateKeyInfo {
	private static final Provider bc = new BouncyCastleProvider();

	private final AlgorithmId algid;
	private final byte[] encryptedData;

	public EncryptedPrivateKeyInfo(AlgorithmId algid, byte[] encryptedData) {
		this.algid = algid;
		this.encryptedData = encryptedData.clone();
	}

	public EncryptedPrivateKeyInfo(byte[] encoded) throws IOException {
		DerValue[] seq = new DerInputStream(encoded).getSequence(2);
		if (seq.length != 2)
			throw new IOException("not a PKCS #8 EncryptedPrivateKeyInfo");
		algid = new AlgorithmId(seq[0]);
		encryptedData = seq[1].getOctetString();
	}

	public AlgorithmId getAlgorithmId() {
		return algid;
	}

	public byte[] getEncryptedData() {
		return encryptedData.clone();
	}

	public void encode(DerOutputStream out) throws IOException {
		DerOutputStream seq = new DerOutputStream();
		algid.encode(seq);
		seq.putOctetString(encryptedData);
		out.write(DerValue.tag_Sequence, seq);
	}

	public byte[] encode() throws IOException {
		DerOutputStream out = new DerOutputStream();
		encode(out);
		return out.toByteArray();
	}

	/* The PKCS #8 PrivateKeyInfo encoding of the key that the password decrypts. */
	public byte[] decrypt(char[] password) throws IOException, PKCSException, OperatorCreationException {
		return new PKCS8EncryptedPrivateKeyInfo(encode()).decryptPrivateKeyInfo(
				new JcePKCSPBEInputDecryptorProviderBuilder().setProvider(bc).build(password)).getEncoded();
	}
}
