/*
 * Adds nothing to EmptyCertPathAction; the list reaches the constructor through args, and a
 * failure still yields null.
 */
package com.ibm.crypto.provider;

import java.lang.reflect.Constructor;

/*
 * Makes, for X509Factory.engineGenerateCertPath(List), a CertPath of the
 * certificates given, as EmptyCertPathAction does for none.
 */
final class ListCertPathAction extends EmptyCertPathAction {
	ListCertPathAction(X509Factory factory, Constructor constructor, Object[] args) {
		super(factory, constructor, args);
	}
}
