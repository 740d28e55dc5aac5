/*
 * Stand-in for the maker's com.ibm.security.pkcs12.PFX, which can't be had: a PKCS #12 PFX,
 * read and written by BouncyCastle. One made from an encoding answers the getters, which
 * decrypt its encrypted safes with the password. A new one collects keys and certificates,
 * each with its friendly name and local key id where given; protect puts them all in one
 * safe encrypted with the named PKCS #12 password-based algorithm (the six of PKCS #12 v1,
 * by their JCA names, such as PBEWithSHAAnd3KeyTripleDES; any other name is unknown) and
 * adds an HMAC-SHA1 MAC, and encode writes it.
 */
package com.ibm.security.pkcs12;

import com.ibm.security.pkcs8.EncryptedPrivateKeyInfo;
import com.ibm.security.pkcs8.PrivateKeyInfo;
import com.ibm.security.x509.X509CertImpl;

import java.io.IOException;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.DERBMPString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.CertBag;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.SafeBag;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.bc.BcDefaultDigestProvider;
import org.bouncycastle.pkcs.PKCS12PfxPdu;
import org.bouncycastle.pkcs.PKCS12PfxPduBuilder;
import org.bouncycastle.pkcs.PKCS12SafeBag;
import org.bouncycastle.pkcs.PKCS12SafeBagFactory;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.bouncycastle.pkcs.PKCSException;
import org.bouncycastle.pkcs.bc.BcPKCS12MacCalculatorBuilder;
import org.bouncycastle.pkcs.bc.BcPKCS12MacCalculatorBuilderProvider;
import org.bouncycastle.pkcs.jcajce.JcePKCSPBEInputDecryptorProviderBuilder;
import org.bouncycastle.pkcs.jcajce.JcePKCSPBEOutputEncryptorBuilder;

public class PFX {
	/* pbeWithSHAAnd128BitRC4 (1.2.840.113549.1.12.1.1) to pbeWithSHAAnd40BitRC2-CBC (.6) */
	private static final List<String> PBE_NAMES = Arrays.asList("PBEWithSHAAnd128BitRC4", "PBEWithSHAAnd40BitRC4",
			"PBEWithSHAAnd3KeyTripleDES", "PBEWithSHAAnd2KeyTripleDES", "PBEWithSHAAnd128BitRC2", "PBEWithSHAAnd40BitRC2");
	private static final Provider bc = new BouncyCastleProvider();

	private final List<SafeBag> added = new ArrayList<>();
	private PKCS12PfxPdu pfx;

	public PFX() {
	}

	public PFX(byte[] encoded) throws IOException {
		pfx = new PKCS12PfxPdu(encoded);
	}

	public void addPrivateKey(PrivateKey key, String friendlyName, byte[] localKeyId) {
		add(PKCSObjectIdentifiers.keyBag, org.bouncycastle.asn1.pkcs.PrivateKeyInfo.getInstance(key.getEncoded()),
				friendlyName, localKeyId);
	}

	public void addShroudedKey(EncryptedPrivateKeyInfo key, String friendlyName, byte[] localKeyId) throws IOException {
		add(PKCSObjectIdentifiers.pkcs8ShroudedKeyBag,
				org.bouncycastle.asn1.pkcs.EncryptedPrivateKeyInfo.getInstance(key.encode()), friendlyName, localKeyId);
	}

	public void addCertificate(Certificate cert, String friendlyName, byte[] localKeyId)
			throws CertificateEncodingException {
		add(PKCSObjectIdentifiers.certBag, new CertBag(PKCSObjectIdentifiers.x509Certificate,
				new DEROctetString(cert.getEncoded())), friendlyName, localKeyId);
	}

	private void add(ASN1ObjectIdentifier type, ASN1Encodable value, String friendlyName, byte[] localKeyId) {
		ASN1EncodableVector attributes = new ASN1EncodableVector();
		if (friendlyName != null)
			attributes.add(new Attribute(PKCSObjectIdentifiers.pkcs_9_at_friendlyName,
					new DERSet(new DERBMPString(friendlyName))));
		if (localKeyId != null)
			attributes.add(new Attribute(PKCSObjectIdentifiers.pkcs_9_at_localKeyId,
					new DERSet(new DEROctetString(localKeyId))));
		added.add(new SafeBag(type, value, attributes.size() == 0 ? null : new DERSet(attributes)));
	}

	public void protect(String algorithm, char[] password)
			throws NoSuchAlgorithmException, OperatorCreationException, PKCSException, IOException {
		int index = PBE_NAMES.indexOf(algorithm);
		if (index < 0)
			throw new NoSuchAlgorithmException("unknown PKCS #12 algorithm " + algorithm);
		PKCS12SafeBag[] bags = new PKCS12SafeBag[added.size()];
		for (int i = 0; i < bags.length; i++)
			bags[i] = new PKCS12SafeBag(added.get(i));
		PKCS12PfxPduBuilder builder = new PKCS12PfxPduBuilder();
		builder.addEncryptedData(new JcePKCSPBEOutputEncryptorBuilder(PKCSObjectIdentifiers.pkcs_12PbeIds.branch(
				String.valueOf(index + 1))).setProvider(bc).build(password), bags);
		pfx = builder.build(new BcPKCS12MacCalculatorBuilder(), password);
	}

	public void encode(OutputStream out) throws IOException {
		out.write(pfx.getEncoded(ASN1Encoding.DER));
	}

	public boolean verifyMac(char[] password) throws IOException {
		try {
			return pfx.hasMac() && pfx.isMacValid(
					new BcPKCS12MacCalculatorBuilderProvider(BcDefaultDigestProvider.INSTANCE), password);
		} catch (PKCSException e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	/* The bags of every safe, the encrypted ones decrypted with the password. */
	private List<PKCS12SafeBag> bags(char[] password) throws PKCSException {
		List<PKCS12SafeBag> bags = new ArrayList<>();
		for (ContentInfo safe : pfx.getContentInfos()) {
			PKCS12SafeBagFactory factory = safe.getContentType().equals(PKCSObjectIdentifiers.encryptedData)
					? new PKCS12SafeBagFactory(safe, new JcePKCSPBEInputDecryptorProviderBuilder().setProvider(bc).build(password))
					: new PKCS12SafeBagFactory(safe);
			bags.addAll(Arrays.asList(factory.getSafeBags()));
		}
		return bags;
	}

	private static ASN1Encodable attribute(PKCS12SafeBag bag, ASN1ObjectIdentifier type) {
		if (bag.getAttributes() != null)
			for (Attribute attribute : bag.getAttributes())
				if (attribute.getAttrType().equals(type))
					return attribute.getAttrValues().getObjectAt(0);
		return null;
	}

	private static String friendlyName(PKCS12SafeBag bag) {
		ASN1Encodable name = attribute(bag, PKCSObjectIdentifiers.pkcs_9_at_friendlyName);
		return name == null ? null : ((ASN1String) name).getString();
	}

	private static byte[] localKeyId(PKCS12SafeBag bag) {
		ASN1Encodable id = attribute(bag, PKCSObjectIdentifiers.pkcs_9_at_localKeyId);
		return id == null ? null : ASN1OctetString.getInstance(id).getOctets();
	}

	/* The bags of the type whose friendly name or local key id is the one given, or all of them when both are null. */
	private List<PKCS12SafeBag> bags(char[] password, ASN1ObjectIdentifier type, String friendlyName, byte[] localKeyId)
			throws PKCSException {
		List<PKCS12SafeBag> found = new ArrayList<>();
		for (PKCS12SafeBag bag : bags(password))
			if (bag.getType().equals(type) && (friendlyName == null || friendlyName.equals(friendlyName(bag)))
					&& (localKeyId == null || Arrays.equals(localKeyId, localKeyId(bag))))
				found.add(bag);
		return found;
	}

	/* The bag of the type that holds the value of that encoding, or null. */
	private PKCS12SafeBag bag(char[] password, ASN1ObjectIdentifier type, byte[] encoded) throws PKCSException, IOException {
		for (PKCS12SafeBag bag : bags(password, type, null, null)) {
			Object value = bag.getBagValue();
			if (Arrays.equals(encoded, value instanceof PKCS8EncryptedPrivateKeyInfo
					? ((PKCS8EncryptedPrivateKeyInfo) value).getEncoded() : ((ASN1Encodable) value).toASN1Primitive().getEncoded()))
				return bag;
		}
		return null;
	}

	public String[] getFriendlyNames(char[] password) throws PKCSException {
		Set<String> names = new LinkedHashSet<>();
		for (PKCS12SafeBag bag : bags(password))
			if (friendlyName(bag) != null)
				names.add(friendlyName(bag));
		return names.toArray(new String[0]);
	}

	public Certificate[] getCertificates(char[] password) throws PKCSException, IOException, CertificateException {
		return certificates(bags(password, PKCSObjectIdentifiers.certBag, null, null));
	}

	public Certificate[] getCertificatesByFriendlyName(char[] password, String friendlyName)
			throws PKCSException, IOException, CertificateException {
		return certificates(bags(password, PKCSObjectIdentifiers.certBag, friendlyName, null));
	}

	public Certificate[] getCertificatesByLocalKeyId(char[] password, byte[] localKeyId)
			throws PKCSException, IOException, CertificateException {
		return certificates(bags(password, PKCSObjectIdentifiers.certBag, null, localKeyId));
	}

	private static Certificate[] certificates(List<PKCS12SafeBag> bags) throws IOException, CertificateException {
		Certificate[] certs = new Certificate[bags.size()];
		for (int i = 0; i < certs.length; i++)
			certs[i] = new X509CertImpl(((X509CertificateHolder) bags.get(i).getBagValue()).getEncoded(), null);
		return certs;
	}

	public PrivateKeyInfo[] getPrivateKeys(char[] password) throws PKCSException, IOException {
		return privateKeys(bags(password, PKCSObjectIdentifiers.keyBag, null, null));
	}

	public PrivateKeyInfo[] getPrivateKeysByFriendlyName(char[] password, String friendlyName)
			throws PKCSException, IOException {
		return privateKeys(bags(password, PKCSObjectIdentifiers.keyBag, friendlyName, null));
	}

	private static PrivateKeyInfo[] privateKeys(List<PKCS12SafeBag> bags) throws IOException {
		PrivateKeyInfo[] keys = new PrivateKeyInfo[bags.size()];
		for (int i = 0; i < keys.length; i++)
			keys[i] = new PrivateKeyInfo(((org.bouncycastle.asn1.pkcs.PrivateKeyInfo) bags.get(i).getBagValue()).getEncoded());
		return keys;
	}

	public EncryptedPrivateKeyInfo[] getShroudedKeys(char[] password) throws PKCSException, IOException {
		return shroudedKeys(bags(password, PKCSObjectIdentifiers.pkcs8ShroudedKeyBag, null, null));
	}

	public EncryptedPrivateKeyInfo[] getShroudedKeysByFriendlyName(char[] password, String friendlyName)
			throws PKCSException, IOException {
		return shroudedKeys(bags(password, PKCSObjectIdentifiers.pkcs8ShroudedKeyBag, friendlyName, null));
	}

	private static EncryptedPrivateKeyInfo[] shroudedKeys(List<PKCS12SafeBag> bags) throws IOException {
		EncryptedPrivateKeyInfo[] keys = new EncryptedPrivateKeyInfo[bags.size()];
		for (int i = 0; i < keys.length; i++)
			keys[i] = new EncryptedPrivateKeyInfo(((PKCS8EncryptedPrivateKeyInfo) bags.get(i).getBagValue()).getEncoded());
		return keys;
	}

	public byte[] getLocalKeyIdOfPrivateKey(PrivateKeyInfo key, char[] password) throws PKCSException, IOException {
		PKCS12SafeBag bag = bag(password, PKCSObjectIdentifiers.keyBag, key.getEncoded());
		return bag == null ? null : localKeyId(bag);
	}

	public byte[] getLocalKeyIdOfShroudedKey(EncryptedPrivateKeyInfo key, char[] password)
			throws PKCSException, IOException {
		PKCS12SafeBag bag = bag(password, PKCSObjectIdentifiers.pkcs8ShroudedKeyBag, key.encode());
		return bag == null ? null : localKeyId(bag);
	}

	public String getFriendlyNameOfShroudedKey(EncryptedPrivateKeyInfo key, char[] password)
			throws PKCSException, IOException {
		PKCS12SafeBag bag = bag(password, PKCSObjectIdentifiers.pkcs8ShroudedKeyBag, key.encode());
		return bag == null ? null : friendlyName(bag);
	}
}
