/*
 * Adds nothing to EmptyCertPathAction: the factory, constructor and arguments pass through
 * unchanged, so all behaviour comes from the superclass.
 */
package com.ibm.crypto.provider;

import java.lang.reflect.Constructor;

/*
 * Makes, for X509Factory.engineGenerateCertPath(InputStream), a CertPath of
 * the certificates read, as EmptyCertPathAction does for none.
 */
final class StreamCertPathAction extends EmptyCertPathAction {
	StreamCertPathAction(X509Factory factory, Constructor constructor, Object[] args) {
		super(factory, constructor, args);
	}
}
