/*
 * Looks up, when run, the declared constructor of certPathClass that takes exactly parameterTypes,
 * and makes it accessible for later reflective use.
 */
package com.ibm.crypto.provider;

import java.lang.reflect.Constructor;
import java.security.PrivilegedAction;

/*
 * Finds, for an X509Factory, the constructor of a CertPath class that takes
 * the given parameter types, made accessible; null when there is none.
 */
class StreamCertPathConstructorAction implements PrivilegedAction {
	private Class certPathClass;
	private Class[] parameterTypes;

	StreamCertPathConstructorAction(X509Factory factory, Class certPathClass, Class[] parameterTypes) {
		this.certPathClass = certPathClass;
		this.parameterTypes = parameterTypes;
	}

	public Object run() {
		try {
			Constructor constructor = certPathClass.getDeclaredConstructor(parameterTypes);
			constructor.setAccessible(true);
			return constructor;
		} catch (Exception e) {
			return null;
		}
	}
}
