/*
 * Stand-in for the maker's com.ibm.security.pkcs7.SignedData, which can't be had:
 * a PKCS#7 SignedData, given as its own DER encoding. Its certificates and CRLs are read
 * by the JDK's public CertificateFactory "X.509" of its provider SUN (named, so that the
 * parsing never comes back to this provider's own X509Factory), from a ContentInfo of
 * type signedData built around it.
 */
package com.ibm.security.pkcs7;

import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;

public class SignedData extends Content {
	private final X509Certificate[] certificates;
	private final X509CRL[] crls;

	public SignedData(byte[] data) throws IOException {
		DerOutputStream signedData = new DerOutputStream();
		signedData.write(data);
		DerOutputStream info = new DerOutputStream();
		info.putOID(new ObjectIdentifier(ContentInfo.SIGNED_DATA));
		info.write((byte) 0xa0, signedData);
		DerOutputStream contentInfo = new DerOutputStream();
		contentInfo.write(DerValue.tag_Sequence, info);
		byte[] encoded = contentInfo.toByteArray();
		try {
			CertificateFactory factory = CertificateFactory.getInstance("X.509", "SUN");
			certificates = factory.generateCertificates(new ByteArrayInputStream(encoded))
					.toArray(new X509Certificate[0]);
			crls = factory.generateCRLs(new ByteArrayInputStream(encoded)).toArray(new X509CRL[0]);
		} catch (GeneralSecurityException e) {
			throw new IOException(e.getMessage());
		}
	}

	public X509Certificate[] getCertificates() {
		return certificates;
	}

	public X509CRL[] getCRLs() {
		return crls;
	}
}
