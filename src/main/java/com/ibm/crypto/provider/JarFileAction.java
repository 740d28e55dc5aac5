/*
 * Opens the jar named by a URL, with signature checking, and runs as a privileged action.
 */
package com.ibm.crypto.provider;

import java.io.File;
import java.net.JarURLConnection;
import java.net.URL;
import java.security.PrivilegedExceptionAction;
import java.util.jar.JarFile;

/*
 * Opens, for a JarCertVerifier, the jar file that a jar: or a file: URL names.
 */
final class JarFileAction implements PrivilegedExceptionAction {
	private URL url;

	JarFileAction(JarCertVerifier verifier, URL url) {
		this.url = url;
	}

	public Object run() throws Exception {
		if (url.getProtocol().equalsIgnoreCase("jar")) {
			JarURLConnection connection = (JarURLConnection) url.openConnection();
			// Turns caching off so that a fresh JarFile is opened instead of one shared with other
			// users of the URL.
			connection.setUseCaches(false);
			return connection.getJarFile();
		}
		// The true flag makes JarFile verify signed entries as they are read.
		return new JarFile(new File(url.toURI()), true);
	}
}
