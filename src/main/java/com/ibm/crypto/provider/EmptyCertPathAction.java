/*
 * Builds a CertPath by reflection, as a privileged action, from a constructor and arguments chosen
 * by the caller.
 */
package com.ibm.crypto.provider;

import java.lang.reflect.Constructor;
import java.security.PrivilegedAction;

/*
 * Makes, for an X509Factory, a CertPath with no certificates by calling the
 * CertPath constructor it found; null when the constructor fails.
 */
class EmptyCertPathAction implements PrivilegedAction {
	private Constructor constructor;
	private Object[] args;

	EmptyCertPathAction(X509Factory factory, Constructor constructor, Object[] args) {
		this.constructor = constructor;
		this.args = args;
	}

	public Object run() {
		try {
			// Any failure, including an exception thrown inside the constructor, yields null
			// instead of propagating.
			return constructor.newInstance(args);
		} catch (Exception e) {
			return null;
		}
	}
}
