package com.ibm.crypto.provider;

import com.ibm.misc.Debug;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * Utility class to help building a legal certification path
 * for a certificate.
 * <p>
 * To verify a certificate path, the builder will take the following steps:
 * <p>
 * <li> verify that the target issuer DNs match.
 * <li> verify that the signer's key can properly check the signature on the certificate.
 * <li> verify that the intermediate certificates build a path to a trusted root
 */

class CertificatePathBuilder {
	// debug object
	private static Debug debug;

	// debug class name
	private static String debugClassName;

	// strings used in this class
	private static final String[] strings;

	static {
		String[] encoded = { "", "", "", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "" };
		String[] ss = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++) {
			ss[i] = decode(toChars(encoded[i]));
		}
		strings = ss;
		debug = Debug.getInstance(decode(toChars("")));
		debugClassName = decode(toChars(""));
	}
	
	private boolean useTrustStore = true;

	private KeyStore keyStore = null;
	private String aliasName = null;

	private Certificate trustedRoot;

	private ArrayList certChain = null;

	/**
	 *	Creates the builder and loads the trust store used to find trusted roots.
	 */
	CertificatePathBuilder() throws IOException {
		if (debug != null)
			debug.entry(16384L, debugClassName,
					strings[5]);

		// initialize arraylist
		certChain = new ArrayList();

		try {
			// load trustStore keyStore
			keyStore = loadKeyStore();
		} catch (Exception e) {
			if (debug != null)
				debug.exception(16384L, debugClassName,
						strings[5], e);
			throw new IOException(e.getMessage());
		}

		if (debug != null)
			debug.exit(16384L, debugClassName,
					strings[5]);
	}


	/**
	 * A recursive method that determines the path from a given certificate to
	 * a self-signed root certificate. The recursion stops when a self-signed
	 * certificate is found. Certificates are added to the path root first.
	 * 
	 * @param candidateCert X509Certificate 
	 * @param path Vector 
	 * @param pathTable Hashtable 
	 * @return true if a path to a self-signed certificate was found
	 */
	private boolean collectPath(X509Certificate candidateCert, Vector path,
			Hashtable pathTable) {
		if (debug != null) {
			Object[] myArgs = { candidateCert, path, pathTable };
			debug.entry(16384L, debugClassName,
					strings[1], myArgs);
		}
		
		// create principals from this certificate
		Principal subject = candidateCert.getSubjectDN();
		Principal issuer = candidateCert.getIssuerDN();

		// is this a self-signed certificate? If so, we are done
		if (subject.equals(issuer)) {
			path.addElement(candidateCert);
			if (debug != null)
				debug.exit(16384L, debugClassName,
						strings[1]);
			return true;
		}

		// get a vector of certificates with the subject DN that match
		// this cert's issuer DN; it stays out of the table while its
		// certificates are tried, so that CAs which certify each other
		// end the search instead of recursing forever.
		Vector issuerSet = (Vector) pathTable.remove(issuer);
		// make sure we have a match
		if (issuerSet == null) {
			return false;
		}

		// get an enumeration of possible certificates in the path
		Enumeration issuers = issuerSet.elements();

		// check each certificate in the set to determine whether it
		// signed the candidate certificate
		while (issuers.hasMoreElements()) {
			// get the next possible match in the path
			X509Certificate cert = (X509Certificate) issuers.nextElement();

			// get the public key of this possible match
			PublicKey pk = cert.getPublicKey();

			// make sure that this certificate is a signer
			// of this certificate
			try {
				candidateCert.verify(pk);
			} catch (Exception e) {
				// the verify method threw an exception, look
				// for a different signing cert
				continue;
			}

			// recursive call to try and find a complete chain from
			// the subject of this certificate to a self-signed cert
			if (collectPath(cert, path, pathTable)) {
				pathTable.put(issuer, issuerSet);
				path.addElement(candidateCert);

				if (debug != null)
					debug.exit(16384L, debugClassName,
							strings[1]);
				return true;
			}
		}
		pathTable.put(issuer, issuerSet);
		if (debug != null)
			debug.exit(16384L, debugClassName,
					strings[1]);
		return false;
	}

	/**
	 * @param signerCert X509Certificate
	 * @param caCerts ArrayList
	 */
	protected void initCertPath(X509Certificate signerCert, ArrayList caCerts)
			throws Exception {
		if (debug != null) {
			Object[] myArgs = { signerCert, caCerts };
			debug.entry(16384L, debugClassName,
					strings[2], myArgs);
		}
		
		// clear the current certificate chain
		certChain.clear();
		
		// size the arraylist to conserve space
		caCerts.trimToSize();
		
		// make the array from the arraylist
		Certificate[] intermediateCerts = new Certificate[caCerts.size()];
		for (int i = 0; i < caCerts.size(); i++) {
			intermediateCerts[i] = (Certificate) caCerts.get(i);
		}

		// make sure there are intermediate certificates and that
		//  the signer cert is not the only cert unless it is self-signed
		if ((caCerts.isEmpty()) || 
			(caCerts.size() == 1 && 
			intermediateCerts[0].equals(signerCert) &&
			!isSelfSigned(signerCert))) {
			throw new InvalidAlgorithmParameterException(
					strings[3]);
		}

		// call method to build certificate chain
		buildCertPath(signerCert, intermediateCerts);
		if (debug != null)
			debug.exit(16384L, debugClassName,
					strings[2]);
		return;
	}

	/**
	 * This function builds a certificate path beginning with the end certificate.
	 * 
	 * @param cert X509Certificate
	 * @param certArray array of certificates
	 */
	private void buildCertPath(X509Certificate cert, Certificate[] certArray)
			throws Exception {
		if (debug != null) {
			Object[] myArgs = { cert, certArray };
			debug.entry(16384L, debugClassName,
					strings[2], myArgs);
		}

		// to make a path, we need to find all the
		// subject/issuer sets, so throw all the certificates into
		// a hash table in order to sort them.
		// Hash table:  subjectDN objects are hash table keys.
		// Value stored is a vector of possible certificates in the path.
		Hashtable pathTable = new Hashtable();

		for (int i = 0; i < certArray.length; i++) {
			// get subject DN from this certificate
			Principal subject = ((X509Certificate) certArray[i])
					.getSubjectDN();

			// look up any previous certs in the hash table
			Vector vec = (Vector) pathTable.get(subject);
		
			// if there aren't any, then create a new vector
			if (vec == null) {
				vec = new Vector();
				vec.addElement(certArray[i]);
			} else {
				// otherwise, add to the existing vector
				if (!vec.contains(certArray[i])) {
					vec.addElement(certArray[i]);
				}
			}
			
			// put the vector back in the hash table
			pathTable.put(subject, vec);
		}

		// vector that receives the path
		Vector results = new Vector();

		// call the recursive method, which will find
		// the path from the current certificate to the
		// self-signed root certificate
		if (collectPath(cert, results, pathTable)) {

			int j = 0;
			Certificate[] pathArray = new Certificate[results.size()];
			for (int i = results.size() - 1; i >= 0; i--) {
				pathArray[j] = (Certificate) results.elementAt(i);
			    
				if (debug != null)
				{
					debug.text(16384L, debugClassName,
							strings[2], strings[8] + j + strings[9] +
							((X509Certificate) pathArray[j]).getSubjectDN());	
				}
				j++;
			}
			
			// verify that the certificates in the path chain validate
			for (int i = 0; i < pathArray.length - 1; i++) {
				PublicKey pkey = pathArray[i + 1].getPublicKey();

				try {
					pathArray[i].verify(pkey);
				} catch (Exception e) {
					if (debug != null)
						debug.exception(16384L,
								debugClassName,
								strings[2], e);
					throw new CertificateException(strings[11] + e.getMessage());
				}
			}

			Certificate certRoot = pathArray[pathArray.length - 1];
			
			// if the last certificate in the chain is not trusted explicitly, 
			//  then see if it is in the standard cert truststore.
			if (!isTrustedCertificate(certRoot))
			{
				boolean isFound = false;
				Certificate tmpRoot = null;
				
				// look in the trustStore if we are allowing
				if (useTrustStore && keyStore != null)
				{
					for (Enumeration e = keyStore.aliases(); e.hasMoreElements();)
					{     
						tmpRoot = keyStore.getCertificate((String)e.nextElement());
			
						if (tmpRoot!=null)
						{
							try
							{
								// if we can verify with any of them, then we have a trusted root
								certRoot.verify(tmpRoot.getPublicKey());
					
								isFound = true;
								break;
							}
							catch (Exception e1)
							{
								// not the signer of the root, try the next one
							}
						}
					}
				}

				if (isFound == true)
				{
					Certificate[] tmpts = new Certificate[pathArray.length+1];
					System.arraycopy(pathArray, 0, tmpts, 0, pathArray.length);
					tmpts[tmpts.length-1] = tmpRoot;
					pathArray = tmpts;
		
					trustedRoot = tmpRoot;
				}
				
				// a self-signed root is accepted as the trusted root
				if (isFound == false && isSelfSigned((X509Certificate)certRoot))
				{
					trustedRoot = certRoot;
				}
			
				if (isFound == false && !isSelfSigned((X509Certificate)certRoot))
				{
					// throw an exception as this cert chain doesn't end with a 
					//  self-signed CA cert and we didn't find any roots in the trustStore.  there is no
					//  known way to be assured that this root is trustworthy.
					throw new CertificateException(strings[12]);
				}
			}
			else
			{
				trustedRoot = certRoot;
			}
			
			// build certificate chain from results
			certChain = new ArrayList();
			for (int i = 0; i < pathArray.length - 1; i++) {
				certChain.add(pathArray[i]);
			}

			if (debug != null)
				debug.exit(16384L, debugClassName,
						strings[2]);
			return;
		}
		throw new CertificateException(strings[10]);
	}

	protected List getCertificates() {
		if (debug != null)
			debug.entry(16384L, debugClassName,
					strings[4]);

		// return chain if it exists
		if (certChain != null) {
			if (debug != null)
				debug.exit(16384L, debugClassName,
						strings[4]);
			return certChain;
		}

		if (debug != null)
			debug.exit(16384L, debugClassName,
					strings[4]);
		return null;
	}

	protected Certificate getRootCertificate() {
		if (debug != null)
			debug.entry(16384L, debugClassName,
					strings[7]);

		if (debug != null)
			debug.exit(16384L, debugClassName,
					strings[7]);
		return trustedRoot;
	}

	// checks to see if the certificate is trusted by looking in the trustStore
	private boolean isTrustedCertificate(Certificate cert) throws Exception
	{
		if (debug != null)
			debug.entry(16384L, debugClassName,
					strings[0],cert);
	
		// if we are in strict mode or there aren't any keyStores, then we don't trust this cert
		if (useTrustStore && keyStore != null && keyStore.getCertificateAlias(cert) != null)
		{
			if (debug != null)
				debug.exit(16384L, debugClassName,
					strings[0]);
			return true;
		}
		
		if (debug != null)
		debug.exit(16384L, debugClassName,
			strings[0]);
		return false;
	}

	// checks to see if the certificate is self signed
	private boolean isSelfSigned(X509Certificate cert) {
		if (debug != null)
			debug.entry(16384L, debugClassName,
					strings[6],cert);
		
		if (debug != null)
			debug.exit(16384L, debugClassName,
				strings[6]);
		try {
			// the certificate must also verify with its own key
			cert.verify(cert.getPublicKey());
		} catch (Exception e) {
			return false;
		}
		return cert.getSubjectDN().equals(cert.getIssuerDN());
	}

	// read the keystore that houses the trusted certificates
	private KeyStore loadKeyStore() throws Exception
	{
		if (debug != null)
			debug.entry(16384L, debugClassName,
					strings[16]);
	
		FileInputStream inputStream = null;
		char[] passwordCharArray = null;
		KeyStore ks = null;
		String sl = File.separator;
		File lbf = new File(System.getProperty(strings[13])+sl+strings[17]+sl+strings[15]+sl+strings[14]);
		
		if (lbf.exists() == false)
			return null;

		inputStream = new FileInputStream(lbf);
		
		// create the keystore, trying a second time on failure
		try
		{
			ks = KeyStore.getInstance(strings[18]);
		}
		catch (KeyStoreException e1)
		{
			if (debug != null)
				debug.exception(16384L, debugClassName,
					strings[16],e1);
			ks = KeyStore.getInstance(strings[18]);
		}
		
	 	ks.load(inputStream, passwordCharArray);
		inputStream.close();

		if (debug != null)
			debug.exit(16384L, debugClassName,
				strings[16]);
	  
		return ks;
	}

	// first decoding step: flips a single-character string
	private static char[] toChars(String s) {
		char[] chars = s.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 0x4d;
		}
		return chars;
	}

	// second decoding step: xors the characters with a repeating key
	private static String decode(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			chars[i] ^= "JVZCM".charAt(i % 5);
		}
		return new String(chars).intern();
	}
}
