/*
 * A distinct type only; all its behavior, including how the constructor is found, comes from
 * StreamCertPathConstructorAction.
 */
package com.ibm.crypto.provider;

/*
 * Finds, for X509Factory.engineGenerateCertPath(List), the constructor of a
 * CertPath class, as StreamCertPathConstructorAction does for a stream.
 */
final class ListCertPathConstructorAction extends StreamCertPathConstructorAction {
	ListCertPathConstructorAction(X509Factory factory, Class certPathClass, Class[] parameterTypes) {
		super(factory, certPathClass, parameterTypes);
	}
}
