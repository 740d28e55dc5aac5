package com.ibm.crypto.provider;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.AccessController;
import java.security.NoSuchProviderException;
import java.security.PrivilegedActionException;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Set;
import java.util.Vector;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarException;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

class JarCertVerifier {
	/*
	 * The URL for the Jar file.
	 */
	private URL jarUrl;

	/*
	 * The JarFile object for the Jar file.
	 */
	private JarFile jarFile;

	/*
	 * This variable is set to true when getJarFile() is called.
	 */
	private boolean jarFileReturned;

	/*
	 * Allocated for the duration of verify().
	 */
	private Vector verifiedUrls = null;

	/*
	 * Turns on debug output.
	 */
	private static boolean debugEnabled = false;

	// Strings are stored XOR-encoded with a five-byte repeating key.
	private static final String[] strings = { decode(""), decode(""), decode(""), decode(""), decode(""),
			decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
			decode(""), decode("") };

	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 33;
				break;
			case 1:
				key = 84;
				break;
			case 2:
				key = 121;
				break;
			case 3:
				key = 46;
				break;
			default:
				key = 73;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	/*
	 * Create a new JarCertVerifier for the jar file pointed to by theURL that
	 * will be used to verify signed JARs.
	 */
	JarCertVerifier(URL theURL) {
		this.jarUrl = theURL;

		// The jarFile has not yet been returned.
		this.jarFileReturned = false;
	}

	public void verify(X509Certificate certificate) throws JarException, IOException {
		// Verify the jar file
		verifiedUrls = new Vector(2);
		try {
			verifyJarRecursive(jarUrl, null, certificate);
		} catch (NoSuchProviderException nspe) {
			throw new JarException(strings[8] + jarUrl.toString());
		} catch (CertificateException ce) {
			throw new JarException(strings[8] + jarUrl.toString());
		} finally {
			verifiedUrls = null;
		}
	}

	public JarFile getJarFile() {
		// The jarFile HAS been returned.
		this.jarFileReturned = true;
		return jarFile;
	}

	private void verifyJarRecursive(URL theURL, Vector visitedUrls,
			X509Certificate certificate)
					throws NoSuchProviderException, CertificateException,
					IOException {
		String theUrlAsString = theURL.toString();
		if ((visitedUrls != null) && (visitedUrls.contains(theUrlAsString)))
			return;
		else {
			String classPath = verifyJarEntries(theURL, certificate);
			if (visitedUrls != null) {
				visitedUrls.addElement(theUrlAsString);
			}
			if (classPath != null) {
				if (visitedUrls == null) {
					visitedUrls = new Vector();
					visitedUrls.addElement(theUrlAsString);
				}
				verifyClassPath(theURL, classPath, visitedUrls, certificate);
			}
		}
	}

	private void verifyClassPath(URL theURL, String classPath,
			Vector visitedUrls, X509Certificate certificate)
					throws NoSuchProviderException, CertificateException,
					IOException {
		String[] classPathUrls = parseClassPath(classPath);
		try {
			for (int i = 0; i < classPathUrls.length; i++) {
				URL myUrl = new URL(theURL, classPathUrls[i]);
				verifyJarRecursive(myUrl, visitedUrls, certificate);
			}
		} catch (MalformedURLException e) {
			// This only occurs if the manifest has a bad URL
			throw new MalformedURLException(strings[1] + theURL.toString()
					+ strings[0]);
		}
	}

	private String verifyJarEntries(URL theURL,
			X509Certificate certificate) throws NoSuchProviderException,
	CertificateException, IOException {
		JarFile jf = null;
		boolean doNotCloseJarFile = true;

		try {
			URL theJarUrl;
			if (theURL.getProtocol().equalsIgnoreCase(strings[6])) {
				theJarUrl = theURL;
			} else {
				theJarUrl = new URL(strings[3] + theURL.toString()
				+ strings[4]);
			}
			try {
				jf = (JarFile) AccessController
						.doPrivileged(new JarFileAction(this, theJarUrl));
			} catch (PrivilegedActionException pae) {
				throw new java.lang.SecurityException(strings[8]
						+ theJarUrl.toString());
			}
			int size = 8192;
			byte[] buffer = new byte[size];

			Vector jarEntries = new Vector();

			// Calculate the message digest for each entry in the jar file
			// Also fill a vector of the entries so they can be enumerated
			// for verifying signatures later on
			Enumeration entries = jf.entries();
			while (entries.hasMoreElements()) {
				JarEntry entryObject = (JarEntry) entries.nextElement();
				jarEntries.addElement(entryObject);
				InputStream rawStream = jf.getInputStream(entryObject);

				// Read the rest of the stream in
				while (rawStream.read(buffer, 0, buffer.length) != -1);

				rawStream.close();

			}

			// If this was the top level call, copy the jarFile object
			// into the internal data so that it can be returned later;
			// nested jars are closed when done
			if (jarUrl.equals(theURL)) {
				// Hold onto the JarFile
				this.jarFile = jf;
			} else {
				doNotCloseJarFile = false;
			}

			// Get the manifest
			Manifest manifest = jf.getManifest();

			// If the manifest doesn't exist, the jar isn't signed,
			// throw an exception
			if (manifest == null)
				throw new JarException(theURL.toString() + strings[9]);

			for (entries = jf.entries(); entries.hasMoreElements();) {
				JarEntry entry = (JarEntry) entries.nextElement();

				if (entry.isDirectory()) {
					// Skip over directories
					continue;
				}

				Certificate[] certs = entry.getCertificates();
				if ((certs == null) || (certs.length == 0)) {
					// Unsigned entries are only allowed under the exempt prefix
					if (entry.getName().startsWith(strings[5])) {
						continue;
					} else
						throw new JarException(theURL.toString()
								+ strings[2] + entry.getName());

				}

				// Determine if we trust a certificate from this signer
				boolean certValidated = false;
				X509Certificate[] signingCert;
				for (int pos = 0; (signingCert = extractCertChain(certs, pos)) != null; pos += signingCert.length) {
					if (certificate.equals(signingCert[0])) {
						certValidated = true;
						break;
					}
				}

				if (!certValidated) {
					throw new JarException(theURL.toString() + strings[10] + strings[7]);
				}
			}
			return manifest.getMainAttributes().getValue(Attributes.Name.CLASS_PATH);
		} finally {
			if (jf != null && doNotCloseJarFile == false) {
				jf.close();
			}
			jf = null;
		}
	}

	private String[] parseClassPath(String theClassPath) throws JarException {
		// Remove all leading and trailing spaces
		String classPath = theClassPath.trim();

		// locate spaces
		int firstLocation = classPath.indexOf(' ');

		// loop through all the spaces in the classpath variable
		String token = null;
		boolean lastToken = false;
		Vector urls = new Vector();

		while ((firstLocation > 0) || (lastToken == false)) {
			if (firstLocation > 0) {
				token = classPath.substring(0, firstLocation);
				classPath = classPath.substring(firstLocation + 1).trim();
			} else {
				token = classPath;
				lastToken = true;
			}

			// each token must end with the required suffix
			if (token.endsWith(strings[12]))
				urls.addElement(token);
			else
				throw new JarException(strings[11]);

			// locate spaces
			firstLocation = classPath.indexOf(' ');
		}

		String[] daClassPaths = new String[urls.size()];
		urls.copyInto(daClassPaths);
		return daClassPaths;
	}

	private boolean verifyCertChain(X509Certificate[] certificationChain,
			X509Certificate[] trustedCerts) {
		for (int i = 0; i < certificationChain.length; i++) {
			X509Certificate myCert = certificationChain[i];
			try {
				checkCriticalExtensions(myCert, i);
			} catch (Exception t) {
				if (debugEnabled) {
					t.printStackTrace();
				}
				return false;
			}

		}

		for (int i = 0; i < certificationChain.length - 1; i++) {
			PublicKey subject = certificationChain[i + 1].getPublicKey();

			X509Certificate myCert = certificationChain[i];
			try {
				myCert.verify(subject);
			} catch (Exception t) {
				return false;
			}
		}

		X509Certificate myCert = certificationChain[(certificationChain.length - 1)];
		for (int i = 0; i < trustedCerts.length; i++) {
			if ((trustedCerts[i].getSubjectDN().equals(myCert.getSubjectDN()))
					&& (trustedCerts[i].equals(myCert)))
				return true;
		}
		for (int i = 0; i < trustedCerts.length; i++) {
			if (trustedCerts[i].getSubjectDN().equals(myCert.getIssuerDN()))
				try {
					myCert.verify(trustedCerts[i].getPublicKey());
					return true;
				} catch (Exception e) {
				}
		}
		return false;
	}

	private void checkCriticalExtensions(X509Certificate cert, int i) throws Exception {
		Set oidsSet = cert.getCriticalExtensionOIDs();
		if ((oidsSet == null) || (oidsSet.size() == 0)) {
			return;
		}
		checkBasicConstraints(cert, oidsSet, i);
	}

	private void checkBasicConstraints(X509Certificate cert, Set oidsSet, int i) throws Exception {
		if ((oidsSet == null) || (oidsSet.isEmpty())) {
			return;
		}
		if (oidsSet.contains(new String(strings[14]))) {
			int basicConst;
			if ((basicConst = cert.getBasicConstraints()) < 0) {
				return;
			} else {
				int chainLen = i;
				if ((chainLen > 0) && (chainLen - 1 > basicConst)) {
					throw new Exception(strings[13]);
				}
			}
		}
	}

	private X509Certificate[] extractCertChain(
			Certificate[] chain, int startPos) {
		if (startPos > chain.length - 1) {
			return null;
		}

		int lastPos = startPos;
		// Find the last certificate in this chain
		for (; (lastPos < chain.length - 1)
				&& (((X509Certificate) chain[(lastPos + 1)]).getSubjectDN()
						.equals(((X509Certificate) chain[lastPos])
								.getIssuerDN())); lastPos++);
		int chainLength = lastPos - startPos + 1;
		X509Certificate[] certChain = new X509Certificate[chainLength];

		for (int i = 0; i < chainLength; i++) {
			certChain[i] = ((X509Certificate) chain[(startPos + i)]);
		}
		return certChain;
	}

	@Override
	protected void finalize() throws Throwable {
		// if the jar file never retrieved for returning,
		// close it
		if (!jarFileReturned && jarFile != null) {
			jarFile.close();
		}
	}
}
